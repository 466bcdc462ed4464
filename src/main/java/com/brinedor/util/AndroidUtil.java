/*
 * exitApp finishes every screen registered with the application object. getAppVersionName reads
 * the installed version name and returns an empty string when it is absent or the package is not
 * found.
 */
package com.brinedor.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.YueDriverApplication;

public class AndroidUtil {

	/** 关闭所有界面，退出应用 */
	public static void exitApp(Context context) {
		((YueDriverApplication) context.getApplicationContext()).exit();
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
