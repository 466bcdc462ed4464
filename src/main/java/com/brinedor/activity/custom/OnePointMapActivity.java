/*
 * Shows one park on a Baidu map as a custom marker, alongside the user's own location. onCreate
 * wires the views, starts the location client through initMap, then reads the "datatype" extra;
 * for "1" it reads the park data and builds the marker through initParkOverLay. initParkOverLay
 * renders a filled pop-up view as the marker icon, centres on it, and posts message 1, which zooms
 * in. Each location fix is stored in SharedPrefUtil and drawn on the location layer; once the
 * location button has been tapped, each fix also pans the map. Tapping the marker opens
 * ParkDetailActivity with the park's id.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfigeration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class OnePointMapActivity extends Activity implements View.OnClickListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	private TextView tvTitle;
	/**
	 * Registered with the location client in initMap; receives every fix.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	boolean isRequest = false;// 是否手动触发请求定位
	boolean isFirstLoc = true;// 是否首次定位
	BDLocation mCurLoc = null;
	/**
	 * Position of the latest fix.
	 */
	private LatLng ll;
	AsyncHttpClient mClient = new AsyncHttpClient();
	RequestParams params = new RequestParams();
	/**
	 * Replaced in onCreate by the "datatype" extra; only "1" leads to a marker.
	 */
	private String type = "1";
	private ParkActivity.ParkInfo.Data parkInfo = null;
	private RelativeLayout leftlayout;
	private Context context;
	private LayoutInflater inflater;
	private LocationClientOption option;
	/**
	 * Set by the first tap on the location button and never reset here, so every later fix pans
	 * the map to the user.
	 */
	private boolean islocaton = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_map);
		context = getApplicationContext();
		inflater = LayoutInflater.from(context);
		ImageUtil.loadInitImage(context);
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
		initMap();
		// The "datatype" extra must be present, since equals is called on it directly.
		type = getIntent().getStringExtra("datatype");
		if(type.equals("1")){
			// For type "1" the "data" extra must hold a serialized ParkActivity.ParkInfo.Data.
			parkInfo = (ParkActivity.ParkInfo.Data) getIntent().getSerializableExtra("data");
			tvTitle.setText(parkInfo.park_name);
			// Runs through an AsyncTask whose onPostExecute builds the marker on the main thread; it
			// ends by posting message 1 for the zoom.
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					initParkOverLay(parkInfo);
				}
			}.execute();
		}
	}
	/**
	 * Clears all overlays, then builds the park marker from an inflated pop-up view and registers
	 * the tap handler.
	 */
	public void initParkOverLay(final ParkActivity.ParkInfo.Data parkInfo) {
		mBaiduMap.clear();
		// 定义Maker坐标点
		LatLng latLng = null;
		View popView = inflater.inflate(R.layout.pop_show_park, null);
		TextView tv_parkName = (TextView) popView.findViewById(R.id.tv_parkName);
		TextView tv_parkPrice = (TextView) popView.findViewById(R.id.tv_parkPrice);
		ImageView ivImg = (ImageView) popView.findViewById(R.id.iv_pop_head);
		// A marker is made only when both coordinates are non-empty; they must parse as numbers
		// further down.
		if (!TextUtils.isEmpty(parkInfo.x_point) && 
				!TextUtils.isEmpty(parkInfo.y_point)) {
			ivImg.setTag(parkInfo.image);
			if (!StringUtil.isBlank(parkInfo.image)) {
				// Image address is YueDriverHelper.IMAGE_URL followed by the park's image path.
				String imgUrl = new StringBuilder(String.valueOf(YueDriverHelper.IMAGE_URL)).append(parkInfo.image).toString();
				ImageUtil.mSmallImageFetcher.loadImage(imgUrl, ivImg);
			}
			if (!TextUtils.isEmpty(parkInfo.park_name)) {
				tv_parkName.setText(parkInfo.park_name.trim());
			}
			if (!TextUtils.isEmpty(parkInfo.price)) {
				// Price gets an hourly suffix: "5" becomes "5/小时".
				tv_parkPrice.setText(new StringBuilder(String.valueOf(parkInfo.price)).append("/小时").toString());
			}
			// LatLng takes latitude first, so y_point is latitude and x_point is longitude.
			latLng = new LatLng(Double.parseDouble(parkInfo.y_point), Double.parseDouble(parkInfo.x_point));
			// fromView turns popView into the marker's bitmap, which is why the texts are filled
			// before this call.
			BitmapDescriptor bd1 = BitmapDescriptorFactory.fromView(popView);
			OverlayOptions option = new MarkerOptions()
					.position(latLng).icon(bd1); 
			Marker marker = (Marker) mBaiduMap.addOverlay(option);
			Bundle bundle = new Bundle();
			// The park data rides on the marker so the tap handler can read it back without other
			// state.
			bundle.putSerializable("parkInfo", parkInfo);
			marker.setExtraInfo(bundle);
		}
		// Without coordinates the camera stays where it is.
		if (latLng != null) {
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
			mBaiduMap.setMapStatus(u);
		}
		// Registered even when no marker was made; returning false leaves the map's default tap
		// handling in place.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				ParkActivity.ParkInfo.Data parkInfo = (ParkActivity.ParkInfo.Data) marker.getExtraInfo().get("parkInfo");
				Intent intent = new Intent(context, ParkDetailActivity.class);
				intent.putExtra("park_id", parkInfo.park_id);
				startActivity(intent);
				return false;
			}
		});
		// Zoom goes through the handler as message 1, after the marker and centre are set.
		handler.sendMessage(handler.obtainMessage(1));
	}

	@Override
	public void onPause() {
		// Forwards pause and resume to the MapView, as the Baidu map view requires.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	private void initView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
	}

	// 初始化地图
	private void initMap() {
		mMapView = (MapView) findViewById(R.id.mapview);
		MyLocationConfigeration.LocationMode mCurrentMode = MyLocationConfigeration.LocationMode.NORMAL;
		BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.map_location);
		mLocClient = new LocationClient(this);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		mLocClient.registerLocationListener(myListener);

		// Relies on the MapView's child order: the view at index 2 is hidden, not removed. With
		// children 0,1,2,3, removing index 1 shifts the rest down, so the next removal at index 2
		// takes the original child 3.
		ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);// 获取放大缩小按钮
		zoomControls.hide();
		mMapView.removeViewAt(1);
		mMapView.removeViewAt(2);

		option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Scan span of 12000 ms gives a fix about every 12 seconds.
		option.setScanSpan(12000); // 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:// 返回
			finish();
			break;
		case R.id.btnLocation:
			// Only the first tap sets the flag and requests a fix; later taps do nothing.
			if(!islocaton){
				islocaton = true;
				requestLocClick();
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		System.gc();
		super.onDestroy();
	}

	// 请求定位自己
	public void requestLocClick() {
		// The fix arrives later in MyLocationListenner.onReceiveLocation.
		mLocClient.requestLocation();
		Tools.toast(context, "正在定位……");
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// A zero latitude or longitude is not saved to preferences, but the fix is still
				// drawn below.
				if (location.getLatitude() != 0 && location.getLongitude() != 0) {
					SharedPrefUtil.setLng((float) location.getLongitude());
					SharedPrefUtil.setLat((float) location.getLatitude());
				}
				// mMapView is null after onDestroy, so late fixes stop here.
				if (location == null || mMapView == null) {
					return;
				}
				// Accuracy circle uses the fix radius; direction is fixed at 100.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				isFirstLoc = false;
				ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				// Pans only after the location button was tapped; otherwise the camera stays on
				// the park.
				if(islocaton){
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
				}
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Zooms to level 17 around the current centre, which is the park when coordinates
				// were given.
				MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17f);
				mBaiduMap.animateMapStatus(u);
			}
		}
	};
}
