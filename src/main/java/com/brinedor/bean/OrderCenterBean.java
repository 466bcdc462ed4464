/*
 * Serializable status and message holder with a list of order entries, each carrying ids, tel,
 * contacts, destination, times, mileage, prices, tip, order_status and driver_id as strings.
 */
package com.brinedor.bean;

import java.io.Serializable;
import java.util.List;

public class OrderCenterBean implements Serializable{
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public List<Data> data;

	/**
	 * Static, so entries can be created and serialized on their own without an enclosing bean.
	 */
	public static class Data implements Serializable {
		public String order_id;
		public String order_sn;
		public String type;
		public String is_subscribe;
		public String subscribe_time;
		public String user_type;
		public String tel;
		public String contacts;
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
		public String tip;
		public String order_type;
		public String order_status;
		public String driver_id;
		public String departure;
	}
}
