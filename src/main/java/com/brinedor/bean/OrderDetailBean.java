/*
 * Status and message with one order's data block: ids, order_type, tel, contacts, departure,
 * times, mileage and prices as strings.
 */
package com.brinedor.bean;

public class OrderDetailBean {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public data data;

	/**
	 * Inner class, so instances need an enclosing OrderDetailBean.
	 */
	public class data {
		public String order_id;
		public String order_sn;
		public String order_type;
		public String subscribe_time;
		public String tel;
		public String contacts;
		public String departure;
		public String end_time;
		public String mileage;
		public String wait_time;
		public String money;
		public String total_price;
	}

}
