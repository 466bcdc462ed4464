/*
 * Flat holder for status, msg, data and order_id strings; ok tests status.
 */
package com.brinedor.bean;

public class CommonBean {

	public String status,msg,data,order_id;

	public boolean ok() {
		return status.equals("1");
	}

}
