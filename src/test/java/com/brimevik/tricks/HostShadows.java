package com.brimevik.tricks;

import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Settings of the host, listed in robolectric.properties: Robolectric's own shadows of
 * TabActivity, TabHost and TabSpec only record the tabs, so these empty ones stand in their place
 * and the real LocalActivityManager starts each tab's activity.
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	/**
	 * With no methods, each empty shadow lets the real Android code run.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Its real check needs a context that the host does not give on SDK 35. */
	@Implements(SdkSandboxActivityAuthority.class)
	public static class SdkSandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// No intent counts as a sandbox activity, so tab activities start as usual.
			return false;
		}
	}
}
