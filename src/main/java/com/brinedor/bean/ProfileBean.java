/*
 * Serializable response with status, msg and a data block of driver_sn, driver_count, user_name,
 * earnings, tel, star, score and scale strings.
 */
package com.brinedor.bean;

import java.io.Serializable;

public class ProfileBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public data data;
	public String msg;
	public String status;

	public class data {
		public String driver_sn;
		public String driver_count;
		public String user_name;
		public String month_money;
		public String total_money;
		public String tel;
		public String star;
		public String score;
		public String scale, yesterday_money;
	}
}
