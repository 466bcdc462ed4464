/*
 * Builds the SQLite helper for the app database and opens the address table accessor on it.
 */
package com.brinedor.db;

import android.content.Context;

/**
 * 应用的本地数据库入口
 */
public class DataBaseAdapter {
	private final SqlHelper sqlHelper;
	private final AddressSql addressSql = new AddressSql();

	public DataBaseAdapter(Context context) {
		sqlHelper = new SqlHelper(context);
		addressSql.open(sqlHelper);
	}
}
