/*
 * Holds status, msg and driver_account plus a Data block of three options, alipay, cash and
 * account, each with its own account, money, coupon_price, total_price and pay_price strings.
 */
package com.brinedor.bean;

public class ChargeBean {
	public String status,msg;
	public Data data;
	public String driver_account;

	public boolean ok() {
		return status.equals("1");
	}

	public static class Data {
		public alipay alipay;
		public cash cash;
		public account account;

		public static class alipay {
			public String account, qrcode;

			public String money, coupon_price, total_price, pay_price;
		}

		public static class cash {
			public String account, money, coupon_price, total_price, pay_price;
		}

		public static class account {
			public String money,coupon_price, total_price, pay_price, account;
		}
	}
}
