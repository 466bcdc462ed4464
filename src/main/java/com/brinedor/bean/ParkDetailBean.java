/*
 * Holds a status and message plus one Common record of park, lease and repair names and addresses,
 * x_point and y_point, contact, star, price, labels and an image list.
 */
package com.brinedor.bean;

import java.util.List;

public class ParkDetailBean {

	public class Common {
		public String park_id;
		public String distance;
		public String park_name;
		public String park_address;
		public String x_point;
		public String y_point;
		public String summary;
		public String contact;
		public String star;
		public String remark;
		public String content;
		public String tel;
		public String price;
		public String lease_address;
		public String lease_name;
		public String repair_id;
		public String repair_name;
		public String repair_address;
		public String label;
		public String label_id;
		public String lease_id;
		public List<image> image;

		/**
		 * Reads the enclosing ParkDetailBean's status, since Common has no status of its own; true
		 * only for "1".
		 */
		public boolean ok() {
			return status.equals("1");
		}

		public class image {
			public String img_id;
			public String image;
		}

	}

	public String status;
	public Common data;
	public String msg;


}
