/*
 * The list starts with the saved current location, followed by earlier picks read from the local
 * address table. Tapping row 0 returns the saved coordinates without a search. A history row or
 * typed text is geocoded within the saved city, and the answer arrives in onGetGeoCodeResult,
 * which records the address and returns it through back.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.brinedor.R;
import com.brinedor.bean.LocInfo;
import com.brinedor.db.AddressSql;
import com.brinedor.db.SqlHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;

import java.util.ArrayList;

/**
 * 选择地址：默认当前位置，输入的地址经地图查询得到经纬度，选过的地址保存在本地
 * 返回 city、addr、loc_x(经度)、loc_y(纬度)
 */
public class AddressActivity extends Activity implements View.OnClickListener, OnGetGeoCoderResultListener {
	private EditText etAddr;
	private LocInfo mLocInfo;
	private AddressSql addressSql = new AddressSql();
	private GeoCoder mSearch;
	private ArrayList<String> addrs = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		((TextView) findViewById(R.id.tvTitle)).setText("选择地址");
		((Button) findViewById(R.id.btnLeft)).setOnClickListener(this);
		((Button) findViewById(R.id.btnSearch)).setOnClickListener(this);
		etAddr = (EditText) findViewById(R.id.etAddr);
		mLocInfo = SharedPrefUtil.getLocInfo();
		addressSql.open(new SqlHelper(this));
		// Row 0 is always the current location, so list positions from 1 on map to history
		// entries; onItemClick relies on this.
		addrs.add("当前位置：" + (StringUtil.isBlank(mLocInfo.addr) ? "" : mLocInfo.addr));
		if (addressSql.getLists() != null)
			addrs.addAll(addressSql.getLists());
		ListView lvAddr = (ListView) findViewById(R.id.lvAddr);
		lvAddr.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addrs));
		lvAddr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					// Coordinates stay blank until a location has been saved, and parseDouble
					// would fail on them.
					if (StringUtil.isBlank(mLocInfo.lon) || StringUtil.isBlank(mLocInfo.lat)) {
						Tools.toast(getApplicationContext(), "正在定位，请稍后");
						return;
					}
					back(mLocInfo.city, mLocInfo.addr, Double.parseDouble(mLocInfo.lon), Double.parseDouble(mLocInfo.lat));
				} else {
					// History keeps only the address text, so a past pick is geocoded again to get
					// coordinates.
					search(addrs.get(position));
				}
			}
		});
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLeft) {
			finish();
		} else if (v.getId() == R.id.btnSearch) {
			String addr = etAddr.getText().toString().trim();
			if (StringUtil.isBlank(addr)) {
				Tools.toast(getApplicationContext(), "地址不能为空");
				return;
			}
			search(addr);
		}
	}

	private void search(String addr) {
		// The result arrives asynchronously in onGetGeoCodeResult.
		mSearch.geocode(new GeoCodeOption().city(SharedPrefUtil.getCityName()).address(addr));
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Tools.toast(getApplicationContext(), "未找到该地址");
			return;
		}
		// Records the address the geocoder returned, which can differ from the typed text.
		addressSql.addAttribute(result.getAddress());
		// The city comes from preferences, not from the geocode result.
		back(SharedPrefUtil.getCityName(), result.getAddress(), result.getLocation().longitude, result.getLocation().latitude);
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}

	private void back(String city, String addr, double lon, double lat) {
		Intent data = new Intent();
		data.putExtra("city", city);
		data.putExtra("addr", addr);
		// loc_x carries longitude and loc_y latitude, both as doubles.
		data.putExtra("loc_x", lon);
		data.putExtra("loc_y", lat);
		setResult(RESULT_OK, data);
		finish();
	}
}
