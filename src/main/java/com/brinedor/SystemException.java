/*
 * Checked exception carrying a message when an HTTP request or a parse fails.
 */
package com.brinedor;

/**
 * 网络请求或数据解析失败
 */
public class SystemException extends Exception {
	private static final long serialVersionUID = 1L;

	public SystemException(String msg) {
		super(msg);
	}
}
