/*
 * Persists user and settings data in one private SharedPreferences file, fetched from the
 * application instance on every call, so the application must exist before any method here runs.
 * Objects are stored as fastjson strings and plain values under fixed keys. Every write uses
 * commit, which saves synchronously on the calling thread. Readers fall back to defaults: a fresh
 * empty object instead of null, "" or "0" for strings, and fixed zero, false or true values for
 * the rest.
 */
package com.brinedor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.LocInfo;
import com.brinedor.bean.UserBean;

/**
 * 本地保存的用户与设置信息
 */
public class SharedPrefUtil {
	private static final String NAME = "user_prefs";

	private static SharedPreferences sp() {
		// Not cached here. The context returns the same instance for the same name on each call.
		return YueDriverApplication.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(String key, String def) {
		return sp().getString(key, def);
	}

	private static void put(String key, String value) {
		// Putting a null string for a key removes it, so setLoginBean(null) has the same effect as
		// clearUserBean.
		sp().edit().putString(key, value).commit();
	}

	/** 登录用户，未登录时返回空对象 */
	public static UserBean.data getLoginBean() {
		String json = get("loginBean", null);
		// Never returns null. An absent key, or JSON that parses to null, yields a fresh empty
		// bean, so callers check fields such as user_id rather than null.
		UserBean.data data = json == null ? null : JSON.parseObject(json, UserBean.data.class);
		return data != null ? data : new UserBean.data();
	}

	public static void setLoginBean(UserBean.data data) {
		put("loginBean", data == null ? null : JSON.toJSONString(data));
	}

	public static void clearUserBean() {
		sp().edit().remove("loginBean").commit();
	}

	public static boolean checkLogin() {
		// Logged in means the stored bean has a non-blank user_id.
		return !StringUtil.isBlank(getLoginBean().user_id);
	}

	/** "0"客户，"1"司机 */
	public static String getType() {
		return get("type", "0");
	}

	public static void setType(String type) {
		put("type", type);
	}

	public static String getCityId() {
		return get("cityId", "");
	}

	public static void setCityId(String cityId) {
		put("cityId", cityId);
	}

	public static String getCityName() {
		return get("cityName", "");
	}

	public static void setCityName(String cityName) {
		put("cityName", cityName);
	}

	public static LocInfo getLocInfo() {
		String json = get("locInfo", null);
		LocInfo info = json == null ? null : JSON.parseObject(json, LocInfo.class);
		return info != null ? info : new LocInfo();
	}

	public static void setLocInfo(LocInfo info) {
		put("locInfo", info == null ? null : JSON.toJSONString(info));
	}

	public static float getLat() {
		// Returns 0 when nothing has been saved. Coordinates are kept as float, which resolves to
		// roughly a metre at typical longitudes.
		return sp().getFloat("lat", 0f);
	}

	public static void setLat(float lat) {
		sp().edit().putFloat("lat", lat).commit();
	}

	public static float getLng() {
		return sp().getFloat("lng", 0f);
	}

	public static void setLng(float lng) {
		sp().edit().putFloat("lng", lng).commit();
	}

	/** 接单范围 */
	public static String getDistance() {
		return get("distance", "");
	}

	public static void setDistance(String distance) {
		put("distance", distance);
	}

	/** 接单区域 */
	public static String getAddr() {
		return get("addr", "");
	}

	public static void setAddr(String addr) {
		put("addr", addr);
	}

	public static String getDriverAccount() {
		return get("driverAccount", "0");
	}

	public static void setDriverAccount(String account) {
		put("driverAccount", account);
	}

	/** 记住的司机账号和密码 */
	public static UserBean.data getDriverBean() {
		// Both fields default to "" when nothing has been remembered.
		return new UserBean.data(get("driverTel", ""), get("driverPwd", ""));
	}

	public static void setDriverBean(String tel, String pwd) {
		// Number and password are written in one commit, so both change together.
		sp().edit().putString("driverTel", tel).putString("driverPwd", pwd).commit();
	}

	public static boolean getSavePwd() {
		return sp().getBoolean("savePwd", false);
	}

	public static void setSavePwd(boolean save) {
		sp().edit().putBoolean("savePwd", save).commit();
	}

	public static int getIgnoreCount() {
		return sp().getInt("ignoreCount", 0);
	}

	public static void setIgnoreCount(int count) {
		sp().edit().putInt("ignoreCount", count).commit();
	}

	/** 是否还未开始执行订单 */
	public static boolean getIsFirst() {
		// Defaults to true when the key has never been written.
		return sp().getBoolean("isFirst", true);
	}

	public static void setIsFirst(boolean first) {
		sp().edit().putBoolean("isFirst", first).commit();
	}

	/** 等待计时 HH:mm:ss */
	public static String getDriverTime() {
		return get("driverTime", "");
	}

	public static void setDriverTime(String time) {
		put("driverTime", time);
	}

	public static PushInfo getPushInfo() {
		// The push ids are only read here. Empty strings mean nothing is stored under those keys.
		return new PushInfo(get("pushUserId", ""), get("pushChannelId", ""));
	}

	/** 推送绑定信息 */
	public static class PushInfo {
		/**
		 * An immutable pair. The package-private constructor lets only this package create it.
		 */
		private final String userId, channelId;

		PushInfo(String userId, String channelId) {
			this.userId = userId;
			this.channelId = channelId;
		}

		public String getUserId() {
			return userId;
		}

		public String getChannelId() {
			return channelId;
		}
	}
}
