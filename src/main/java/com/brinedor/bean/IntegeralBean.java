/*
 * Response with a driver's points and share ratio, plus a list of point/ratio pairs. constractList
 * turns an org.json array into beans by writing each element back to text and parsing it with
 * fastjson. It wraps array access errors in SystemException.
 */
package com.brinedor.bean;

import com.alibaba.fastjson.JSON;
import com.brinedor.SystemException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 司机积分与分成比例
 */
public class IntegeralBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public data data;

	public static List<IntegeralBean> constractList(JSONArray jsonArray) throws SystemException {
		try {
			List<IntegeralBean> list = new ArrayList<IntegeralBean>();
			// An empty array yields an empty list.
			for (int i = 0; i < jsonArray.length(); i++) {
				// fastjson binds the element's keys to the public fields by name.
				list.add(JSON.parseObject(jsonArray.getJSONObject(i).toString(), IntegeralBean.class));
			}
			return list;
		} catch (JSONException je) {
			throw new SystemException(je.getMessage());
		}
	}

	public static class data implements Serializable {
		private static final long serialVersionUID = 1L;
		public String score;
		public String scale;
		public List<list> list;

		public static class list implements Serializable {
			private static final long serialVersionUID = 1L;
			public String score;
			public String scale;
		}
	}
}
