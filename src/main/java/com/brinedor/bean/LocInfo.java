/*
 * Serializable location snapshot holding lon, lat and addr as strings, a city and a long time
 * value.
 */
package com.brinedor.bean;

import java.io.Serializable;

public class LocInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String lon;// 经度
	public String lat;// 纬度
	public String addr;// 地址
	public String city;
	public long time;
}
