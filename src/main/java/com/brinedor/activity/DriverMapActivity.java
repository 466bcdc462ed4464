/*
 * Map of nearby drivers. Each onResume centres the map on the saved location and posts it for the
 * first page of 20 drivers. All overlays are then replaced with one marker per driver that has
 * coordinates, and each marker carries its driver record. The location button starts the location
 * client, whose listener draws the position dot and recentres the map on every fix. onDestroy
 * stops the client and nulls mMapView, which both callbacks check, so late results are dropped.
 */
package com.brinedor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.brinedor.R;
import com.brinedor.activity.custom.DriverListActivity.DriverInfo;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 附近司机地图：以保存的位置为中心，显示附近的司机
 */
public class DriverMapActivity extends Activity implements View.OnClickListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_map);
		((TextView) findViewById(R.id.tvTitle)).setText("附近司机");
		((Button) findViewById(R.id.btnLeft)).setOnClickListener(this);
		((Button) findViewById(R.id.btnLocation)).setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		// Needed for the setMyLocationData call in the listener to draw the position dot.
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// mMapView is null after onDestroy, so a fix arriving later is ignored.
				if (location == null || mMapView == null)
					return;
				mBaiduMap.setMyLocationData(new MyLocationData.Builder().accuracy(location.getRadius())
						.latitude(location.getLatitude()).longitude(location.getLongitude()).build());
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
			}

			@Override
			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll is the coordinate system the map draws in, so fixes line up without conversion.
		option.setCoorType("bd09ll");
		mLocClient.setLocOption(option);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		LocInfo loc = SharedPrefUtil.getLocInfo();
		// Recentres only when both saved coordinates are present; the request below still goes out
		// even when they are blank.
		if (!StringUtil.isBlank(loc.lat) && !StringUtil.isBlank(loc.lon))
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(Double.parseDouble(loc.lat), Double.parseDouble(loc.lon))));
		RequestParams params = new RequestParams();
		// x_point is longitude and y_point is latitude, matching how the markers below read
		// driver_x_point and driver_y_point.
		params.put("x_point", loc.lon);
		params.put("y_point", loc.lat);
		params.put("page", "1");
		params.put("pagesize", "20");
		// Runs on every resume, so coming back to this screen refreshes the markers.
		YueDriverHelper.post("Driver/Api/driver_list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				DriverInfo info = JSON.parseObject(response, DriverInfo.class);
				// A null mMapView means the screen was destroyed while the request was in flight.
				if (mMapView == null || !info.ok())
					return;
				// Clears the earlier markers so repeated resumes do not stack duplicates.
				mBaiduMap.clear();
				BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.driver_location);
				for (DriverInfo.Data d : info.getData()) {
					// A driver missing either coordinate is skipped rather than placed at a
					// default point.
					if (StringUtil.isBlank(d.driver_x_point) || StringUtil.isBlank(d.driver_y_point))
						continue;
					// LatLng takes latitude first, so y_point comes before x_point.
					Marker marker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().icon(icon)
							.position(new LatLng(Double.parseDouble(d.driver_y_point), Double.parseDouble(d.driver_x_point))));
					Bundle bundle = new Bundle();
					// Stored under the key DriverInfo so the driver can be read back from the
					// marker.
					bundle.putSerializable("DriverInfo", d);
					marker.setExtraInfo(bundle);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Tools.toastFailure(getApplicationContext());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnLocation:
			// start begins the client, and requestLocation asks for a fix now; the fix is
			// delivered to the listener registered in onCreate.
			mLocClient.start();
			mLocClient.requestLocation();
			Tools.toast(getApplicationContext(), "正在定位……");
			break;
		}
	}

	@Override
	protected void onPause() {
		// The MapView has to receive the activity's lifecycle calls.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops updates before the map is destroyed; nulling mMapView afterwards makes pending
		// callbacks return early.
		mLocClient.stop();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
}
