/*
 * Wraps one static Common holder of status, msg, data, memberId, Code, content, price and
 * invite_code strings, read through getters.
 */
package com.brinedor.bean;

public class MapBean {
	public static class Common {

		public String status;
		public String msg;
		public String data;
		public String memberId;
		public String Code;
		public String content;
		public String price;
		public String invite_code;

		/**
		 * True only for status "1"; a null status throws NullPointerException.
		 */
		public boolean ok() {
			return status.equals("1");
		}

		public String getInvite_code() {
			return invite_code;
		}

		public String getPrice() {
			return price;
		}

		public String getData() {
			return data;
		}

		public String getCode() {
			return Code;
		}

		public String getMemberid()
		{
			return memberId;
		}

		public String getContent() {
			return content;
		}
	}
}
