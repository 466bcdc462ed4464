/*
 * Two status-and-message holders: the outer one carries a data block of price and mileage, while
 * Common carries flat strings such as memberId, Code, content and invite_code.
 */
package com.brinedor.bean;

public class Bean {
	public String status;
	public String msg;
	public data data;

	/**
	 * True only for status "1"; a null status throws NullPointerException.
	 */
	public boolean ok() {
		return status.equals("1");
	}

	public static class data {
		public String price;
		public String mileage;
	}

	public static class Common{

		public String status;
		public String msg;
		public String memberId;
		public String Code;
		public String content;
		public String data;
		public String price;
		public String invite_code;

		public boolean ok() {
			return status.equals("1");
		}

		public String getStatus() {
			return status;
		}

		public String getMsg() {
			return msg;
		}


	}
}
