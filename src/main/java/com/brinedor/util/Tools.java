/*
 * Shows toasts on the main thread, provides a fixed network-failure message, and keeps one shared
 * timestamp as a double-click guard.
 */
package com.brinedor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class Tools {
	private static long lastClickTime;

	public static void toast(final Context context, final String msg) {
		// Replies to requests sent from a worker thread arrive there, where a toast throws: show it on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// The reposted call runs on the main thread, so it passes the Looper check and
					// shows the toast.
					toast(context, msg);
				}
			});
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 请求失败提示 */
	public static void toastFailure(Context context) {
		toast(context, "网络请求失败，请稍后重试");
	}

	/** 800毫秒内的重复点击 */
	public static synchronized boolean isFastDoubleClick() {
		long now = System.currentTimeMillis();
		// Every call updates the shared timestamp, so taps 500 ms apart keep counting as fast even
		// across a long run. synchronized stops two callers from reading the same old value.
		boolean fast = now - lastClickTime < 800;
		lastClickTime = now;
		return fast;
	}
}
