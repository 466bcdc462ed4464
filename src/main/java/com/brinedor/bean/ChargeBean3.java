/*
 * Status and message with a data block of used and need strings.
 */
package com.brinedor.bean;

public class ChargeBean3 {

	public String status;
	public String msg;
	public data data;

	public boolean ok() {
		return status.equals("1");
	}
	public static class data {
		public String used;
		public String need;
	}
}
