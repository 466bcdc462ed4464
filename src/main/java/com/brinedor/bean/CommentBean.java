/*
 * Server response for a comment list. Status "1" means success, and data holds one entry per
 * comment with its star rating, phone, time, text and appeal flag, all as strings.
 */
package com.brinedor.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 评论列表
 */
public class CommentBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;
	public List<Data> data;

	public boolean ok() {
		return "1".equals(status);
	}

	public List<Data> getData() {
		return data;
	}

	public static class Data implements Serializable {
		private static final long serialVersionUID = 1L;
		public String comment_id;
		public String star;
		public String tel;
		public String create_time;
		public String content;
		public String is_appeal;
	}
}
