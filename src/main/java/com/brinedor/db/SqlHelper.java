/*
 * Owns app_data.db. The first open creates address_infos with a unique address column. Any version
 * increase drops and recreates the table, which discards the saved addresses.
 */
package com.brinedor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库（地址记录 address_infos）
 */
public class SqlHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "app_data.db";
	private static final int DB_VERSION = 1;

	public SqlHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists address_infos (_id integer primary key autoincrement, address text unique)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists address_infos");
		onCreate(db);
	}
}
