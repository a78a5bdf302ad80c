package com.brimevik.tricks;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
