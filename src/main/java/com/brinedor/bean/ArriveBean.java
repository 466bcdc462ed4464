/*
 * Builds arrival records from JSON: the constructor copies each known key into a string field, and
 * constractList applies it to every object in an array, turning JSON errors into SystemException.
 * The no-argument constructor leaves every field null for callers that fill it through setters.
 */
package com.brinedor.bean;

import com.brinedor.SystemException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArriveBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String order_id;
	public String driver_id;
	public String mobile;
	public String arrive_time;
	public String cus_time;
	public String driver_time;
	public String arrive_tag;

	public ArriveBean() {}

	/**
	 * Each key is read only when present, so a missing key leaves its field null instead of
	 * failing; a present value that getString rejects throws JSONException to the caller.
	 */
	public ArriveBean(JSONObject json) throws JSONException {
		if (json.has("driver_id"))
			this.setDriver_id(json.getString("driver_id"));
		if (json.has("order_id"))
			this.setOrder_id(json.getString("order_id"));
		if (json.has("mobile"))
			this.setMobile(json.getString("mobile"));
		if (json.has("arrive_time"))
			this.setArrive_time(json.getString("arrive_time"));
		if (json.has("cus_time"))
			this.setCus_time(json.getString("cus_time"));
		if (json.has("driver_time"))
			this.setDriver_time(json.getString("driver_time"));
		if (json.has("arrive_tag"))
			this.setArrive_tag(json.getString("arrive_tag"));
	}

	/**
	 * Returns records in array order, and an empty list for an empty array; if any element is not
	 * an object or fails to parse, no partial list is returned and only the JSONException message
	 * is carried into SystemException.
	 */
	public static List<ArriveBean> constractList(JSONArray jsonArray)
			throws SystemException {
		try {
			List<ArriveBean> list = new ArrayList<ArriveBean>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(new ArriveBean(jsonArray.getJSONObject(i)));
			}
			return list;
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
	}
	public String getDriver_id() {
		return driver_id;
	}

	public void setDriver_id(String driver_id) {
		this.driver_id = driver_id;
	}

	public String getOrder_id() {
		return order_id;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getArrive_time() {
		return arrive_time;
	}
	public void setArrive_time(String arrive_time) {
		this.arrive_time = arrive_time;
	}
	public String getCus_time() {
		return cus_time;
	}
	public void setCus_time(String cus_time) {
		this.cus_time = cus_time;
	}
	public String getDriver_time() {
		return driver_time;
	}
	public void setDriver_time(String driver_time) {
		this.driver_time = driver_time;
	}
	public String getArrive_tag() {
		return arrive_tag;
	}
	public void setArrive_tag(String arrive_tag) {
		this.arrive_tag = arrive_tag;
	}

}
