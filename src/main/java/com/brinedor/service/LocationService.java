/*
 * Foreground service that gets Baidu location fixes every two minutes or on request and stores the
 * latest coordinates and address through SharedPrefUtil. For users of type "1" each fix also
 * triggers a server check that uploads the position while the reply is not ok. Each fix is saved
 * at once and then reverse-geocoded; the address arrives later in onGetReverseGeoCodeResult, which
 * adds address and city to the same mLocInfo, saves again and updates the stored city name and id
 * when the city changes. The latitude and longitude fields carry the latest fix to that callback
 * and to the upload.
 */
package com.brinedor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.brinedor.R;
import com.brinedor.activity.DriverMapActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.LocInfo;
import com.brinedor.db.AddressDBHelper;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class LocationService extends Service implements BDLocationListener,
		OnGetGeoCoderResultListener {
	private String TAG = "LocationService";
	LocationClient mLocClient;
	GeoCoder mSearch = null;
	private LocInfo mLocInfo = new LocInfo();
	/**
	 * Scan span in milliseconds: 120000 ms is two minutes.
	 */
	private static final int SCAN_TIME = 120000;
	private Context context;
	 private String latitude ;// 纬度
	 private String longitude;// 经度
	/**
	 * One RequestParams shared by both requests; keys put by LoadUpload stay in it, so later
	 * execution_order posts also carry them.
	 */
	RequestParams  params = new RequestParams();

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(this, DriverMapActivity.class);
		getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("location", "LocationService", NotificationManager.IMPORTANCE_LOW));
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, "location").setSmallIcon(R.drawable.ic_launcher).setTicker("LocationService正在运行")
				.setContentTitle("定位服务正在运行").setContentText("locating").setContentIntent(pintent).build();
		startForeground(1, notification);
		context=this.getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The first start command builds the GeoCoder and LocationClient; later ones (BgService alarm) ask for a fix.
		initSearch();
		startBaiduLocService();
		Log.i(TAG, "LocationService");
		//此常量允许系统关闭服务 重启后在检查
		return Service.START_REDELIVER_INTENT;
	}

	public void startBaiduLocService() {
		if (mLocClient != null) { mLocClient.requestLocation(); return; }
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setPriority(1);
		option.setCoorType("bd09ll");
		option.setScanSpan(SCAN_TIME);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mLocClient.requestLocation();
	}

	public void initSearch() {
		if (mSearch == null) mSearch = GeoCoder.newInstance();
		// The GeoCoder is created once and reused; only its listener is set again on each start.
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	private void saveLocInfo() {
		SharedPrefUtil.setLocInfo(mLocInfo);
	}

	@Override
	public void onDestroy() {
		if (mLocClient != null) {
			mLocClient.stop();
			// mSearch is cleared only when a location client exists.
			mSearch = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onReceiveLocation(BDLocation loc) {
		double lat=loc.getLatitude();
		double lon=loc.getLongitude();
		Log.i(TAG, "他的经纬度"+lat+"csddc"+lon);
		// 经纬度不是默认值时才保存坐标并反查地址
		if(lat!=Double.MIN_VALUE||lon!=Double.MIN_VALUE){
			latitude=String.valueOf(lat);
			 longitude=String.valueOf(lon);
			mLocInfo.lat=latitude;
			mLocInfo.lon=longitude;
			saveLocInfo();
			// 如果type是1说明是司机,就开始判断执行中的订单,上传司机坐标
			if(SharedPrefUtil.getType().equals("1")){
				LoadExecutionOrder();
				Log.i(TAG, "type"+SharedPrefUtil.getType());
			}
			LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
			if (ll != null) {
				try {
					// The address comes back later in onGetReverseGeoCodeResult; if sending fails,
					// only the stack trace is printed and the coordinates saved above remain.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(ll));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onReceivePoi(BDLocation arg0) {
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result != null) {
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {// 请求无错误
			}
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		Log.i(TAG, "locationservice"+result.toString());
		if (result != null) {
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {// 定位请求返回结果无错误
			}
		}

		try {
			if (NetUtil.checkNet(context)) {//判断网络是否连接并且result不为空
				if (result != null && !StringUtil.isBlank(result.getAddressDetail().city)) {
					String city = result.getAddressDetail().city;
					// Drops the last character, the city suffix: "苏州市" becomes "苏州", which is then
					// compared with the stored city name.
					String cur_city = city.substring(0, city.length() - 1);// 获取最新城市名并且去掉最后一个字"市"
					// Only a change of city rewrites the stored name and queries the database for
					// its id.
					if (!SharedPrefUtil.getCityName().equals(cur_city)) {
						setShare(cur_city);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//如果地址信息不为空，存地址信息
		if(!StringUtil.isBlank(result.getAddress())){
			// These come from the most recent fix, which can be newer than the one this address
			// was looked up for.
			mLocInfo.lat=latitude;
			mLocInfo.lon=longitude;
			mLocInfo.addr=result.getAddress();
			mLocInfo.city=result.getAddressDetail().city;
			saveLocInfo();
		}

	}
	
	private void setShare(String cur_city) {
		SharedPrefUtil.setCityName(cur_city);// 设置当前城市名
		AddressDBHelper db = AddressDBHelper.getInstance(context);
		String cur_city_id = db.getCurCityID(cur_city);
		SharedPrefUtil.setCityId(cur_city_id);// 设置当前城市ID
		db.close();
	}
	//查询司机执行中的订单,根据结果上传司机坐标或停止服务
	public void LoadExecutionOrder(){
		String url="Driver/Api/execution_order";
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String result) {
				Log.i(TAG,"查看状态："+result);
				Bean.Common ord = JSON.parseObject(result, Bean.Common.class);
				// A reply that is not ok leads to an upload of the current coordinates; an ok
				// reply stops this service, whose onDestroy then stops the location client.
				if(!ord.ok()){
					//这里就开始记录坐标
					LoadUpload(longitude, latitude);
					Log.i(TAG, "经度"+longitude+"纬度"+latitude);
				}else{
					stopSelf();
				}
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				Log.i(TAG,"司机执行中的订单异常："+arg1);
			}
			
		});
	}
	private void stopBaiduLocService() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
	}
	//上传司机坐标  param :经度  纬度
	public void LoadUpload(String x_point,String y_point){
		String url="Driver_order/Api/empty_driver_upload_location";
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		// x_point receives the longitude and y_point the latitude, in the order LoadExecutionOrder
		// passes them.
		params.put("x_point", x_point);
		params.put("y_point", y_point);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String result) {
				Bean.Common ord = JSON.parseObject(result, Bean.Common.class);
				if(ord.ok()){
				Log.i(TAG,"后台实时上传司机经纬度yy:"+x_point+","+y_point+"   "+result);
				Log.i(TAG,"反馈信息Info :状态"+ord.getStatus()+" 信息："+ord.getMsg());}
				else{
					Log.i(TAG, "后台上传数据失败");
					Log.i(TAG,"反馈信息Info :状态"+ord.getStatus()+" 信息："+ord.getMsg());
				}
				super.onSuccess(result);
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				Log.i(TAG,"后台实时上传司机经纬度yichang:"+arg1);
			}
			
		});
	}

}
