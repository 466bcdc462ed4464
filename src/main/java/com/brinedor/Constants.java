/*
 * Intent extra keys shared between screens.
 */
package com.brinedor;

public class Constants {
	// 登录类型 Intent key（"0"客户，"1"司机）
	public static final String LOGINTYP = "login_type";
	// 返利金额 Intent key
	public static final String BACK_MONEY = "back_money";
}
