/*
 * Shows one driver's profile and comments, and lets the user place an order with that driver and
 * wait for it to be accepted. onCreate reads the driver from the intent, loads the first page of
 * comments and fills the views. The order button checks login and network. For order type "1" it
 * first looks up coupons, then submitOrder posts the order. waitOrderDialog then runs a 60-second
 * countdown and a thread that polls the order status every 10 seconds. All UI steps go through the
 * handler's numbered messages, and the flags isCount, isOrdering and isStoped are shared by the
 * timer, the poller and the cancel dialogs.
 */
package com.brinedor.activity.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.adapter.CouponAdapter;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.CommentBean;
import com.brinedor.bean.CouponBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * onClick also handles btnOrderOk, btnCancel and iv_cancel, which findView does not bind. This
 * activity is passed as a listener to DialogUtil.addOrderDialog and DialogUtil.addOrderSure.
 */
public class DriverDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code for AddressActivity, matched again in onActivityResult.
	 */
	private final static int MAP = 0;

	// 返回按钮
	private Button btnLeft;

	private TextView tvTitle;

	private TextView tvName, tvDistance, tvDriverAge, tvDriverNum;

	private TextView tvAddrRange;

	private RatingBar ratingbar;

	private RadioButton check1, check2;

	private ImageView ivPicture;

	private Button btnOrderSubmit;

	private PullToRefreshListView mPListView;

	private ListView mListView;

	private CommentAdapter mAdapter;

	/**
	 * Client whose requests for the application context are cancelled before each pull refresh.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();

	/**
	 * Paging state for comments: reset on pull down, nextPage gives the page to ask for, inc
	 * counts loaded rows, and isFirstPage decides whether bindData clears old rows.
	 */
	PageRecorder mPageRecorder = new PageRecorder();

	private View bar;
	
	private TextView detail_be_price,detail_be_miles;
	
	/**
	 * Cached login state, reread on every onResume, so coming back from the login page updates it.
	 */
	private boolean checklogin=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_detail);
		Intent intent = getIntent();
		// The driver is a serialized DriverListActivity.DriverInfo.Data put in the intent as
		// "DriverInfo".
		driverInfo = (DriverListActivity.DriverInfo.Data) intent.getSerializableExtra("DriverInfo");
		// With no driver or a blank name, a toast is shown and onCreate returns before any view is
		// bound or listener set.
		if (driverInfo == null || StringUtil.isBlank(driverInfo.user_name)) {
			Tools.toast(DriverDetailActivity.this, "暂无司机详情");
			return;
		}
		// Loading dialog shown by handler message 1 and hidden by message 2.
		preDialog = ProDialog.getLoadingDialog(this);
		// Saved location that supplies the start address and coordinates for submitOrder and the
		// wait dialog.
		mLocInfo = SharedPrefUtil.getLocInfo();
		 // Shared request params used by getPrice and cutOrder, so keys put by one call stay in
		 // later calls.
		 params = new RequestParams();
		bar = this.findViewById(R.id.driver_detail_pro);
		// The progress bar is shown only when a request is made; both fetchData callbacks hide it
		// again.
		if (NetUtil.checkNet(DriverDetailActivity.this)) {
			bar.setVisibility(View.VISIBLE);
			// Page 1 is asked for directly here, without mPageRecorder.nextPage.
			fetchData(1);//获取评论数据
		}
		// findView must run before initDriverInfo and initListener, because both write to the
		// views it binds.
		findView();
		initDriverInfo();
		initListener();
		// Registers this page in the application's activity list.
		YueDriverApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checklogin = SharedPrefUtil.checkLogin();
	}

	private DriverListActivity.DriverInfo.Data driverInfo;

	public void findView() {
		// 返回键
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setBackgroundResource(R.drawable.ic_back);
		btnLeft.setOnClickListener(this);
		// 中间title
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("司机详情");

		tvName = (TextView) findViewById(R.id.tv_driverName);
		tvDistance = (TextView) findViewById(R.id.driver_list_item_tv_distance);
		tvDriverAge = (TextView) findViewById(R.id.driver_list_item_tv_driverAge);
		tvDriverNum = (TextView) findViewById(R.id.driver_list_item_tv_driverNum);

		ivPicture = (ImageView) findViewById(R.id.drive_list_item_iv_picture);
		ratingbar = (RatingBar) findViewById(R.id.driver_list_item_ratingbar);
		
		tv_car_number = (TextView) findViewById(R.id.tv_car_number);
		tv_car_style = (TextView) findViewById(R.id.tv_car_style);
		tv_car_info = (TextView) findViewById(R.id.tv_car_info);

		check1 = (RadioButton) findViewById(R.id.check1);
		check2 = (RadioButton) findViewById(R.id.check2);

		btnOrderSubmit = (Button) findViewById(R.id.btnOrderSubmit);
		btnOrderSubmit.setOnClickListener(this);

		mPListView = (PullToRefreshListView) findViewById(R.id.mPListView);
		// The adapter goes on the inner ListView that the pull-to-refresh wrapper holds.
		mListView = mPListView.getRefreshableView();
		mAdapter = new CommentAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
		
		// Each listener reacts only to becoming checked. When check() unchecks the other button,
		// that callback gets false and does nothing, so the two buttons never call each other in a
		// loop.
		check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					check(1);
				}
			}
		});
		check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg1){
					check(2);
				}
			}
		});
		tvAddrRange = (TextView) findViewById(R.id.tvAddrRange);
		tvAddrRange.setOnClickListener(this);
		
		detail_be_price = (TextView) findViewById(R.id.detail_be_price);
		detail_be_miles = (TextView) findViewById(R.id.detail_be_miles);
	}
	//1为酒后代驾，2为拼车代驾
	private void check(int index) {
		if(index == 1){
			check1.setChecked(true);
			check2.setChecked(false);
			if(driverInfo.order_type.equals("3")){
				btnOrderSubmit.setBackgroundResource(R.drawable.driver_sel_press);
				btnOrderSubmit.setClickable(false);
				Tools.toast(getApplicationContext(), "该司机只接受拼车代驾，您如需酒后代驾可以选择其他司机");
			}else{
				btnOrderSubmit.setBackgroundResource(R.drawable.driver_selector);
				btnOrderSubmit.setClickable(true);
				check1.setTextColor(getResources().getColor(R.color.text_blue));
				check2.setTextColor(getResources().getColor(android.R.color.darker_gray));
				order_type = "1";
				is_car = "0";
				// INVISIBLE hides the address label and estimates but keeps their space in the
				// layout.
				tvAddrRange.setVisibility(View.INVISIBLE);
				detail_be_price.setVisibility(View.INVISIBLE);
				detail_be_miles.setVisibility(View.INVISIBLE);
			}
		}else if(index == 2){
			check1.setChecked(false);
			check2.setChecked(true);
			if(driverInfo.order_type.equals("1")){
				btnOrderSubmit.setBackgroundResource(R.drawable.driver_sel_press);
				btnOrderSubmit.setClickable(false);
				Tools.toast(getApplicationContext(), "该司机只接受酒后代驾，您如需拼车可以选择其他司机");
			}else{
				btnOrderSubmit.setBackgroundResource(R.drawable.driver_selector);
				btnOrderSubmit.setClickable(true);
				check2.setTextColor(getResources().getColor(R.color.text_blue));
				check1.setTextColor(getResources().getColor(android.R.color.darker_gray));
				order_type = "4";
				is_car = "1";
				tvAddrRange.setVisibility(View.VISIBLE);
				// The estimates stay GONE until getPrice fills them in and shows them.
				detail_be_price.setVisibility(View.GONE);
				detail_be_miles.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Blank distance, years and count fall back to "0" before the unit text is added, so the
	 * labels never show a bare unit.
	 */
	private void initDriverInfo() {
		if (driverInfo != null) {
			tvName.setText(driverInfo.user_name);
			String distance ="";
			if(!StringUtil.isBlank(driverInfo.distance)){
				distance =driverInfo.distance;
			}else{
				distance ="0";
			}
			tvDistance.setText(new StringBuilder(String.valueOf(distance)).append("公里").toString());
			String year ="";
			if(!StringUtil.isBlank(driverInfo.driver_year)){
				year =driverInfo.driver_year;
			}else{
				year ="0";
			}
			tvDriverAge.setText(new StringBuilder(String.valueOf(year)).append("年").toString());
			String driver_count ="";
			if(!StringUtil.isBlank(driverInfo.driver_count)){
				driver_count =driverInfo.driver_count;
			}else{
				driver_count ="0";
			}
			tvDriverNum.setText(new StringBuilder(String.valueOf(driver_count)).append("次").toString());
			// Car fields are made visible only when non-blank; otherwise they keep the visibility
			// set in the layout.
			if(!StringUtil.isBlank(driverInfo.car_number)){
				tv_car_number.setText(driverInfo.car_number);
				tv_car_number.setVisibility(View.VISIBLE);
			}
			if(!StringUtil.isBlank(driverInfo.car_style)){
				tv_car_style.setText(driverInfo.car_style);
				tv_car_style.setVisibility(View.VISIBLE);
			}
			if(!StringUtil.isBlank(driverInfo.car_info)){
				tv_car_info.setText(driverInfo.car_info);
				tv_car_info.setVisibility(View.VISIBLE);
			}
			String star = driverInfo.star;
			if (StringUtil.isBlank(star)) {
				// A blank star value gives a rating of 0.
				float rank = Float.parseFloat("0");
				ratingbar.setRating(rank);
			} else {
				float rank = Float.parseFloat(star);
				ratingbar.setRating(rank);
			}
			// Makes the bar a read-only display.
			ratingbar.setFocusable(false);
			ratingbar.setIsIndicator(true);
			if(!StringUtil.isBlank(driverInfo.image)){
				ImageUtil.loadNetImg(driverInfo.image, ivPicture);	
			}
			// A driver with order_type "3" starts on the second option with order_type "4" and
			// is_car "1". Every other driver keeps the field defaults "1" and "0".
			if(driverInfo.order_type.equals("3")){
				check1.setChecked(false);
				check2.setChecked(true);
				order_type = "4";
				is_car = "1";
				tvAddrRange.setVisibility(View.VISIBLE);
				detail_be_price.setVisibility(View.VISIBLE);
				detail_be_miles.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 按下返回键时直接关闭页面
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back finishes the page on key down. Returning false reports the event as not handled,
		// and other keys go to the normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Coupon dialog from addOrderSure, dismissed when submitOrder gets an answer.
	 */
	private Dialog coupon_dialog;
	private Dialog noNetWork;
	private TextView tv_car_info;
	private TextView tv_car_style;
	private TextView tv_car_number;

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// rotationImg is a static view from DialogUtil. Any exception from it, for example when no
		// dialog has set it yet, is caught so the page still finishes.
		case R.id.btnLeft:
			try {
				DialogUtil.rotationImg.clearAnimation();
				finish();
			} catch (Exception e) {
				finish();
			}
			break;
		case R.id.btnOrderSubmit:
			// Two checks: the flag cached in onResume, then a live check. A false cached flag
			// opens login with LOGINTYP "0", and a live failure opens login without it.
			if(checklogin){
				if (SharedPrefUtil.checkLogin()) {
					if (NetUtil.checkNet(getApplicationContext())) {
						// Order type "1" goes through the coupon lookup first; other types are
						// submitted at once.
						handler.sendMessage(handler.obtainMessage(1));
						if(order_type.equals("1")){
							checkCoupon();	
						}else{
							submitOrder();
						}
					} else {
						noNetWork = DialogUtil.noNetWork(this, onclick_listener);
					}
				} else {
					Intent intent = new Intent(getApplicationContext(), CustomLoginActivity.class);
					startActivity(intent);
				}
			}else{
				Intent intent = new Intent(DriverDetailActivity.this, CustomLoginActivity.class);
		  	  	intent.putExtra(Constants.LOGINTYP, "0");
		  	  	startActivity(intent);
			}
			break;
		// Submits with whatever coupon_id is set at that moment, either a tapped coupon or the one
		// message 18 picked.
		case R.id.btnOrderOk:
			if (NetUtil.checkNet(getApplicationContext())) {
				handler.sendMessage(handler.obtainMessage(1));
				submitOrder();
			} else {
				noNetWork = DialogUtil.noNetWork(this, onclick_listener);
			}
			break;
		case R.id.tvAddrRange: {
			Intent intent = new Intent(this, AddressActivity.class);
			startActivityForResult(intent, MAP);
			break;
		}
		// Clears the coupon so the order is placed without one.
		case R.id.btnCancel:
			if (NetUtil.checkNet(getApplicationContext())) {
				handler.sendMessage(handler.obtainMessage(1));
				coupon_id = "";
				submitOrder();
			} else {
				noNetWork = DialogUtil.noNetWork(this, onclick_listener);
			}
			break;
		case R.id.iv_cancel:
			wait_dialog.dismiss();
			// isOrdering makes sure only one close, by button or back key, stops the timer and
			// opens the cancel-reason dialog.
			if (isOrdering) {
				isOrdering = false;
				isStoped = true;
				myCount.cancel();
				subeditDialog(order_id);
			}
			break;
		default:
			break;
		}
	}

	// 检查用户可用优惠券
	private void checkCoupon() {
		// On a successful lookup the loader is hidden and the coupon dialog opens. Otherwise the
		// order is submitted straight away, and submitOrder shows the loader again. A network
		// failure only hides the loader.
		RequestParams params = new RequestParams();
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		YueDriverHelper.post("Coupon/Api/user_coupon", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						CouponBean r = JSON.parseObject(response,
								CouponBean.class);
						if (r.ok()) {
							handler.sendMessage(handler.obtainMessage(2));
							addOrderSure(r.data);
						} else {
							submitOrder();
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(DriverDetailActivity.this.getApplicationContext());
					}
				});
	}

	// 下单
	private void submitOrder() {
		// price and mileage are sent as "" unless getPrice has set them, and coupon_id is "" when
		// no coupon is chosen.
		RequestParams params = new RequestParams();
		params.put("tel", SharedPrefUtil.getLoginBean().tel);
		params.put("driver_id", driverInfo.driver_id);
		params.put("departure", mLocInfo.addr);
		params.put("departur_x", mLocInfo.lon);
		params.put("departur_y", mLocInfo.lat);
		params.put("order_type", order_type);
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("etotal_price", price);
		params.put("emileage", mileage);
		params.put("coupon_id", coupon_id);
		params.put("is_car", is_car);
		params.put("city_id", SharedPrefUtil.getCityId());
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post("Driver_order/Api/add_order", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Bean.Common r=JSON.parseObject(response, Bean.Common.class);
						// On success r.data is taken as the order id and the wait dialog opens.
						// Either way, the coupon dialog is closed if it exists.
						if (r.ok()) {
							if (coupon_dialog != null) {
								coupon_dialog.dismiss();
							}
							waitOrderDialog(r.data);
						} else {
							if (coupon_dialog != null) {
								coupon_dialog.dismiss();
							}
							Tools.toastFailure(DriverDetailActivity.this.getApplicationContext());
						}
					}
	
					@Override
					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(DriverDetailActivity.this.getApplicationContext());
					}
				});
	}

	/**
	 * Keeps the status poller looping. It is cleared on acceptance, on countdown finish and in
	 * onDestroy.
	 */
	private boolean isCount = true;

	/**
	 * An ok status means a driver has accepted: polling and the timer stop, and message 9 is sent.
	 * Otherwise message 8 is sent only when the time field is non-blank and parses to 1 or less.
	 */
	private void getOrderStatus(final String order_id) {
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_Order/Api/get_order_status", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						CouponBean r = JSON.parseObject(response,
								CouponBean.class);
						if (r.ok()) {
							isCount = false;
							isOrdering = false;
							isStoped = true;
							myCount.cancel();
							handler.sendMessage(handler.obtainMessage(9));
						} else {
							if (!StringUtil.isBlank(time) && Integer.parseInt(time) <= 1) {
								handler.sendMessage(handler.obtainMessage(8));
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Tools.toastFailure(DriverDetailActivity.this
								.getApplicationContext());
					}
				});
	}

	// 显示优惠券界面需要的Adapter
	public CouponAdapter adapter;

	/**
	 * 处理选择地址界面返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results other than RESULT_OK, or with no intent, are ignored.
		if (Activity.RESULT_OK != resultCode || null == intent) {
			return;
		}
		Bundle bundle;
		switch (requestCode) {
		case MAP:
			bundle = intent.getExtras();

			String city = bundle.getString("city");
			String address = bundle.getString("addr");

			double locx = bundle.getDouble("loc_x");
			double locy = bundle.getDouble("loc_y");

			// The chosen address goes on tvAddrRange, and a blank one also brings a toast.
			tvAddrRange.setText(address);
			if(StringUtil.isBlank(tvAddrRange.getText().toString())){
				Tools.toast(getApplicationContext(), "地址不能为空");
			}
			break;
		}
	}

	/**
	 * Asks the server for the estimated price and distance from the saved location to a
	 * destination.
	 */
	private void getPrice(String city, String address, String locx, String locy) {
		String url = "Driver_order/Api/carpooling_price";
		params.put("departure", mLocInfo.addr);
		params.put("departur_x", String.valueOf(SharedPrefUtil.getLng()));
		params.put("departur_y", String.valueOf(SharedPrefUtil.getLat()));
		params.put("destination", address);
		params.put("destination_x", locx);
		params.put("destination_y", locy);
		params.put("start_city", city);
		params.put("end_city", city);
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("city_id", SharedPrefUtil.getCityId());
		// Cuts the 13-digit millisecond time to its first 10 digits, which gives whole seconds.
		String time = String.valueOf(System.currentTimeMillis()).substring(0,10);
		params.put("start_time", time);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (pd != null)
					pd.dismiss();
				com.brinedor.bean.Bean r = JSON.parseObject(response,
						com.brinedor.bean.Bean.class);
				// Only non-blank values replace price and mileage, so an earlier estimate is kept
				// when the server sends blanks. submitOrder later sends them as etotal_price and
				// emileage.
				if (r.ok()) {
					if (!StringUtil.isBlank(r.data.price)) {
						price = r.data.price;
					}
					if (!StringUtil.isBlank(r.data.mileage)) {
						mileage = r.data.mileage;
					}
					Log.i("TAG", price+"价格"+mileage+"距离");
					if (!StringUtil.isBlank(price)) {
						detail_be_price.setText("预估悦点:"+price+"点");
						detail_be_price.setVisibility(View.VISIBLE);
					}
					if (!StringUtil.isBlank(mileage)) {
						detail_be_miles.setText("预估距离:"+mileage+"公里");
						detail_be_miles.setVisibility(View.VISIBLE);
					}
				} else {
					Tools.toast(DriverDetailActivity.this.getApplicationContext(), r.msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(DriverDetailActivity.this);
			}
		});
	}

	private ProgressDialog pd;

	private LocInfo mLocInfo;

	/**
	 * Estimate values, empty until getPrice succeeds.
	 */
	private String price = "", mileage = "";

	RequestParams params;

	private Dialog preDialog;

	private Dialog wait_dialog;

	/**
	 * Listener for the no-network dialog; both of its buttons just close it.
	 */
	private View.OnClickListener onclick_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_cancel:
				noNetWork.dismiss();
				break;
			case R.id.btnRelink:
				noNetWork.dismiss();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Key listener given to the wait dialog built in waitOrderDialog.
	 */
	private DialogInterface.OnKeyListener onkey_listener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back on the wait dialog stops the countdown, as the close button does, and opens
				// the cancel-reason dialog. Returning false lets the dialog handle the key as well.
				if (isOrdering) {
					isOrdering = false;
					isStoped = true;
					myCount.cancel();
					subeditDialog(order_id);
				}
			}
			return false;
		}
	};

	/**
	 * True while the wait dialog is active. It is cleared when the user closes it or a driver
	 * accepts, and set again when the user backs out of the cancel-reason dialog.
	 */
	private boolean isOrdering = true;

	private void waitOrderDialog(String order_id) {
		// The order id is kept in a field for the close button (iv_cancel) and for handler message
		// 8.
		this.order_id = order_id;
		wait_dialog = DialogUtil.addOrderDialog(this, this, onkey_listener);
		// The static text views in DialogUtil are filled only after addOrderDialog has built the
		// dialog, so this order of calls matters.
		DialogUtil.tvAddOrderTime.setText(DateUtil
				.getTime("下单时间：yyyy-MM-dd HH:mm"));
		DialogUtil.tvAddOrderAddr.setText("起始地址：" + mLocInfo.addr);
		DialogUtil.tvAddOrderDes.setText("最终地址：");
		DialogUtil.tvOrderStatus.setText("等待司机接单......");
		// A 60-second countdown ticking once a second drives the time label and secondsLeft.
		myCount = new MyCount(60 * 1000, 1 * 1000);
		myCount.start();
		changeProgress();
		// Starts polling the order status in the background for as long as isCount stays true.
		orderStatus(order_id);
	}

	private Dialog cancelOrderDialog;

	private void subeditDialog(final String order_id) {
		try {
			// The wait dialog may not exist or may already be closed; any error is ignored.
			wait_dialog.dismiss();
		} catch (Exception e1) {
		}
		cancelOrderDialog = DialogUtil.cancelOrderInput(this);
		final EditText input = (EditText) cancelOrderDialog
				.findViewById(R.id.cancel_order_input);
		Button sure = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_sure);
		Button cancel = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_exit);

		// Returning true consumes every key, Back included, so this dialog closes only through its
		// two buttons.
		cancelOrderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return true;
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String reason = input.getText().toString().trim();
				if (!StringUtil.isBlank(reason)) {
					// onPreExecute shows the loader on the main thread, then cutOrder is started
					// from a background thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							handler.sendMessage(handler.obtainMessage(1));
						}

						@Override
						protected Void doInBackground(Void... arg0) {
							cutOrder(order_id, reason);
							return null;
						}
					}.execute();
					// The dialog is closed at once, but the field keeps pointing to it, so handler
					// messages 3 and 4 still act.
					cancelOrderDialog.dismiss();
				} else {
					Tools.toast(DriverDetailActivity.this, "请输入理由！");
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				cancelOrderDialog.dismiss();
				// When secondsLeft is 0 the countdown has already finished, so the wait dialog is closed
				// instead of shown again.
				if (secondsLeft > 0) {
					if (isStoped) {
						isStoped = false;
						// Restarts the countdown from the seconds left rather than a full minute;
						// e.g. secondsLeft 41 gives a 41000 ms timer. isStoped makes sure only one new
						// timer is started per stop.
						myCount = new MyCount(secondsLeft * 1000, 1 * 1000);
						myCount.start();
					}
					isOrdering = true;
					DialogUtil.rotationImg.startAnimation(operatingAnim);
					wait_dialog.show();
				} else {
					wait_dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Adds the order id and cancel reason to the shared params and posts them. A non-blank reply
	 * stops the timer, then sends message 3 on success or 4 on failure. A blank reply only hides
	 * the loader.
	 */
	private void cutOrder(String order_id, String cancel_remark) {
		String url = "Driver_order/Api/order_cancel";
		params.put("order_id", order_id);
		params.put("cancel_remark",
				StringUtil.isBlank(cancel_remark) ? "" : cancel_remark);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				handler.sendMessage(handler.obtainMessage(2));
				if (!StringUtil.isBlank(response)) {
					myCount.cancel();
					DrinkDriverActivity.CancelData data = JSON.parseObject(response,
							DrinkDriverActivity.CancelData.class);
					handler.sendMessage(handler.obtainMessage(data.ok() ? 3 : 4));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(DriverDetailActivity.this);
			}
		});
	}

	private Animation operatingAnim;

	/**
	 * Loads the spinner animation with a linear interpolator so it turns at a steady speed. Any
	 * old animation on the shared image is cleared first. The animation is kept so the cancel
	 * dialog can restart it.
	 */
	public void changeProgress() {
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		try {
			DialogUtil.rotationImg.clearAnimation();
		} catch (Exception e) {
		}
		DialogUtil.rotationImg.startAnimation(operatingAnim);
	}

	/**
	 * Polls at once, then every 10 seconds. Since isCount is checked only after each sleep, the
	 * thread can make one more request up to 10 seconds after the flag is cleared.
	 */
	public void orderStatus(final String order_id) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				while (isCount) {
					getOrderStatus(order_id);
					try {
						sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Current countdown; it is replaced by a shorter one when the wait is resumed.
	 */
	private MyCount myCount;

	/**
	 * Set when the countdown is cancelled for the cancel dialog, and cleared when a new one
	 * starts.
	 */
	private boolean isStoped = false;

	private String time = "", order_id = "";

	/**
	 * Whole seconds left on the countdown, written by onTick.
	 */
	private int secondsLeft;

	/**
	 * Countdown for the wait dialog. Finishing stops the poller, shows "0" and sends message 8.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			super.cancel();
			isCount = false;
			DialogUtil.tvTime.setText("0");
			handler.sendMessage(handler.obtainMessage(8));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			DialogUtil.tvTime.setText(millisUntilFinished / 1000 + "");
			// secondsLeft holds the whole seconds left, read back from the label; e.g. 41980 ms left shows
			// "41" and sets secondsLeft to 41. The cancel-reason dialog uses it to resume the wait.
			secondsLeft = Integer.parseInt(DialogUtil.tvTime.getText().toString());
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling the countdown keeps onFinish from firing after the page is gone. onFinish
		// would otherwise reset the order and start a call. Clearing isCount ends the poller.
		isCount = false;
		super.onDestroy();
		try {
			if (myCount != null) {
				myCount.cancel();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Created on the main thread with the activity, so messages sent from the HTTP callbacks, the
	 * AsyncTask and the timer update views there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Errors from showing or hiding the loader are swallowed, for example while the page
			// is finishing.
			if (msg.what == 1) {
				try {
					preDialog.show();
				} catch (Exception e) {
				}
			} else if (msg.what == 2) {
				try {
					preDialog.dismiss();
				} catch (Exception e) {
				}
			} else if (msg.what == 3) {
				// Message 3 shows the success toast and closes the page, but only after a cancel
				// dialog has been made.
				if (cancelOrderDialog != null) {
					cancelOrderDialog.dismiss();
					Tools.toast(DriverDetailActivity.this, "取消成功");
					finish();
				}
			} else if (msg.what == 4) {
				if (cancelOrderDialog != null) {
					Tools.toast(DriverDetailActivity.this, "取消失败");
				}
			} else if (msg.what == 8) {
				// Message 8 stops the spinner and resets the order on the server. Three seconds
				// later message 16 places a call to the number in R.string.call_phone and finishes
				// the page.
				DialogUtil.rotationImg.clearAnimation();
				DialogUtil.tvOrderStatus.setText("附近无司机接单，正在为你转播400客服电话！");
				// 重置订单，稍后拨打客服电话
				YueDriverHelper.orderResetting(order_id);
				handler.sendMessageDelayed(handler.obtainMessage(16), 3 * 1000);
			} else if (msg.what == 9) {
				// Message 9 shows the driver's name as accepted. Three seconds later message 17
				// opens MyOrderActivity and finishes this page.
				DialogUtil.rotationImg.clearAnimation();
				DialogUtil.tvOrderStatus.setText(driverInfo.user_name+ "师傅已接单，即将与您联系");
				handler.sendMessageDelayed(handler.obtainMessage(17), 3 * 1000);
			}else if (msg.what == 16) {
				if (wait_dialog != null) {
					wait_dialog.dismiss();
				}
				Intent callIntent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:"+getResources().getString(R.string.call_phone)));
				startActivity(callIntent);
				finish();
			}else if(msg.what == 17){
				if(wait_dialog != null){
					wait_dialog.dismiss();
				}
				Intent intent = new Intent(getApplicationContext(), MyOrderActivity.class);
				startActivity(intent);
				finish();
			}else if(msg.what == 18){
				// Runs two seconds after the coupon dialog opens and takes the coupon
				// CouponAdapter.map holds for position 0 as the chosen one, unless the user has
				// tapped a coupon by then.
				if (adapter.isFirst) {
					coupon_id = CouponAdapter.map.get(0);
				}
			}
		};
	};
	/**
	 * Defaults match option 1 in check(); initDriverInfo and check() change them.
	 */
	private String order_type = "1";
	private String is_car = "0";
	/**
	 * Coupon sent with the order, "" when none is chosen.
	 */
	private String coupon_id ="";

	/**
	 * 点击使用优惠券的响应事件
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CouponBean.Data data = (CouponBean.Data) adapter.getItem(position);
			CouponAdapter.map.clear();
			CouponAdapter.map.put(position, data.coupon_id);
			adapter.isFirst = false;
			coupon_id = data.coupon_id;
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds the coupon dialog with this activity as its click listener. Two seconds later message
	 * 18 picks the first coupon if the user has not tapped one.
	 */
	public void addOrderSure(List<CouponBean.Data> data) {
		adapter = new CouponAdapter(getApplicationContext(), data);
		coupon_dialog = DialogUtil.addOrderSure(this, this, adapter,
				itemClickListener);
		handler.sendMessageDelayed(handler.obtainMessage(18), 2 * 1000);
	}
	
	/************************************ 评论相关 **************************************************************************************/
	class ViewHolder {
		private TextView tvContent, tvTime, tvMobile;
		private RatingBar ratingBar;
	}

	/**
	 * Comment rows built up across pages. bindData clears them for a first page and appends them
	 * otherwise.
	 */
	class CommentAdapter extends BaseAdapter {
		private Context mContext;
		private List<CommentBean.Data> commentBeans;

		public CommentAdapter(Context mContext) {
			this.mContext = mContext;
			commentBeans = new ArrayList<CommentBean.Data>();
		}

		public void clear() {
			commentBeans.clear();
		}

		public void add(List<CommentBean.Data> data) {
			commentBeans.addAll(data);
		}

		@Override
		public int getCount() {
			return commentBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return commentBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentBean.Data commentBean = commentBeans.get(position);
			ViewHolder viewHolder = null;
			// New rows are inflated without a parent and tagged with their holder; reused rows
			// read the holder back.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.custom_comment_item,null);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				viewHolder.tvMobile = (TextView) convertView
						.findViewById(R.id.tvMobile);
				viewHolder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.ratingbar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String ranks = commentBean.star;
			// A blank star value shows as 0.
			if (StringUtil.isBlank(ranks)) {
				float rank = Float.parseFloat("0");
				viewHolder.ratingBar.setRating(rank);
			} else {
				float rank = Float.parseFloat(ranks);
				viewHolder.ratingBar.setRating(rank);
			}
			viewHolder.ratingBar.setFocusable(false);
			viewHolder.ratingBar.setIsIndicator(true);

			viewHolder.tvMobile.setText(commentBean.tel);
			viewHolder.tvTime.setText(commentBean.create_time);
			// A blank comment hides its text view. A reused row is made visible again here, so it
			// does not stay hidden from earlier use.
			if (StringUtil.isBlank(commentBean.content)) {
				viewHolder.tvContent.setVisibility(View.GONE);
			} else {
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.tvContent.setText(commentBean.content);
			}
			return convertView;
		}
	}

	private void initListener() {
		// Pull down reloads from the first page, and pull up loads the next one.
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				onPullDown();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				onPullUp();
			}
		});
		// Tapping a comment does nothing.
		mPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	private void cancelOldRequest() {
		// Passing true lets requests that are already running be interrupted.
		mClient.cancelRequests(DriverDetailActivity.this.getApplicationContext(), true);
	}

	private void dismissRefreshImg() {
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}

	private void onPullDown() {
		cancelOldRequest();
		// Resetting before nextPage makes the request ask for the first page again, so bindData
		// clears the list.
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		cancelOldRequest();
		fetchData(mPageRecorder.nextPage());
	}

	/**
	 * Loads one page of 10 comments. Both callbacks hide the progress bar and the pull indicator
	 * before anything else, so a failed request does not leave either of them showing.
	 */
	private void fetchData(int start) {
		RequestParams params = new RequestParams();
		String url = "Driver/Api/driver_comment_list";
		params.put("driver_id", driverInfo.driver_id);
		params.put("page", String.valueOf(start));
		params.put("pagesize","10");
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				bar.setVisibility(View.GONE);
				dismissRefreshImg();
				CommentBean r = JSON.parseObject(response, CommentBean.class);
				if (r.ok()) {
					bindData(r.getData());
				} else {
					Tools.toast(DriverDetailActivity.this, r.msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				bar.setVisibility(View.GONE);
				dismissRefreshImg();
				Tools.toastFailure(DriverDetailActivity.this.getApplicationContext());
			}
		});
	}

	private void bindData(List<CommentBean.Data> data) {
		// A first-page response replaces the rows; later pages are appended, and inc adds their
		// count to the recorder.
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

}
