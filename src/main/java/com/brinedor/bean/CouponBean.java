/*
 * Holds a status, message and list of coupon entries with id, name, price and count.
 */
package com.brinedor.bean;

import java.io.Serializable;
import java.util.List;

public class CouponBean {
	public String status;
	public String msg;
	public List<Data> data;

	public boolean ok() {
		return status.equals("1");
	}

	/**
	 * Static, so an entry can be serialized without the outer bean.
	 */
	public static class Data implements Serializable{
		public String coupon_id;
		public String coupon_name;
		public String price;
		public String count;
	}
}
