/*
 * Reads a region hierarchy from the tp_region table of city.db through one shared
 * SQLiteOpenHelper. The ids returned by getProvince (taken from parent_id) are passed as region_id
 * to getCitys, whose ids feed getCounty the same way, and getCurCityID maps a region name back to
 * its parent_id. onCreate and onUpgrade do nothing, so the table must already exist in the
 * database file. Every query opens the readable database and closes both cursor and database
 * before returning, so the next call reopens it.
 */
package com.brinedor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressDBHelper extends SQLiteOpenHelper {
	
	
	private static final String DB_NAME = "city.db";
	private static final String TABLE_NAME= "tp_region";
	private static final String REGION_ID = "region_id";
	private static final String REGION_NAME = "region_name";
	private static final String PARENT_ID = "parent_id";
	private static final String REGION_TYPE = "region_type";
	
	
	
	private static final int DB_VERSION = 1;
	/**
	 * Created lazily by getInstance; the Context of the first caller is the one kept for every
	 * later call.
	 */
	public static  AddressDBHelper instance = null;
	
	public static AddressDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AddressDBHelper(context);
		}
		return instance;
	}
	private AddressDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		
	}
	
	/**
	 * Yields one map per row whose region_id is 1, with pro_id from parent_id and pro_name from
	 * region_name; the list is empty when no row matches.
	 */
	public List<Map<String, String>> getProvince() {
		List<Map<String, String>> proList = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM tp_region WHERE region_id = 1 ";
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("pro_id", c.getString(c.getColumnIndex("parent_id")));
			map.put("pro_name", c.getString(c.getColumnIndex("region_name")));
			proList.add(map);
		}
		c.close();
		db.close();
		return proList;

	}

	/**
	 * Same row-to-map walk as getProvince but filtered on region_id equal to proid and keyed
	 * city_id and city_name; getCounty repeats it with county_ keys.
	 */
	public List<Map<String, String>> getCitys(String proid) {
		List<Map<String, String>> cityList = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM tp_region WHERE region_id = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(proid) });
		while (c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("city_id", c.getString(c.getColumnIndex("parent_id")));
			map.put("city_name", c.getString(c.getColumnIndex("region_name")));
			cityList.add(map);
		}
		c.close();
		db.close();
		return cityList;
	}
	
	public List<Map<String, String>> getCounty(String cityid) {
		List<Map<String, String>> countyList = new ArrayList<Map<String, String>>();
		SQLiteDatabase db = getReadableDatabase();
		String sql = "SELECT * FROM tp_region WHERE region_id = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(cityid) });
		while (c.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("county_id", c.getString(c.getColumnIndex("parent_id")));
			map.put("county_name", c.getString(c.getColumnIndex("region_name")));
			countyList.add(map);
		}
		c.close();
		db.close();
		return countyList;
	}
	//获取当前区ID
	public String getCurCityID(String  cityname)
	{
		// Stays null when no row of region_type '2' has this name; with several matches the loop
		// keeps the parent_id of the last row.
		String cityid=null;
		SQLiteDatabase db=getReadableDatabase();
		String sql = "SELECT parent_id FROM tp_region WHERE region_name = ? and region_type ='2'" ;
		Cursor c=db.rawQuery(sql, new String[] { String.valueOf(cityname) });
		while (c.moveToNext()) {
			cityid=c.getString(c.getColumnIndex("parent_id"));
			
		}
		c.close();
		db.close();
		return cityid;
	}
}
