/*
 * Shows parking, repair or rental places on a map around the user, with the kind picked by the
 * "listType" intent extra. onCreate sets up the title, back buttons and map, and starts the
 * location client. Each location fix stores its coordinates in SharedPrefUtil and recenters the
 * map. Every onResume posts one list request, which reads those stored coordinates, posts to the
 * server and turns each returned item into a marker. The Handler runs the map zoom and the
 * progress dialog on the main thread; messages 2 and 3 wrap each request.
 */
package com.brinedor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import com.alibaba.fastjson.JSON;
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
import com.brinedor.activity.custom.ParkActivity;
import com.brinedor.activity.custom.RentCarActivity;
import com.brinedor.activity.custom.RepairCarActivity;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * 附近、 地图展现数据
 * 停车位置、修车位置、租车位置
 * 
 * @info bundle:其他模块数据传递过来
 */
public class OthersMapActivity extends Activity implements View.OnClickListener {
	/**
	 * Application context, used for inflating, image loading and toasts that must not hold the
	 * activity.
	 */
	private Context context;
	private LayoutInflater inflater; //View转换
	// 地图相关
	private MapView mMapView;// 地图
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;
	/**
	 * Location listener, registered with mLocClient in initMap.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Latest fix as a LatLng, rebuilt on every location callback.
	 */
	private LatLng ll;
	private LocationClientOption option;
	/**
	 * 1 = parking, 2 = repair, 3 = rental; it picks both the title and the list request.
	 */
	private int listType;//列表总类
	private RelativeLayout leftlayout; //返回键
	boolean isRequest = false;// 是否手动触发请求定位
	boolean isFirstLoc = true;// 是否首次定位
	BDLocation mCurLoc = null; // 当前定位信息
	private boolean mByHand = false;
	AsyncHttpClient mClient = new AsyncHttpClient(); //网络操作
	/**
	 * One parameter set shared by all three list requests; each request writes the same four keys
	 * again before posting.
	 */
	RequestParams params = new RequestParams(); //提交参数
	// 接收消息
	private Dialog proDialog; //进度条
	/**
	 * Message 1 zooms the map to level 17 after a good list reply; 2 shows and 3 dismisses the
	 * loading dialog. Exceptions from show or dismiss are caught and dropped, so a dialog call
	 * that fails does not crash the app.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
				mBaiduMap.animateMapStatus(u);
			}else if (msg.what==2) {
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			}else if (msg.what==3) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}
		};
	};
	/**
	 * These three hold the last item seen by the matching overlay loop; each marker gets its own
	 * item through its extra-info bundle.
	 */
	private ParkActivity.ParkInfo.Data parkInfo = null;
	private RepairCarActivity.RepairCarInfo.Data repairInfo = null;
	private RentCarActivity.RentCarInfo.Data rentInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.others_map);
		context = this.getApplicationContext();
		proDialog = ProDialog.getLoadingDialog(this);
		// A missing extra falls back to 1, so the screen shows parking places.
		listType = this.getIntent().getIntExtra("listType", 1);
		inflater = LayoutInflater.from(context);
		ImageUtil.loadInitImage(context); //初始化调用
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initView must run after listType is read, because it picks the title from it.
		initView();
		initMap();
	}
	
	
	
	/**
	 * 停车
	 * 
	 */
	private void getParkList(){
		// The coordinates come from the last stored fix, not from mCurLoc, so the first request
		// may use a position saved earlier.
		String url = "https://www.service.example/Api.php/Park/Api/park_list";
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng())); // 经度
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat())); // 纬度
		params.put("page", "1"); // 页码
		params.put("pagesize", "20"); //条数
		// Dialog is shown before the post; both callbacks send 3 first so it closes on success, on
		// a server-side error and on a network failure.
		handler.sendMessage(handler.obtainMessage(2));
		mClient.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String str) {
				handler.sendMessage(handler.obtainMessage(3));
				ParkActivity.ParkInfo parkInfo = JSON.parseObject(str, ParkActivity.ParkInfo.class);
				// On ok, zoom in, then draw the markers; otherwise show the server's msg as a
				// toast.
				if(parkInfo.ok()){
					handler.sendMessage(handler.obtainMessage(1));
					initParkOverLay(parkInfo.data); //初始化停车地理位置
				} else {
					Tools.toast(OthersMapActivity.this, parkInfo.msg);
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendMessage(handler.obtainMessage(3));
				Tools.toastFailure(context);
			}
		});
	}
	
	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	
	/**
	 * The fetch runs on every resume, not only the first, so coming back to the screen reloads the
	 * list and redraws all markers. Posting to the handler runs it after onResume returns.
	 */
	@Override
	public void onResume() {
		mMapView.onResume();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Values other than 1 to 3 make no request and leave the map without markers.
				switch (listType) {
				case 1:// 停车
					getParkList();
					break;
				case 2:// 维修
					getRepairList();
					break;
				case 3:// 租车
					getRentList();
					break;
				default:
					break;
				}
			}
		});
		super.onResume();
	}
	
	/**
	 * 修车
	 * 
	 */
	private void getRepairList(){
		// Same request shape as the parking list: longitude as x_point, latitude as y_point, first
		// page of 20.
		String url = "https://www.service.example/Api.php/Repair/Api/repair_list";
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng())); // 经度
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat())); // 纬度
		params.put("page", "1"); // 页码
		params.put("pagesize", "20"); //条数
		handler.sendMessage(handler.obtainMessage(2));
		mClient.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String str) {
				handler.sendMessage(handler.obtainMessage(3));
				// A reply whose ok() is false has its msg toasted and leaves the markers already
				// on the map in place.
				RepairCarActivity.RepairCarInfo repairCarInfo = JSON.parseObject(str, RepairCarActivity.RepairCarInfo.class);
				if(repairCarInfo.ok()){
					handler.sendMessage(handler.obtainMessage(1));
					initRepairOverLay(repairCarInfo.data); //初始化修车地理位置
				} else {
					Tools.toast(OthersMapActivity.this, repairCarInfo.msg);
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendMessage(handler.obtainMessage(3));
				Tools.toastFailure(context);
			}
		});
	}
	
	/**
	 * 租车
	 * 
	 */
	private void getRentList(){
		// Rental list request; apart from the endpoint and the reply type it follows the same
		// steps as getParkList.
		String url = "https://www.service.example/Api.php/Lease/Api/lease_list";
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng())); // 经度
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat())); // 纬度
		params.put("page", "1"); // 页码
		params.put("pagesize", "20"); //条数
		handler.sendMessage(handler.obtainMessage(2));
		mClient.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String str) {
				handler.sendMessage(handler.obtainMessage(3));
				RentCarActivity.RentCarInfo rentCarInfo = JSON.parseObject(str, RentCarActivity.RentCarInfo.class);
				if(rentCarInfo.ok()){
					handler.sendMessage(handler.obtainMessage(1));
					initRentOverLay(rentCarInfo.data); //初始化租车地理位置
				} else {
					Tools.toast(OthersMapActivity.this, rentCarInfo.msg);
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendMessage(handler.obtainMessage(3));
				Tools.toastFailure(context);
			}
		});
	}

	/**
	 * 返回列表、定位按钮
	 */
	private void initView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The checks are separate ifs, not else-ifs; only one can match, and a value outside 1 to
		// 3 keeps the layout's title text.
		if(listType == 1){
			tvTitle.setText("停车位置");
		} if(listType == 2){
			tvTitle.setText("修车位置");
		} if(listType == 3){
			tvTitle.setText("租车位置");
		}
		Button btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
	}

	/**
	 * 初始化地图
	 */
	private void initMap() {
		mMapView = (MapView) findViewById(R.id.mapview);
		// locationMode and mserLocIcon are built but never handed to the map.
		MyLocationConfigeration.LocationMode locationMode = MyLocationConfigeration.LocationMode.NORMAL;
		BitmapDescriptor mserLocIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.map_location);
		mLocClient = new LocationClient(this);
		// 获取地图控件引用
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);// 定位
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		// 删除地图放大缩小按钮
		ZoomControls zoomBtn = (ZoomControls) mMapView.getChildAt(2);
		zoomBtn.hide();
		// After the view at index 1 is removed, later children move down one place, so the next
		// call removes the view that was at index 3. The hidden zoom control, first at index 2, is
		// now at index 1 and stays in the view.
		mMapView.removeViewAt(1);
		mMapView.removeViewAt(2);
		option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll is the coordinate type the Baidu map expects, so fixes can be drawn without
		// conversion.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// With a scan span of 12000 ms the client sends a new fix about every 12 seconds, and each
		// fix recenters the map.
		option.setScanSpan(12000);// 定位时间间隔
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnLocation:
			requestLocClick();
			break;
		default:
			break;
		}
	}



	@Override
	public void onDestroy() {
		// Location updates stop first, so no callback hits the map after it is destroyed. Clearing
		// mMapView below makes any late callback leave at the null check.
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// A fix with latitude or longitude exactly 0.0 is not saved, so the next list
				// request keeps the coordinates stored before. The map is still moved to that fix
				// below.
				if (location.getLatitude() !=0.0 && location.getLongitude() !=0.0) {
					SharedPrefUtil.setLng((float)location.getLongitude());
					SharedPrefUtil.setLat((float)location.getLatitude());
                }
				if (location == null || mMapView == null)
					return;
				// Direction is fixed at 100; only accuracy and position come from the fix.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				isFirstLoc = false;
				ll = new LatLng(location.getLatitude(), location.getLongitude());
				// Every fix, not only the first, pans the map to the user's position, so panning
				// away by hand is undone at the next update.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// 定位
	public void requestLocClick() {
		mByHand = true;
		// Asks the running client for an immediate fix instead of waiting for the next 12-second
		// update; the result arrives through MyLocationListenner.
		mLocClient.requestLocation();
		Tools.toast(context, "正在定位……");
	}
	
	public void initParkOverLay(List<ParkActivity.ParkInfo.Data> data) {
		// Clearing first removes both the old markers and anything added earlier, so a reload on
		// resume does not stack markers.
		mBaiduMap.clear();
		for (int i = 0; i < data.size(); i++) {
			parkInfo = data.get(i);
			// 将view转换成bitmap
			View popView = inflater.inflate(R.layout.pop_show_park, null);
			TextView tv_parkName = (TextView) popView
					.findViewById(R.id.tv_parkName);
			TextView tv_parkPrice = (TextView) popView
					.findViewById(R.id.tv_parkPrice);
			ImageView ivImg = (ImageView) popView
					.findViewById(R.id.iv_pop_head);
			// Items with an empty x_point or y_point get no marker. Non-numeric coordinates make
			// Double.parseDouble throw, which ends the loop.
			if (!TextUtils.isEmpty(parkInfo.x_point)
					&& !TextUtils.isEmpty(parkInfo.y_point)) {
				String imgUrl;
				if (!StringUtil.isBlank(parkInfo.image)) {
					imgUrl = YueDriverHelper.IMAGE_URL + parkInfo.image;
				} else {
					imgUrl = "drawable://" + R.drawable.park_default;
				}
				ivImg.setTag(imgUrl);
				ImageUtil.imageLoader(imgUrl, ivImg, null);

				if (!TextUtils.isEmpty(parkInfo.park_name)) 
					tv_parkName.setText(parkInfo.park_name);
				if (!TextUtils.isEmpty(parkInfo.price))
					tv_parkPrice.setText(parkInfo.price + "/小时");

				// 获取经纬度
				LatLng latLng = new LatLng(Double.parseDouble(parkInfo.y_point), Double.parseDouble(parkInfo.x_point));
				// 创建需要显示在地图上的标记点
				BitmapDescriptor icon = BitmapDescriptorFactory.fromView(popView);
				// 创建标记覆盖物Overlay，设置覆盖物基本属性到OverlayOptions中
				OverlayOptions option = new MarkerOptions().position(latLng)
						.icon(icon);
				// 在地图中添加标记，并返回此覆盖物的引用
				Marker marker = (Marker) mBaiduMap.addOverlay(option);
				Bundle bundle = new Bundle(); // 点击marker附带的信息
				// The item goes with its marker, so a click handler can read it back under the key
				// "parkInfo".
				bundle.putSerializable("parkInfo", parkInfo);
				marker.setExtraInfo(bundle);
			}
		}
		// Replaces any earlier marker listener; returning false means the click is not consumed
		// here.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
	}
	
	/**
	 * Same steps as initParkOverLay, but using the repair layout, the repair default image and the
	 * label field as the second line of text.
	 */
	public void initRepairOverLay(List<RepairCarActivity.RepairCarInfo.Data> data) {
		mBaiduMap.clear();
		for (int i = 0; i < data.size(); i++) {
			repairInfo = data.get(i);
			// 将view转换成bitmap
			View popView = inflater.inflate(R.layout.pop_show_repair, null);
			TextView tv_repairName = (TextView) popView
					.findViewById(R.id.tv_repairName);
			TextView tv_repairPrice = (TextView) popView
					.findViewById(R.id.tv_repairPrice);
			ImageView ivImg = (ImageView) popView
					.findViewById(R.id.repair_iv_pop_head);
			if (!TextUtils.isEmpty(repairInfo.x_point)
					&& !TextUtils.isEmpty(repairInfo.y_point)) {
				String imgUrl;
				if (!StringUtil.isBlank(repairInfo.image)) {
					imgUrl = YueDriverHelper.IMAGE_URL + repairInfo.image;
				} else {
					imgUrl = "drawable://" + R.drawable.repair_default;
				}
				ivImg.setTag(imgUrl);
				ImageUtil.imageLoader(imgUrl, ivImg, null);

				if (!TextUtils.isEmpty(repairInfo.repair_name)) 
					tv_repairName.setText(repairInfo.repair_name);
				// Repair items show their label text as it is, with no "/小时" suffix.
				if (!TextUtils.isEmpty(repairInfo.label))
					tv_repairPrice.setText(repairInfo.label);

				// 获取经纬度
				LatLng latLng = new LatLng(Double.parseDouble(repairInfo.y_point), Double.parseDouble(repairInfo.x_point));
				// 创建需要显示在地图上的标记点
				BitmapDescriptor icon = BitmapDescriptorFactory.fromView(popView);
				// 创建标记覆盖物Overlay，设置覆盖物基本属性到OverlayOptions中
				OverlayOptions option = new MarkerOptions().position(latLng)
						.icon(icon);
				// 在地图中添加标记，并返回此覆盖物的引用
				Marker marker = (Marker) mBaiduMap.addOverlay(option);
				Bundle bundle = new Bundle(); // 点击marker附带的信息
				// Key "repairInfo"; a click handler must read this key, not "parkInfo".
				bundle.putSerializable("repairInfo", repairInfo);
				marker.setExtraInfo(bundle);
			}
		}
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
	}
	
	/**
	 * Same steps as initParkOverLay, using the rental layout, lease_name and price per hour.
	 */
	public void initRentOverLay(List<RentCarActivity.RentCarInfo.Data> data) {
		mBaiduMap.clear();
		for (int i = 0; i < data.size(); i++) {
			rentInfo = data.get(i);
			// 将view转换成bitmap
			View popView = inflater.inflate(R.layout.pop_show_rent, null);
			TextView tv_rentName = (TextView) popView
					.findViewById(R.id.tv_rentName);
			TextView tv_rentPrice = (TextView) popView
					.findViewById(R.id.tv_rentPrice);
			ImageView ivImg = (ImageView) popView
					.findViewById(R.id.rent_civ_pop_head);
			if (!TextUtils.isEmpty(rentInfo.x_point)
					&& !TextUtils.isEmpty(rentInfo.y_point)) {
				String imgUrl;
				if (!StringUtil.isBlank(rentInfo.image)) {
					imgUrl = YueDriverHelper.IMAGE_URL + rentInfo.image;
				} else {
					// Rental items without an image fall back to the bundled rental default.
					imgUrl = "drawable://" + R.drawable.rent_default;
				}
				ivImg.setTag(imgUrl);
				ImageUtil.imageLoader(imgUrl, ivImg, null);

				if (!TextUtils.isEmpty(rentInfo.lease_name)) 
					tv_rentName.setText(rentInfo.lease_name);
				if (!TextUtils.isEmpty(rentInfo.price))
					tv_rentPrice.setText(rentInfo.price + "/小时");

				// 获取经纬度
				LatLng latLng = new LatLng(Double.parseDouble(rentInfo.y_point), Double.parseDouble(rentInfo.x_point));
				// 创建需要显示在地图上的标记点
				BitmapDescriptor icon = BitmapDescriptorFactory.fromView(popView);
				// 创建标记覆盖物Overlay，设置覆盖物基本属性到OverlayOptions中
				OverlayOptions option = new MarkerOptions().position(latLng)
						.icon(icon);
				// 在地图中添加标记，并返回此覆盖物的引用
				Marker marker = (Marker) mBaiduMap.addOverlay(option);
				Bundle bundle = new Bundle(); // 点击marker附带的信息
				// Key "rentInfo" carries the item on its marker.
				bundle.putSerializable("rentInfo", rentInfo);
				marker.setExtraInfo(bundle);
			}
		}
		// Set after the loop, so it is installed even when the list is empty.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				return false;
			}
		});
	}
}
