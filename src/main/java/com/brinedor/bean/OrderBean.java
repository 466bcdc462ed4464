/*
 * Holds a status, message and one order's Data: ids, tel and contacts, departure with departur_x
 * and departur_y, destination, times, mileage, prices, tip and order_status, all strings.
 */
package com.brinedor.bean;

import java.io.Serializable;

public class OrderBean {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public Data data;

	/**
	 * Not static, so each Data holds a reference to its enclosing OrderBean and can only be
	 * created through one.
	 */
	public class Data implements Serializable{
		public String order_id;
		public String order_sn;
		public String user_type;
		public String is_subscribe;
		public String subscribe_time;
		public String order_type;
		public String tel;
		public String contacts;
		public String departure;
		public String departur_x;
		public String departur_y;
		public String destination;
		public String end_city;
		public String end_time;
		public String mileage;
		public String wait_time;
		public String money;
		public String total_price;
		public String coupon_price;
		public String etotal_price;
		public String emileage;
		public String surplus_time;
		public String remark;
		public String tip;
		public String order_status;
	}
}
