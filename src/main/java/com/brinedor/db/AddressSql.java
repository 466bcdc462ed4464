/*
 * Stores and reads address strings in the address_infos table through a handle set by open, which
 * must run before any other method. addAttribute writes one address, count and getLists read the
 * whole table, and deleteAttribute empties it.
 */
package com.brinedor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brinedor.util.StringUtil;

import java.util.ArrayList;

public class AddressSql { 
	private SQLiteDatabase db = null;

	public void open(SqlHelper db) {
	    this.db = db.getWritableDatabase();
	}
	public synchronized void addAttribute(String address)
	{
		String strSql = "insert or replace into address_infos (address ) values(?);";
		try {
			SQLiteStatement stm = db.compileStatement(strSql);
			// A blank address is stored as an empty string; any exception in the insert is
			// ignored, so callers get no signal of failure.
			stm.bindString(1, StringUtil.isBlank(address)?"":address);
			stm.execute();
			stm.clearBindings();
			stm.close();

		} catch (Exception e) {
		}
	}
	
	public int count()
	{
		int i = 0;
		 String strSql = "select _id,address from address_infos";
		 Cursor cursor = null;
		 try {
			 cursor = db.rawQuery(strSql, null);
		} catch (Exception e) {
		}
		
		if (null != cursor) {
			try {
				i = cursor.getCount();
			} catch (Exception e) {
			} finally{
				cursor.close();
			}
		}
		// Yields 0 when the query throws or the cursor cannot be counted.
		return i;
	}
	
	public ArrayList<String> getLists()
	{
		// Stays null when the query fails, the table is empty or reading throws; otherwise holds
		// the address column of every row in cursor order.
		ArrayList<String> infos = null;
		String strSql ="select _id,address from address_infos";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(strSql, null);
		} catch (Exception e) {
			
		}
		try {
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					infos = new ArrayList<String>();
					for (int i = 0; i < cursor.getCount(); i++) {
						String str = cursor.getString(1);
						infos.add(str);
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			infos = null;
		} finally{
			if (null != cursor) {
				cursor.close();
			}
		}
		return infos;
	}
	public void deleteAttribute()
	{
		db.execSQL("delete from address_infos");
	}
	
}
