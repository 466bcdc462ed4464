/*
 * Keeps income strings such as yesterday_money, month_money, total_money, driver_money and code
 * behind getters and setters, with a public nested data block of price and distance strings. The
 * JSON constructor and constractList fill only status, so every other field stays null until set
 * through a setter or assigned directly.
 */
package com.brinedor.bean;

import com.brinedor.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String status;
	private String msg;
	private String yesterday_money;
	private String month_money;
	private String total_money;
	private String driver_money;
	private String code;
	public data data;

	public IncomeBean() {}

	/**
	 * Reads just the status key; a missing key leaves status null, and no other key is copied.
	 */
	public IncomeBean(JSONObject json) throws JSONException {
		if (json.has("status"))
			this.setStatus(json.getString("status"));
	}

	/**
	 * Wraps each array element with the status-only constructor, in order; an empty array gives an
	 * empty list, and any JSONException aborts the whole list and is rethrown as SystemException
	 * carrying only its message.
	 */
	public static List<IncomeBean> constractList(JSONArray jsonArray) throws SystemException {
		try {
			List<IncomeBean> list = new ArrayList<IncomeBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new IncomeBean(jsonArray.getJSONObject(i)));
			}
			return list;
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getYesterday_money() {
		return yesterday_money;
	}
	public void setYesterday_money(String yesterday_money) {
		this.yesterday_money = yesterday_money;
	}
	public String getMonth_money() {
		return month_money;
	}
	public void setMonth_money(String month_money) {
		this.month_money = month_money;
	}
	public String getTotal_money() {
		return total_money;
	}
	public void setTotal_money(String total_money) {
		this.total_money = total_money;
	}
	public String getDriver_money() {
		return driver_money;
	}
	public void setDriver_money(String driver_money) {
		this.driver_money = driver_money;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * An inner class, so creating an instance needs an enclosing IncomeBean.
	 */
	public class data {
		public String total_price;
		public String wait_price;
		public String money;
		public String type;

		public String distance;
		public String coupon_price;
		public String price;
		public String km;

	}
}
