/*
 * Runs the driver's fare meter for one order, from the order id and "charging" state passed in the
 * intent. A wait-time clock is counted on a background thread and shown through mHandler, and it
 * is saved to preferences as "HH:MM:SS" on every pause, stop, upload and destroy. The first press
 * of the start button posts order_begin. Later location fixes post driver_upload_location, and
 * each reply refreshes the fare fields. The end button posts order_end, which opens a settlement
 * dialog. Submitting that dialog posts order_check, then rebate, then opens the order detail
 * screen. A separate ad pager is filled from a background request and auto-rotated by a
 * java.util.Timer.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.activity.custom.OneKeyOrderActivity;
import com.brinedor.bean.ChargeBean;
import com.brinedor.bean.IncomeBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

/**
 * Serves as the click listener for the meter and dialog buttons, the location listener and the
 * checked-change listener for the payment radio buttons, so all three kinds of callback land in
 * this one instance and share its fields.
 */
public class ChargeActivity extends Activity implements View.OnClickListener,
		BDLocationListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "ChargeActivity";

	private String order_id;
	/**
	 * total_money, money and coupon_price are set only from a status "1" reply to order_begin or
	 * driver_upload_location, and orderEnd and LoadAccount send them back as they are. If no such
	 * reply has arrived yet, they are still null.
	 */
	private String total_money;
	private String money;
	private Dialog dialogV;
	private Button btnSubmit;// 提交
	private Button btnCancel;

	private RadioButton btnStart; // 开始计费 暂停 计费
	private RadioButton btnRuning;
	private RadioButton btnOver;
	private YueDriverApplication application;

	private TextView tvSMoney; // 公里所需费用

	private TextView tvSingle;// 单价

	private TextView tvMile;

	private LinearLayout timerLinear;

	private TextView mTxvwHour = null;
	private TextView mTxvwMin = null;
	private TextView mTxvwSec = null;
	private Timer mTimerDriver = null;

	private boolean pause = true;
	private Calendar mCalendar;
	private LocationClient locationClient = null;

	private LocInfo locInfo;

	private TextView tvStart, tvPause, tvOver;

	/**
	 * Controls the counting thread in startTimer: a thread keeps ticking only while this is true,
	 * and setting it false ends the loop, which then calls pause on mTimerDriver.
	 */
	private boolean mTickRun = true;

	java.util.Timer mTimer;
	private double lat, lng;
	String driverWaitTime;
	private String coupon_price;
	private TextView tvMemberType;
	private TextView tvMemberMoney;
	private TextView tvShopMoney;
	/**
	 * Scan span in milliseconds for the location client, so fixes, and with them location uploads,
	 * come at most about every 8 seconds.
	 */
	private static final int UPDATE_TIME = 8000;

	private LinearLayout llOthersPayType;// 其他支付方式的装载布局
	private TextView tvFee;// 本次代驾费用
	private TextView tvCoupon;// 使用体验券
	private TextView tvAccount;// 储值账户扣款
	private TextView tvBalance;// 当前余额
	private TextView tvRealPay;// 共需支付
	private ImageView ivAlipayCode;
	private RadioButton rbchu;
	private RadioButton rbxian;
	private RadioButton rbpay;
	private RadioButton rbyue;
	// 支付方式周信息
	private ChargeBean.Data.cash cash;
	/**
	 * Together with cash and alipay this holds the settlement figures returned by order_end; the
	 * dialog shows the account figures first and switches to the cash figures when rbxian is
	 * checked.
	 */
	private ChargeBean.Data.account account;
	private ChargeBean.Data.alipay alipay;
	/**
	 * Image path of the payment code, joined to YueDriverHelper.IMAGE_URL when rbpay is checked;
	 * while it is blank, that choice shows nothing.
	 */
	private String qrcode;
	private ViewPager rotationView;
	/**
	 * Sent as pay_type to order_check. It starts as "1", rbxian sets "1", rbpay sets "3", and
	 * rbyue leaves it unchanged.
	 */
	private String pay_type = "1";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		order_id = getIntent().getStringExtra("order_id");
		// charge must be non-null before fillDate runs, because fillDate calls equals on it
		// directly.
		charge = getIntent().getStringExtra("charging");
		locInfo = SharedPrefUtil.getLocInfo(); // 地址信息
		initMap();
		fillView();
		// fillDate fills oldHour, oldMin and oldSeconds from the saved wait time, so it has to run
		// before the Timer below is built from those three values.
		fillDate();
		// 初始化计时
		mTimerDriver = new Timer(oldHour, oldMin, oldSeconds);
		// Counts only if fillDate left mTickRun true; otherwise the thread stops at once and the
		// clock stays at the restored value.
		startTimer();
		application = YueDriverApplication.getInstance();
		application.addActivity(this);

	}

	private void initMap() {

		// The client is only configured here; it starts later in onResume, startLocationListener
		// or the first start press.
		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setPriority(1);
		option.setProdName("Joymoto");
		option.setScanSpan(UPDATE_TIME); // 定时更新时间
		locationClient.setLocOption(option);

		openGPSSettings();
	}

	private void fillView() {
		btnStart = (RadioButton) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(this);
		btnRuning = (RadioButton) findViewById(R.id.btnRuning);
		btnRuning.setOnClickListener(this);
		btnOver = (RadioButton) findViewById(R.id.btnOver);
		btnOver.setOnClickListener(this);

		tvSMoney = (TextView) findViewById(R.id.tvSMoney); // 公里所需费用
		tvSingle = (TextView) findViewById(R.id.tvSingle); // 单价
		tvMile = (TextView) findViewById(R.id.tvMile);
		tvMemberType = (TextView) findViewById(R.id.tvMemberType);// VIP用户类型
		tvMemberMoney = (TextView) findViewById(R.id.tvMemberMoney);
		timerLinear = (LinearLayout) findViewById(R.id.timerLinear);
		timerLinear.setOnClickListener(this);
		mTxvwHour = (TextView) findViewById(R.id.textViewHour);
		mTxvwMin = (TextView) findViewById(R.id.textViewMinute);
		mTxvwSec = (TextView) findViewById(R.id.textViewSecond);
		tvShopMoney = (TextView) findViewById(R.id.tvShopMoney);

		tvStart = (TextView) findViewById(R.id.tvStart);
		tvPause = (TextView) findViewById(R.id.tvPause);
		tvOver = (TextView) findViewById(R.id.tvOver);

		rotationView = (ViewPager) findViewById(R.id.order_ad_viewpager);
		// Starting point for the ad pager's change time; the rotation handler and page listeners
		// overwrite it on every page change.
		lastchangetime = System.currentTimeMillis();

		// The ad request is started off the main thread; its result reaches the pager only through
		// adHandler messages 3 and 4.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				getData();
				return null;
			}
		}.execute();
	}

	private String charge;

	private void fillDate() {
		// Restores the wait time saved by onPause, onStop or onDestroy; a blank value (as after a
		// finished order) falls back to "00:00:00".
		driverWaitTime = SharedPrefUtil.getDriverTime();
		if (charge.equals("1")) {
			mTickRun = true;
			if (StringUtil.isBlank(driverWaitTime)) {
				driverWaitTime = "00:00:00";
			}
			setWaitTime(driverWaitTime);
		} else if (charge.equals("2")) {
			if (StringUtil.isBlank(driverWaitTime)) {
				driverWaitTime = "00:00:00";
			}
			setWaitTime(driverWaitTime);
			if (SharedPrefUtil.getIsFirst()) {
				mTickRun = true;
			} else {
				mTickRun = false;
				startLocationListener();
			}
		}
	}

	// 将String转换成时分秒
	private void setWaitTime(String driverWaitTime) {
		// Expects exactly three colon-separated integers; for example "3:5:12" gives oldHour 3,
		// oldMin 5, oldSeconds 12 and shows "03", "05", "12".
		String[] str = driverWaitTime.split(":");
		oldHour = Integer.valueOf(str[0]);
		oldMin = Integer.valueOf(str[1]);
		oldSeconds = Integer.valueOf(str[2]);
		if (oldHour >= 0 && oldHour < 10) {
			mTxvwHour.setText("0" + oldHour);
		} else {
			mTxvwHour.setText(String.valueOf(oldHour));
		}
		if (oldMin >= 0 && oldMin < 10) {
			mTxvwMin.setText("0" + oldMin);
		} else {
			mTxvwMin.setText(String.valueOf(oldMin));
		}
		if (oldSeconds >= 0 && oldSeconds < 10) {
			mTxvwSec.setText("0" + oldSeconds);
		} else {
			mTxvwSec.setText(String.valueOf(oldSeconds));
		}
	}

	private void startLocationListener() {
		tvStart.setVisibility(View.VISIBLE);
		tvPause.setVisibility(View.INVISIBLE);
		tvOver.setVisibility(View.INVISIBLE);

		// Puts the buttons into the same running state that a successful order_begin sets, so a
		// resumed order looks as if start had just been pressed.
		btnStart.setChecked(true);
		btnRuning.setClickable(true);

		openGPSSettings();

		// The isStarted check stops onResume and this method from starting the client twice.
		if (!locationClient.isStarted()) {
			locationClient.registerLocationListener(this);
			locationClient.start();
			locationClient.requestLocation();
		}
	}

	private void getData() {
		RequestParams params = new RequestParams();
		String url = "http://www.ridehail.example/Api.php/Ad/Api/ads_list";
		AsyncHttpClient mClient = new AsyncHttpClient();
		params.put("type", "1");
		// The city and coordinates come from preferences, not from this screen's live fixes.
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		mClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// A parsed reply that is ok but has an empty list sends no message, so the pager
				// stays without an adapter; a non-ok reply or a failure sends 3, which shows one
				// placeholder page.
				OneKeyOrderActivity.OrderAD data = JSON.parseObject(response, OneKeyOrderActivity.OrderAD.class);
				if (data.ok()) {
					if (data.getData() != null && data.getData().size() > 0) {
						imgStr = data.getData();
						adHandler.sendMessage(adHandler.obtainMessage(4));
					}
				} else {
					adHandler.sendMessage(adHandler.obtainMessage(3));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				adHandler.sendMessage(adHandler.obtainMessage(3));
			}
		});
	}

	private List<OneKeyOrderActivity.OrderAD.Data> imgStr;

	@Override
	protected void onResume() {
		Log.i(TAG, "onresume");
		super.onResume();

		// Restarts location updates that onStop turned off, so fixes resume each time the screen
		// returns to the foreground.
		if (!locationClient.isStarted()) {
			locationClient.registerLocationListener(this);
			locationClient.start();
			locationClient.requestLocation();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The three clock fields are joined back into "HH:MM:SS" so fillDate can restore the clock
		// on the next launch.
		String time = mTxvwHour.getText().toString().trim() + ":"
				+ mTxvwMin.getText().toString().trim() + ":"
				+ mTxvwSec.getText().toString().trim();
		SharedPrefUtil.setDriverTime(time);

		if (locationClient != null) {
			locationClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		String time = mTxvwHour.getText().toString().trim() + ":"
				+ mTxvwMin.getText().toString().trim() + ":"
				+ mTxvwSec.getText().toString().trim();
		// When the activity is finishing, an empty string is stored so the next order starts at
		// "00:00:00"; otherwise the current clock is kept. mTickRun is cleared so any counting
		// thread ends its loop.
		SharedPrefUtil.setDriverTime(isFinishing() ? "" : time);
		mTickRun = false;
		if (timer != null) {
			timer.cancel();
		}

		if (locationClient != null) {
			locationClient.stop();
		}
	}

	/**
	 * Offers two navigation choices. Both use the last saved position in locInfo as the origin and
	 * the intent's "destination" extra as the target.
	 */
	public void onMyselfClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择本机地图");
		final String maps[] = { "百度地图导航", "高德地图导航" };
		@SuppressWarnings("unused")
		String end = getIntent().getStringExtra("departure");
		final String route = getIntent().getStringExtra("destination");
		builder.setItems(maps, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 当前位置
				double loc1lat = Double.valueOf(locInfo.lat);
				// locInfo.lat and locInfo.lon are stored as strings and parsed here, so a
				// non-numeric value would throw inside the dialog callback.
				double loc1lon = Double.valueOf(locInfo.lon);
				// 判断选择哪一个地图客户端，如果没安装就不执行
				if (maps[which] == "百度地图导航") {
					try {
						// 如果安装百度地图客户端，执行
						if (isInstallByread("com.baidu.BaiduMap")) {
							Intent intent = null;
							// With a destination, the first choice opens driving directions from
							// the saved position. Without one, it opens a marker at the saved
							// position and tells the driver the customer set no destination.
							if (route != null) {// 路线不为空
								intent = Intent
										.getIntent("intent://map/direction?"
												+ "origin=latlng:" + loc1lat
												+ "," + loc1lon + "|name:起点&"
												+ "destination=" + route
												+ "&" + "mode=driving&"
												+ "coord_type=bd09ll&"
												+ "src=thirdapp.navi.joydrive.Joymoto"
												+ "#Intent;"
												+ "scheme=bdapp;package=com.baidu.BaiduMap;end");
							} else {
								intent = Intent
										.getIntent("intent://map/marker?"
												+ "location="
												+ loc1lat
												+ ","
												+ loc1lon
												+ "&title=我的位置&content=出发点&"
												+ "src=thirdapp.marker.joydrive.Joymoto"
												+ "#Intent;"
												+ "scheme=bdapp;package=com.baidu.BaiduMap;end");
								Toast.makeText(getApplicationContext(),
										"客户未设置目的地", Toast.LENGTH_SHORT).show();

							}

							startActivity(intent);
							Log.e("GasStation", "百度地图客户端已经安装");
						} else {
							Toast.makeText(getApplicationContext(),
									"未安装百度地图客户端", Toast.LENGTH_SHORT).show();
							Log.e("GasStation", "没有安装百度地图客户端");
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}

				} else {
					// The second choice navigates by keyword to the destination string alone and
					// does not use the current coordinates.
					Intent intent = new Intent(
							"android.intent.action.VIEW",
							Uri.parse("androidamap://keywordNavi?"
									+ "sourceApplication=Joymoto&"
									+ "keyword=" + route + "&" + "style=0"));
					intent.setPackage("com.autonavi.minimap");
					if (isInstallByread("com.autonavi.minimap")) {
						startActivity(intent); // 启动调用高德地图
						Log.e("GasStation", "高德地图客户端已经安装");
					} else {
						Toast.makeText(getApplicationContext(), "未安装高德地图客户端",
								Toast.LENGTH_SHORT).show();
						Log.e("GasStation", "没有安装高德地图客户端");
					}
				}
			}
		});
		builder.show();
	}

	private boolean isInstallByread(String packageName) {
		// Treats an app as installed when its data directory exists under /data/data.
		return new File("/data/data/" + packageName).exists();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			// btnSubmit belongs to the settlement dialog made in showEngineDialog, so dialogV is
			// already set whenever this case runs.
			if (NetUtil.checkNet(ChargeActivity.this)) {
				// 提交
				String dWait = mTxvwHour.getText().toString().trim() + ":"
						+ mTxvwMin.getText().toString().trim() + ":"
						+ mTxvwSec.getText().toString().trim();
				// Converts the shown clock to whole minutes with FormatDate, so seconds are
				// dropped; for example "01:25:40" is sent as 85.
				String driverwait = String.valueOf(FormatDate(dWait));
				String mile = tvMile.getText().toString(); // 里程数

				String money = tvSMoney.getText().toString(); // 费用
				// One ProgressDialog is created lazily and shared by every request. Its message is
				// set only on creation, so the first caller's text remains for later uses.
				if (null == pd) {
					pd = new ProgressDialog(this);
					pd.setMessage("正在加载...");
				}
				pd.show();
				LoadAccount(order_id, mile, money, driverwait, coupon_price);
				dialogV.dismiss();
			} else {
				Toast.makeText(ChargeActivity.this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnStart:
			if (NetUtil.checkNet(ChargeActivity.this)) { // 判断是否能上网
				// Pressing start stops the wait clock: the new thread sees mTickRun false, exits
				// its loop at once and pauses the Timer.
				mTickRun = false;
				startTimer();
				// getIsFirst is true until the first start press of an order, so order_begin is
				// posted only once. LoadAccount sets it back to true after a successful check.
				if (SharedPrefUtil.getIsFirst()) {
					SharedPrefUtil.setIsFirst(false);
					/*** 开启一键代驾模式开启服务，开启计费模式，停止服务 ***/
					stopService(new Intent(this, LocationService.class));

					locationClient.registerLocationListener(this);
					locationClient.start();
					locationClient.requestLocation();

					String phonetime = String.valueOf(System.currentTimeMillis());

					if (null == pd) {
						pd = new ProgressDialog(this);
						pd.setMessage(getString(R.string.loading));
					}
					pd.show();
					// The start position sent to order_begin is the one saved in locInfo, not a
					// fix from this screen's client.
					LoadCharge(SharedPrefUtil.getLoginBean().user_id,
							order_id, locInfo.lon, locInfo.lat, phonetime); // 信息反馈给后台
				} else {
					// On later presses no request is sent; only the button and label state returns
					// to running.
					tvStart.setVisibility(View.VISIBLE);
					tvPause.setVisibility(View.INVISIBLE);
					tvOver.setVisibility(View.INVISIBLE);

					btnStart.setClickable(false);
					btnRuning.setClickable(true);
				}
			} else {
				Toast.makeText(ChargeActivity.this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnRuning:
			tvStart.setVisibility(View.INVISIBLE);
			tvPause.setVisibility(View.VISIBLE);
			tvOver.setVisibility(View.INVISIBLE);

			btnStart.setClickable(true);
			btnRuning.setClickable(false);

			// The pause button restarts the wait clock on a new thread, continuing from the
			// Timer's current value.
			mTickRun = true;
			startTimer(); // 开始计时
			break;
		case R.id.btnOver:
			if (NetUtil.checkNet(ChargeActivity.this)) {
				// Ending is refused while getIsFirst is still true, because order_begin has not
				// run for this order.
				if (SharedPrefUtil.getIsFirst()) {
					Tools.toast(getApplicationContext(), "还没有开始执行订单");
					return;
				}
				btnStart.setClickable(true);
				btnRuning.setClickable(true);

				tvStart.setVisibility(View.INVISIBLE);
				tvPause.setVisibility(View.INVISIBLE);
				tvOver.setVisibility(View.VISIBLE);
				// 结束行车
				mTickRun = false;
				startTimer(); // 停止计时

				if (null == pd) {
					pd = new ProgressDialog(ChargeActivity.this);
					pd.setMessage("正在获取数据...");
				}
				pd.show();
				// Sends back the fare fields from the last order_begin or upload reply; the
				// server's order_end reply drives the settlement dialog.
				orderEnd(total_money, money, coupon_price);
			} else {
				Toast.makeText(ChargeActivity.this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_pay_cancel:
			// Clearing isPay lets location uploads run again after the settlement dialog is
			// cancelled.
			isPay = false;
			dialogV.dismiss();
			break;

		default:
			break;
		}
	}

	private int oldHour = 0;
	private int oldMin = 0;
	private int oldSeconds = 0;

	// 计时
	private void startTimer() {
		// Each call starts a new thread. About every 30 ms it advances mTimerDriver and posts
		// hour/minute and second values to mHandler, so the views are only touched on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mTickRun) {
					mTimerDriver.elapseTime();
					Message msg1 = Message.obtain(mHandler, MSG_UPDATE_TIME_HM,
							mTimerDriver.getHour(), mTimerDriver.getMinute());
					Message msg2 = Message.obtain(mHandler, MSG_UPDATE_TIME_S,
							mTimerDriver.getSecond(),
							mTimerDriver.getDecSecond());
					msg1.sendToTarget();
					msg2.sendToTarget();
					SystemClock.sleep(30);
				}
				// Runs once the loop ends, so every stop through mTickRun leaves the Timer paused
				// at its last value.
				mTimerDriver.pause();
			}
		}).start();
	}

	private static final int MSG_UPDATE_TIME_HM = 1;
	private static final int MSG_UPDATE_TIME_S = 2;

	/**
	 * Formats each field to two digits (7 becomes "07") on the main thread. The second message's
	 * arg2 carries getDecSecond but is not shown.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TIME_HM:
				mTxvwHour
						.setText(String.format("%02d", msg.arg1));
				mTxvwMin
						.setText(String.format("%02d", msg.arg2));
				break;
			case MSG_UPDATE_TIME_S:
				mTxvwSec
						.setText(String.format("%02d", msg.arg1));
				break;
			default:
				break;
			}
		}
	};

	long startTime = 0;
	Handler stepTimeHandler;

	public void startTime() {
		mTicker = new Runnable() {
			@Override
			public void run() {
				if (!pause) { // 如果计时未暂停
					mCalendar.setTimeInMillis(System.currentTimeMillis()
							- startTime);
					long now = SystemClock.uptimeMillis();
					long next = now + (1000 - now % 1000);
					stepTimeHandler.postAtTime(mTicker, next);
				}
			}
		};
		mTicker.run();
	}

	private Runnable mTicker;
	long pauseTime = 0;

	/**
	 * 开始计费
	 */
	private void LoadCharge(String driver_id, String orderid, String loc_x,
			String loc_y, String phone_time) {
		// Posts order_begin with the driver id, the order, the start coordinates and the phone's
		// current time in milliseconds.
		RequestParams params = new RequestParams();
		params.put("driver_id", driver_id);
		params.put("order_id", orderid);
		params.put("x_point", loc_x);
		params.put("y_point", loc_y);
		params.put("phone_time", phone_time);
		Log.i(TAG, "开始计费：" + loc_x + "&&&" + loc_y);
		YueDriverHelper.post("Driver_order/Api/order_begin", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {
						if (null != pd) {
							pd.dismiss();
						}
						Log.i(TAG, "开始计费：" + result);
						// The running state is shown even when the server's status is not "1"; in
						// that case only the message is toasted and the fare views stay unchanged.
						tvStart.setVisibility(View.VISIBLE);
						tvPause.setVisibility(View.INVISIBLE);
						tvOver.setVisibility(View.INVISIBLE);
						btnStart.setClickable(false);
						btnRuning.setClickable(true);

						IncomeBean startBean = JSON.parseObject(result,
								IncomeBean.class);
						String msg = startBean.getMsg();
						if (startBean.getStatus().equals("1")) { // 能执行开始计费
							Toast.makeText(ChargeActivity.this, msg,
									Toast.LENGTH_LONG).show();
							// 跳出VIP类型、余额、公里所需费用、当前公里数、单价
							total_money = startBean.data.total_price;
							money = startBean.data.money;
							coupon_price = startBean.data.coupon_price;

							// A type of "1" is shown as a normal user and any other value as a VIP
							// user.
							if (startBean.data.type.equals("1")) {
								tvMemberType.setText("普通用户");
							} else {
								tvMemberType.setText("VIP用户");
							}
							tvMemberMoney.setText(startBean.data.money + "元");
							tvShopMoney.setText(startBean.data.coupon_price
									+ "元");
							tvMile.setText("" + startBean.data.distance);
							tvSingle.setText("单价：" + startBean.data.price + "/"
									+ startBean.data.km + "公里");
							do {
								tvSMoney.setText("" + startBean.data.total_price);
							} while (tvSMoney.getText().toString() == "0");
						} else {
							Toast.makeText(ChargeActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
						super.onSuccess(result);
					}

					public void onFailure(Throwable throwable, String errorMsg) {
						if (null != pd) {
							pd.dismiss();
						}
						Toast.makeText(ChargeActivity.this, errorMsg,
								Toast.LENGTH_LONG).show();
						Log.d(TAG, "onFailure()" + errorMsg);
					}
				});
	}

	private void orderEnd(String total_price, String money, String coupon_price) {
		// Posts order_end with the fare values passed in. On an ok reply it keeps the three
		// settlement variants and the code image path, then opens the dialog.
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("total_price", total_price);
		params.put("money", money);
		params.put("coupon_price", coupon_price);
		YueDriverHelper.post("Driver_order/Api/order_end", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {
						if (null != pd) {
							pd.dismiss();
						}
						ChargeBean r = JSON.parseObject(result, ChargeBean.class);
						if (r.ok()) {
							cash = r.data.cash;
							account = r.data.account;
							alipay = r.data.alipay;
							qrcode = alipay.qrcode;
							// Setting isPay stops LoadUploadLngTask from posting while the
							// settlement dialog is open.
							isPay = true;
							showEngineDialog();
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
						super.onSuccess(result);
					}

					public void onFailure(Throwable throwable, String errorMsg) {
						if (null != pd) {
							pd.dismiss();
						}
						Toast.makeText(ChargeActivity.this, errorMsg,
								Toast.LENGTH_LONG).show();
						Log.d(TAG, "onFailure()" + errorMsg);
					}
				});

	}

	public Integer FormatDate(String date) {
		// Adds the hours times 60 to the minutes and ignores the third part. For example
		// "02:07:30" gives 127, and parts that are empty or zero add nothing.
		Integer temp = 0;
		String str[] = date.split(":");
		if (str[0] != null && !"".equals(str[0])) {
			if (Integer.valueOf(str[0]) != 0) {
				temp = temp + Integer.valueOf(str[0]) * 60;
			}
		}
		if (str[1] != null && !"".equals(str[1])) {
			if (Integer.valueOf(str[1]) != 0) {
				temp = temp + Integer.valueOf(str[1]);
			}
		}
		return temp;
	}

	/**
	 * 计算账户金额
	 * 
	 * @param order_id
	 *            订单id
	 * @param mileage
	 *            公里数
	 * @param total_price
	 *            金额
	 * @param wait_time
	 *            行车时间，分钟
	 */
	private void LoadAccount(String order_id, String mileage,
			String total_price, String wait_time, String coupon_price) {
		// Posts order_check with the shown distance, the shown fare text, the wait minutes,
		// coupon_price and the chosen pay_type.
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("mileage", mileage);
		params.put("total_price", total_price);
		params.put("wait_time", wait_time);
		params.put("coupon_price", coupon_price);
		params.put("pay_type", pay_type);

		System.out.println("公里" + mileage + "&&&&" + total_price);
		YueDriverHelper.post("Driver_order/Api/order_check", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {
						if (null != pd) {
							pd.dismiss();
						}
						ChargeBean bean = JSON.parseObject(result,
								ChargeBean.class);
						if (bean.ok()) {
							// After a successful check, the next order starts fresh: getIsFirst
							// becomes true and the saved clock is cleared, so fillDate restores
							// "00:00:00".
							SharedPrefUtil.setIsFirst(true);
							SharedPrefUtil.setDriverTime("");
							showPaySuccess();
							rebate(order_id);
						} else {
							Toast.makeText(ChargeActivity.this, bean.msg,
									Toast.LENGTH_LONG).show();
						}
						super.onSuccess(result);
					}

					public void onFailure(Throwable throwable, String errorMsg) {
						if (null != pd) {
							pd.dismiss();
						}
						Log.d(TAG, "onFailure()" + errorMsg);
					}
				});
	}

	/**
	 * 计算返利 传递订单id给后台
	 * 
	 * @param order_id
	 *            订单id
	 */
	private void rebate(String order_id) {
		// Posts the order id to rebate. The reply is only logged, and a failure does not affect
		// the screen flow.
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_order/Api/rebate", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {
						ChargeBean bean = JSON.parseObject(result,
								ChargeBean.class);
						if (bean.ok()) {
							Log.i(TAG, "推送返利的接口" + bean.msg);
						}
						super.onSuccess(result);
					}

					public void onFailure(Throwable throwable, String errorMsg) {
						Log.d(TAG, "onFailure()" + errorMsg);
					}
				});
	}

	private void showPaySuccess() {
		// Both buttons of the success dialog lead to the same place, startPage.
		Dialog alipayCode = DialogUtil.paySuccess(this);
		Button btnSubmit = (Button) alipayCode.findViewById(R.id.btnSubmit);
		Button btnCancel = (Button) alipayCode.findViewById(R.id.btnCancel);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPage();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPage();
			}
		});
	}

	/**
	 * 跳转到订单详情界面
	 */
	private void startPage() {
		// Restarts LocationService, which the first start press stopped, then replaces this screen
		// with the order detail screen.
		startService(new Intent(getApplicationContext(), LocationService.class));
		Intent intent = new Intent(ChargeActivity.this,
				OrderDetailActivity.class);
		intent.putExtra("order_detail", order_id);
		startActivity(intent);
		finish();
	}

	/**
	 * 行车费用结算
	 */
	private void showEngineDialog() {
		// Builds the settlement dialog and fills it from the account figures; checking a radio
		// button later rewrites the same views through handler.
		dialogV = DialogUtil.orderChaeck(ChargeActivity.this);

		llOthersPayType = (LinearLayout) dialogV
				.findViewById(R.id.llOthersPayType);
		tvFee = (TextView) dialogV.findViewById(R.id.tvFee);
		tvCoupon = (TextView) dialogV.findViewById(R.id.tvCoupon);
		tvAccount = (TextView) dialogV.findViewById(R.id.tvAccount);
		tvBalance = (TextView) dialogV.findViewById(R.id.tvBalance);
		tvRealPay = (TextView) dialogV.findViewById(R.id.tvRealPay);
		ivAlipayCode = (ImageView) dialogV.findViewById(R.id.ivAlipayCode);

		tvFee.setText(Html.fromHtml("本次代驾费<font color=#4BC2D6>"
				+ account.total_price + "</font>元"));
		tvCoupon.setText(Html.fromHtml("使用体验券<font color=#4BC2D6>"
				+ account.coupon_price + "</font>元"));
		tvAccount.setText(Html.fromHtml("账户扣款<font color=#4BC2D6>"
				+ account.account + "</font>元"));
		tvBalance.setText(Html.fromHtml("账户余额<font color=#4BC2D6>"
				+ account.money + "</font>元"));
		tvRealPay.setText(Html.fromHtml("还需支付<font color='#FF0000' size='30'>"
				+ account.pay_price + "</font>元"));

		// Both buttons use this activity as their listener, so the btn_pay_cancel and btnSubmit
		// cases in onClick handle them.
		btnCancel = (Button) dialogV.findViewById(R.id.btn_pay_cancel);
		btnCancel.setOnClickListener(this);
		btnSubmit = (Button) dialogV.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		rbxian = (RadioButton) dialogV.findViewById(R.id.rbxian);
		rbpay = (RadioButton) dialogV.findViewById(R.id.rbpay);
		rbyue = (RadioButton) dialogV.findViewById(R.id.rbyue);

		rbxian.setOnCheckedChangeListener(this);
		rbpay.setOnCheckedChangeListener(this);
		rbyue.setOnCheckedChangeListener(this);

	}

	/**
	 * 支付方式选择
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 首先判断是否是选中的状态
		if (isChecked) {
			// The isChecked guard skips the callback fired for the button being unchecked, so each
			// change of choice acts once.
			switch (buttonView.getId()) {
			case R.id.rbxian:
				if (isChecked) {
					pay_type = "1";
					handler.sendMessage(handler.obtainMessage(1));
				}
				break;

			case R.id.rbpay:
				if (isChecked) {
					pay_type = "3";
					handler.sendMessage(handler.obtainMessage(3));
				}
				break;
			case R.id.rbyue:
				// This choice only shows a toast and leaves pay_type at its previous value.
				Tools.toast(getApplicationContext(), "暂不支持,请选另外两种支付方式！");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 支付方式界面二维码图片
	 */
	private Handler handler = new Handler() {
		// Message 1 shows the cash figures and hides the code image. Message 3 hides the figure
		// rows and loads the code image, but only when qrcode is not blank.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				llOthersPayType.setVisibility(View.VISIBLE);
				ivAlipayCode.setVisibility(View.GONE);
				tvFee.setText(Html.fromHtml("本次代驾费用<font color=#4BC2D6>"
						+ cash.total_price + "</font>元"));
				tvCoupon.setText(Html.fromHtml("使用体验券<font color=#4BC2D6>"
						+ cash.coupon_price + "</font>元"));
				tvAccount.setText(Html.fromHtml("储值账户扣款<font color=#4BC2D6>"
						+ cash.account + "</font>元"));
				tvBalance.setText(Html.fromHtml("账户余额<font color=#4BC2D6>"
						+ cash.money + "</font>元"));
				tvRealPay
						.setText(Html.fromHtml("还需支付<font color='#FF0000' size='40px'>"
								+ cash.pay_price + "</font>元"));

				break;
			case 3:
				if (!StringUtil.isBlank(qrcode)) {
					llOthersPayType.setVisibility(View.GONE);
					ivAlipayCode.setVisibility(View.VISIBLE);
					ImageUtil.loadNetImg(
							YueDriverHelper.IMAGE_URL + qrcode, ivAlipayCode);
				}
			default:
				break;
			}
		}

	};
	/**
	 * True from a successful order_end until the dialog is cancelled; while true, location uploads
	 * are skipped.
	 */
	private boolean isPay = false;

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the clock on every pause too, so a restart after the process is killed still
		// resumes near the last shown time.
		String time = mTxvwHour.getText().toString().trim() + ":"
				+ mTxvwMin.getText().toString().trim() + ":"
				+ mTxvwSec.getText().toString().trim();
		SharedPrefUtil.setDriverTime(time);
	}

	LocationManager locationManager = null;
	boolean first = true;

	private void openGPSSettings() {
		// If GPS is off, it opens the system location settings; it returns without waiting for the
		// user's choice.
		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "GPS模块正常", Toast.LENGTH_SHORT).show();
			return;
		}

		Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, 0);

	}

	@Override
	public void onReceivePoi(BDLocation poi) {

	}

	/**
	 * 上传经纬度
	 * 
	 * @param loc_x
	 * @param loc_y
	 */
	private void LoadUploadLngTask(String loc_x, String loc_y, String phone_time) {
		// No upload runs while the settlement dialog is pending, so the fare shown there is not
		// replaced by a later meter reply.
		if (isPay) {
			return;
		}
		String dWait = mTxvwHour.getText().toString().trim() + ":"
				+ mTxvwMin.getText().toString().trim() + ":"
				+ mTxvwSec.getText().toString().trim();
		// Each upload also saves the current clock and sends it as whole minutes, the same
		// conversion used by the submit button.
		SharedPrefUtil.setDriverTime(dWait);
		String driverwait = String.valueOf(FormatDate(dWait));

		RequestParams params = new RequestParams();

		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id); // 司机id

		params.put("order_id", order_id); // 订单id

		params.put("city_id", SharedPrefUtil.getCityId()); // 城市id

		params.put("x_point", loc_x);

		params.put("y_point", loc_y);

		params.put("driver_time", driverwait);

		params.put("phone_time", phone_time);

		YueDriverHelper.post("Driver_order/Api/driver_upload_location", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {
						if (null != pd) {
							pd.dismiss();
						}
						System.out.println("司机计价器实时上传：" + result);
						// A reply that fails to parse, or that has a missing status or data, is
						// caught here and leaves the fare fields unchanged.
						try {
							IncomeBean incomeBean = JSON.parseObject(result,
									IncomeBean.class);

							String status = incomeBean.getStatus();
							// Only status "1" updates the fare fields that orderEnd later sends,
							// and the shown distance and fare that LoadAccount sends.
							if (status.equals("1")) {
								total_money = incomeBean.data.total_price;
								money = incomeBean.data.money;
								coupon_price = incomeBean.data.coupon_price;

								if (incomeBean.data.type.equals("1")) {
									tvMemberType.setText("普通用户");
								} else {
									tvMemberType.setText("VIP用户");
								}
								tvMile.setText("" + incomeBean.data.distance);
								tvSingle.setText("单价：" + incomeBean.data.price
										+ "/" + incomeBean.data.km + "公里");
								tvSMoney.setText("" + incomeBean.data.total_price); // 总费用
								tvMemberMoney.setText(incomeBean.data.money
										+ "元");
								tvShopMoney.setText(incomeBean.data.coupon_price
										+ "元");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onSuccess(result);
					}

					public void onFailure(Throwable throwable, String errorMsg) {

					}
				});
	}

	/**
	 * 百度定位
	 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		// Each fix updates lat and lng; an upload also needs a network connection and coordinates
		// that are not Double.MIN_VALUE.
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			String phonetime = String.valueOf(System.currentTimeMillis());

			// The first GPS or network fix is uploaded whatever its speed or accuracy, so the
			// server gets a point right away.
			if (first) {
				if (location.getLocType() == BDLocation.TypeGpsLocation) {

					if (NetUtil.checkNet(ChargeActivity.this)) { // 判断是否能上网

						if (lat == Double.MIN_VALUE
								|| lng == Double.MIN_VALUE) {
							Toast.makeText(ChargeActivity.this,
									R.string.NoSignalException, Toast.LENGTH_LONG)
									.show();
						} else {
							// 上传后台
							LoadUploadLngTask(String.valueOf(lng),
									String.valueOf(lat), phonetime);
						}
					}

				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {

					if (NetUtil.checkNet(ChargeActivity.this)) {

						if (lat == Double.MIN_VALUE
								|| lng == Double.MIN_VALUE) {
							Toast.makeText(ChargeActivity.this,
									R.string.NoSignalException, Toast.LENGTH_LONG)
									.show();
						} else {
							LoadUploadLngTask(String.valueOf(lng),
									String.valueOf(lat), phonetime);
						}
					}
				}
				// first is never set back to true, so every later fix in this activity goes
				// through the filtered branch.
				first = false;
			} else {
				// Later fixes are uploaded only while moving. GPS fixes need a radius of 100 or
				// less and network fixes 800 or less; other fix types are never uploaded.
				if (location.getSpeed() > 0) {
					try {
						if (location.getLocType() == BDLocation.TypeGpsLocation) {
							// 分别设置gps或基站允许的精度
							if (location.getRadius() <= 100) {

								if (NetUtil.checkNet(ChargeActivity.this)) {

									if (lat == Double.MIN_VALUE
											|| lng == Double.MIN_VALUE) {
										Toast.makeText(ChargeActivity.this,
												R.string.NoSignalException,
												Toast.LENGTH_LONG).show();
									} else {
										// 上传后台
										LoadUploadLngTask(String.valueOf(lng),
												String.valueOf(lat), phonetime);
									}
								}
							}
						} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
							if (location.getRadius() <= 800) {

								if (NetUtil.checkNet(ChargeActivity.this)) {

									if (lat == Double.MIN_VALUE
											|| lng == Double.MIN_VALUE) {
										Toast.makeText(ChargeActivity.this,
												R.string.NoSignalException,
												Toast.LENGTH_LONG).show();
									} else {
										LoadUploadLngTask(String.valueOf(lng),
												String.valueOf(lat), phonetime);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private ProgressDialog pd;
	private int index = 0;
	private ArrayList<View> pageViews;

	/**
	 * Message 3 shows one placeholder page. Message 4 builds one page per ad and starts
	 * auto-rotation. Message 5, posted from the timer thread, moves to the next page.
	 */
	private Handler adHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 3) {
				pageViews = new ArrayList<View>();
				View view = LayoutInflater.from(ChargeActivity.this).inflate(
						R.layout.page_item_layout, null);
				pageViews.add(view);
				rotationView.setAdapter(new RotationAdapter(pageViews));
				rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {
						lastchangetime = System.currentTimeMillis();
						index = position;
						// Keeps index inside the adapter's range: if a position equal to the page
						// count is reported, index is set to the last page.
						if (index == rotationView.getAdapter().getCount()) {
							index = rotationView.getAdapter().getCount() - 1;
						}
					}
				});
			} else if (msg.what == 4) {
				pageViews = new ArrayList<View>();
				for (int i = 0; i < imgStr.size(); i++) {
					View view = LayoutInflater.from(ChargeActivity.this).inflate(
							R.layout.page_item_layout, null);
					ImageView img = (ImageView) view
							.findViewById(R.id.rotation_page_item);
					// Pages whose image is blank, or whose load throws, are still added, so the
					// page count always matches imgStr.
					if (!StringUtil.isBlank(imgStr.get(i).image)) {
						try {
							ImageUtil.loadNetImg(imgStr.get(i).image, img);
						} catch (Exception e) {
						}
					}
					pageViews.add(view);
				}

				rotationView.setAdapter(new RotationAdapter(pageViews));
				rotationView
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							public void onPageScrollStateChanged(int arg0) {
							}

							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {
							}

							@Override
							public void onPageSelected(int position) {
								lastchangetime = System.currentTimeMillis();
								index = position;
								if (index == rotationView.getAdapter()
										.getCount()) {
									index = rotationView.getAdapter()
											.getCount() - 1;
								}
							}
						});
				// Any earlier timer and task are cancelled before new ones are made, so a repeated
				// message 4 does not rotate twice as fast. The catches cover the first run, when
				// both are still null.
				try {
					timer.cancel();
					timer = null;
				} catch (Exception e) {
				}
				try {
					timerTask.cancel();
					timerTask = null;
				} catch (Exception e) {
				}

				timer = new java.util.Timer();

				timerTask = new TimerTask() {
					@Override
					public void run() {
						adHandler.sendMessage(adHandler.obtainMessage(5));
					}
				};
				// Rotation runs only with two or more ads, every 4000 ms, starting at once.
				if (imgStr != null && imgStr.size() > 1) {
					timer.schedule(timerTask, 0, 4000);
				}
			} else if (msg.what == 5) {
				nowtime = System.currentTimeMillis();

				// Wraps the index to the first page after the last; for example, with 3 ads index
				// 2 becomes 0.
				if (index == imgStr.size() - 1) {
					index = 0;
				} else {
					index++;
				}
				rotationView.setCurrentItem(index);
				lastchangetime = System.currentTimeMillis();
			}
		};
	};

	private java.util.Timer timer;
	private TimerTask timerTask;
	private long nowtime;
	private long lastchangetime;

	/**
	 * Back presses are ignored, so this screen is left only through startPage after payment
	 * succeeds.
	 */
	@Override
	public void onBackPressed() {

	}
}
