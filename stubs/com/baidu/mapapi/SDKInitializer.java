// Stand-in for the Baidu map SDK's SDKInitializer: nothing to set up, the stand-ins need no engine.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	/**
	 * Empty; Baidu's version sets up the SDK before any MapView is made.
	 */
	public static void initialize(Context context) {
	}
}
