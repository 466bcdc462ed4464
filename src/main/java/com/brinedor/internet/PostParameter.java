/*
 * Name/value pair that HttpClient URL-encodes into a query string or form body.
 */
package com.brinedor.internet;

/**
 * 请求参数（名/值）
 */
public class PostParameter {
	public String name;
	public String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
