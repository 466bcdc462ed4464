/*
 * Builds push tags from stored preferences and forwards network and blank-string checks to their
 * helpers.
 */
package com.brinedor.util;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 推送用的小工具
 */
public class ExampleUtil {

	/** 推送标签：用户类型和所在城市 */
	public static Set<String> setTag() {
		// Insertion order is kept, so the user type always comes first, and a city id equal to the
		// type collapses into one tag.
		Set<String> tags = new LinkedHashSet<String>();
		tags.add(SharedPrefUtil.getType());
		if (!StringUtil.isBlank(SharedPrefUtil.getCityId()))
			tags.add(SharedPrefUtil.getCityId());
		return tags;
	}

	public static boolean isConnected(Context context) {
		return NetUtil.checkNet(context);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
