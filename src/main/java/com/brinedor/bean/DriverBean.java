/*
 * Minimal response carrying only the server's status and message.
 */
package com.brinedor.bean;

import java.io.Serializable;

public class DriverBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;

	public String getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
