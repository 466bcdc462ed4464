/*
 * Lets a driver choose a service area and a pickup distance, saves both to shared preferences as
 * soon as a button is clicked, and sends them to the server on confirm. On creation, fillview
 * wires the tagged radio buttons to the two tag-driven listeners, then checks whichever buttons
 * match the values already stored. The OK handler reads the area and distance back from
 * preferences, not from fields, and passes them to LoadData with the stored coordinates. LoadData
 * posts them asynchronously and opens the main tab screen on any successful response. onResume
 * shows whether the GPS provider is enabled, which relies on fillview having already bound tvGps
 * in onCreate.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.bean.WaitOrderBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/*设置接单时的距离*/
public class OrderRangeSetActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "OrderRangeSetActivity";
	private RadioGroup rgAddr;
	private RadioGroup rgDistance;
	private RadioButton rb0, rb2, rb4, rb6, rb8, rb10;
	private RadioButton btnPudong, btnPuxi, btnQuanjing;
	private Button btnLeft, btnOk;
	private TextView tvUsername, tvGps;
	/**
	 * distance and addr keep the last value a listener wrote, but the confirm path reads
	 * preferences instead, so these fields never reach the request.
	 */
	private String orderRange, distance;
	private TextView tvTitle;
	String addr="";
	private ProgressDialog pd;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_range);
		orderRange = getIntent().getStringExtra("order_range_set_string");
		fillview();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Chooses an area by the clicked view's tag. It checks that button, unchecks the other two and
	 * saves the tag string itself as the area; a view with no tag or an unknown tag changes
	 * nothing.
	 */
	View.OnClickListener addrClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		if (v.getTag() != null && v.getTag().equals("浦东")) {
				addr="浦东";
 				btnPudong.setChecked(true);
				btnPuxi.setChecked(false);
				btnQuanjing.setChecked(false);
 				SharedPrefUtil.setAddr(addr);
			} else if (v.getTag() != null && v.getTag().equals("浦西")) {
				addr="浦西";
 				btnPudong.setChecked(false);
				btnPuxi.setChecked(true);
				btnQuanjing.setChecked(false);
 				SharedPrefUtil.setAddr(addr);
			} else if (v.getTag() != null && v.getTag().equals("全境")) {
				addr="全境";
 				btnPudong.setChecked(false);
				btnPuxi.setChecked(false);
				btnQuanjing.setChecked(true);
 				SharedPrefUtil.setAddr(addr);
			}
		}
	};
	/**
	 * Maps each distance button's tag to the value that is stored: r0→"0", r2→"3", r4→"6", r6→"9",
	 * r8→"15", r10→"20". Each branch also unchecks the other buttons by hand and saves the value
	 * at once.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Example: tapping the button tagged "r8" stores "15", so the next confirm sends
			// distance=15.
			if (v.getTag() != null && v.getTag().equals("r0")) {
				distance="0";
				rb2.setChecked(false);
				rb4.setChecked(false);
				rb6.setChecked(false);
				rb8.setChecked(false);
				rb10.setChecked(false);
 				SharedPrefUtil.setDistance(distance);
				
				
			} else if (v.getTag() != null && v.getTag().equals("r2")) {
				distance="3";
				rb0.setChecked(false);
				rb4.setChecked(false);
				rb6.setChecked(false);
				rb8.setChecked(false);
				rb10.setChecked(false);
 				SharedPrefUtil.setDistance(distance);
				
				
			
			} else if (v.getTag() != null && v.getTag().equals("r4")) {
				distance = "6";
				rb0.setChecked(false);
				rb2.setChecked(false);
				rb6.setChecked(false);
				rb8.setChecked(false);
				rb10.setChecked(false);
 				SharedPrefUtil.setDistance(distance);
			} else if (v.getTag() != null && v.getTag().equals("r6")) {
				distance = "9";
				rb0.setChecked(false);
				rb2.setChecked(false);
				rb4.setChecked(false);
				rb8.setChecked(false);
				rb10.setChecked(false);
 				SharedPrefUtil.setDistance(distance);
			} else if (v.getTag() != null && v.getTag().equals("r8")) {
				distance = "15";
				rb0.setChecked(false);
				rb2.setChecked(false);
				rb4.setChecked(false);
				rb6.setChecked(false);
				rb10.setChecked(false);
 				SharedPrefUtil.setDistance(distance);
			} else if (v.getTag() != null && v.getTag().equals("r10")) {
				distance = "20";
				rb2.setChecked(false);
				rb4.setChecked(false);
				rb6.setChecked(false);
				rb8.setChecked(false);
				rb0.setChecked(false);
  				SharedPrefUtil.setDistance(distance);
			}
		}
	};

	/**
	 * Must run before any click or onResume, because the listeners and onResume dereference the
	 * views it binds here.
	 */
	private void fillview() {
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle=(TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("接单范围设置");

		rgAddr = (RadioGroup) findViewById(R.id.rgAddr);
		rgDistance = (RadioGroup) findViewById(R.id.rgDistance);
		btnPudong = (RadioButton) findViewById(R.id.btnPudong);
 		btnPudong.setOnClickListener(addrClickListener);
		btnPudong.setTag("浦东");
		btnPuxi = (RadioButton) findViewById(R.id.btnPuxi);
		btnPuxi.setOnClickListener(addrClickListener);
		btnPuxi.setTag("浦西");
		
		btnQuanjing = (RadioButton) findViewById(R.id.btnQuanjing);
		btnQuanjing.setOnClickListener(addrClickListener);
		btnQuanjing.setTag("全境");
		
		rb0 = (RadioButton) findViewById(R.id.rb0);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb4 = (RadioButton) findViewById(R.id.rb4);
		rb6 = (RadioButton) findViewById(R.id.rb6);
		rb8 = (RadioButton) findViewById(R.id.rb8);
		rb10 = (RadioButton) findViewById(R.id.rb10);
		rb0.setTag("r0");
		rb2.setTag("r2");
		rb4.setTag("r4");
		rb6.setTag("r6");
		rb8.setTag("r8");
		rb10.setTag("r10");
		rb0.setOnClickListener(clickListener);
		rb2.setOnClickListener(clickListener);
		rb4.setOnClickListener(clickListener);
		rb6.setOnClickListener(clickListener);
		rb8.setOnClickListener(clickListener);
		rb10.setOnClickListener(clickListener);
   		// 获得数据
		String addrString = SharedPrefUtil.getAddr();
		String diString = SharedPrefUtil.getDistance();
		
		// Restores the saved area by comparing against the same tag strings the listener stores. A
		// stored value matching none of them leaves every area button unchecked.
		if (addrString.equals("浦东")) {
			btnPudong.setChecked(true);
			SharedPrefUtil.setAddr(addrString);
		} else if (addrString.equals("浦西")) {
			btnPuxi.setChecked(true);
			SharedPrefUtil.setAddr(addrString);
		} else if (addrString.equals("全境")) {
			btnQuanjing.setChecked(true);
			SharedPrefUtil.setAddr(addrString);
		}
		// These are separate ifs rather than else-ifs, but the compared strings are all different,
		// so at most one button gets checked. Example: a stored "9" checks rb6, matching the
		// r6→"9" mapping in the click listener.
		if (diString.equals("0")) {
			rb0.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}
		if (diString.equals("3")) {
			rb2.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}
		if (diString.equals("6")) {
			rb4.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}
		if (diString.equals("9")) {
			rb6.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}
		if (diString.equals("15")) {
			rb8.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}

		if (diString.equals("20")) {
			rb10.setChecked(true);
			SharedPrefUtil.setDistance(diString);
		}
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		// The user name comes from the cached login bean, so the login data must already be stored
		// before this screen opens.
		tvUsername.setText(SharedPrefUtil.getLoginBean().user_name);
		
		tvGps = (TextView) findViewById(R.id.tvGps);
		
 

	}

	@Override
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnOk://跳转至主页面

   			// Reading from preferences means a value restored in fillview is still sent when the
   			// driver confirms without touching any button.
   			String adrString = SharedPrefUtil.getAddr();
			String disString = SharedPrefUtil.getDistance();
			
			// Without a network connection no request is made. A toast is shown and the screen
			// stays open.
			if (NetUtil.checkNet(this)) {
				// Longitude goes in as driver_x and latitude as driver_y. If they are stored as
				// floating-point zero, String.valueOf gives "0.0", which is the value LoadData
				// compares against.
				LoadData(SharedPrefUtil.getLoginBean().user_id,
						String.valueOf(SharedPrefUtil.getLng()),
						String.valueOf(SharedPrefUtil.getLat()), disString,
						adrString);
			} else {

				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			
			
			break;
		default:
			break;
		}
	}

	private void LoadData(String driver_id, String driver_x, String driver_y,
			String distance, final String addr) {
		RequestParams params = new RequestParams();
		params.put("driver_id", driver_id);
		params.put("distance", distance);
		params.put("addr", addr);
		// Without a position of its own (0.0, 0.0) the app sends none, and the backend keeps the one it has.
		if (!"0.0".equals(driver_x) || !"0.0".equals(driver_y)) {
			params.put("x_point", driver_x);
			params.put("y_point", driver_y);
		}
 		// The request runs asynchronously. Its callbacks decide whether the screen closes, so
 		// nothing after this call waits for the response.
 		YueDriverHelper.post("Driver/Api/driver_distance", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						Log.i(TAG, "司机接单范围设置" + result);
						// 返回值，正确插入后为1.
						WaitOrderBean waitOrderBean = JSON.parseObject(result,
								WaitOrderBean.class);
						String msg = waitOrderBean.getMsg();
 						// Only status "1" shows the server's message. Every other status skips the
 						// toast, yet still opens MainTabActivity and finishes this screen.
 						if (waitOrderBean.getStatus().equals("1")) {
							// 设置接单范围成功，进入主页	
							Toast.makeText(OrderRangeSetActivity.this, msg,
									Toast.LENGTH_LONG).show();
							Intent intent = new Intent(
									OrderRangeSetActivity.this,
									MainTabActivity.class);
							startActivity(intent);
							OrderRangeSetActivity.this.finish();
 						} else {
 							Intent intent = new Intent(
									OrderRangeSetActivity.this,
									MainTabActivity.class);
							startActivity(intent);
							OrderRangeSetActivity.this.finish();
						}

						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String errorMsg) {
						// On a network or HTTP failure the screen stays open so the driver can
						// confirm again, and only a generic failure toast is shown.
						if (pd != null) {
							pd.dismiss();
						}
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
 	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check runs on every resume, so the label updates after the driver turns GPS on in
		// system settings and comes back.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 判断GPS模块是否开启
		if (locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			tvGps.setText("GPS连接正常");
		} else {
			tvGps.setText("GPS连接异常");
		}
 	}
}
