package com.brinedor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Matches a 1 followed by exactly ten digits. isMobile trims first, so " 13812345678 " passes.
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/** null、空串或只有空白 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 11位手机号 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str.trim()).matches();
	}

	public static boolean isMobileNum(String str) {
		return isMobile(str);
	}

	/** 空或非数字按0计 */
	public static double stringToDouble(String str) {
		if (isBlank(str))
			return 0;
		try {
			// Input like "abc" or "1,5" gives 0 instead of throwing.
			return Double.parseDouble(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** 手机号中间四位隐藏：138****1234 */
	public static String telConvert(String tel) {
		if (!isMobile(tel))
			return tel;
		tel = tel.trim();
		// Keeps the first three and last four digits, e.g. 13812345678 gives 138****5678. Input
		// that fails isMobile is returned unchanged.
		return tel.substring(0, 3) + "****" + tel.substring(7);
	}

	/** 把 \\uXXXX 转成汉字（用于日志） */
	public static String unicodeToUtf8(String str) {
		if (str == null)
			return null;
		Matcher m = UNICODE.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}
}
