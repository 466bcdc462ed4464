// Stand-in for Umeng's UmengUpdateAgent: an update check that finds none.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	/** Answers "no update" on the main looper, to the listener set by then. */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onUpdateReturned(UpdateStatus.No, null);
			}
		});
	}

	/**
	 * Ignored here, as is showUpdateDialog; Umeng's agent applies these settings and shows its own
	 * dialog.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener l) { listener = l; }

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
