/*
 * Serializable user response whose static data block holds user_id, money, tel, type, star, image,
 * HeadImg, user_name, driver address and point, link_tel, sex and pwd strings, set by its
 * constructors or directly.
 */
package com.brinedor.bean;

import java.io.Serializable;

public class UserBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String status;
	public data data;
	public String msg;

	public static class data {
		public String user_id;
		public String money;
		public String tel;
		public String type;
		public String star;
		public String image, HeadImg;
		public String user_name, driver_address, driver_x_point, driver_y_point, link_tel, sex;
		public String pwd;

		public data() {}

		/**
		 * Sets HeadImg, not image, and leaves driver_address, the point fields, link_tel, sex and
		 * pwd null.
		 */
		public data(String user_id, String money, String tel, String type, String star, String user_name, String headImg) {
			this.user_id = user_id;
			this.money = money;
			this.tel = tel;
			this.type = type;
			this.star = star;
			this.user_name = user_name;
			HeadImg = headImg;
		}

		/**
		 * Fills only tel and pwd; every other field stays null.
		 */
		public data(String tel, String pwd) {
			super();
			this.tel = tel;
			this.pwd = pwd;
		}
		public data(String money){
			this.money = money;
		}
	}

	public boolean ok() {
		return this.status.equals("1");
	}

	public data data(String money) {
		return null;
	}


}
