/*
 * Response for the driver centre summary: status and message, plus a data block of counts,
 * ratings, time totals and earnings kept as the server's strings.
 */
package com.brinedor.bean;

import java.io.Serializable;

/**
 * 司机中心统计
 */
public class WaitOrderBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public data data;

	public String getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}

	public static class data implements Serializable {
		private static final long serialVersionUID = 1L;
		public String average;
		public String total_wait_time;
		public String praise;
		public String subscribe_order;
		public String score;
		public String scale;
		public String online_time;
		public String driver_count;
		public String yesterday_money;
		public String month_money;
		public String total_money;
	}
}
