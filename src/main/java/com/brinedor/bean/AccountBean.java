/*
 * Holds a status, message and data block of money, rebates and fund strings plus a list of entry
 * records; ok and Fail test status.
 */
package com.brinedor.bean;

import java.util.List;

public class AccountBean {

	public String status;
	public String msg;
	public data data;

	public boolean ok() {
		return status.equals("1");
	}
	/**
	 * Only "0" is failure, so any status other than "1" or "0" makes ok and Fail both false; a
	 * null status throws NullPointerException.
	 */
	public boolean Fail(){	return status.equals("0");	}

	public class data {
		public List<list> list;
		public String money;
		public String rebates;

		public String fund;

		public class list {
			public String account_id;
			public String user_id;
			public String type;
			public String money;
			public String status;
			public String remark;
			public String account_price;
			public String account_sn;
			public String account_type;
			public String create_time;
			public String payment;
		}
	}
}
