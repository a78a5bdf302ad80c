package com.brimevik.tricks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

public class Utils {

	public static boolean checkExternalMedia() {
		// A read-only mount counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder, ending in "/", under which package + "/images/" holds the cached images.
	 */
	public static String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, and a network still connecting gives false too.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Shows an alert with the message as its title; callers may be on a background thread, so the
	 * alert is posted to the UI thread.
	 */
	public static void notificationAlertDialog(final Context context, final String message) {
		// The main looper's handler lets any thread call this; the dialog shows once the UI thread
		// runs the post.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(context);
				bld.setTitle(message);
				bld.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				bld.create().show();
			}
		});
	}
}
