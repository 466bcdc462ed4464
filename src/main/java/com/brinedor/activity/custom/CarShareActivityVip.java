/*
 * Runs a VIP order screen: the user picks a start and end point, a phone number, a service type
 * and an optional tip, then submits an order and waits up to a minute for a driver to take it.
 * Clicks and radio changes only fill fields; submitOrder posts them, and waitOrderDialog then
 * starts a 60 second countdown, a spinner and a status poll that runs every 10 seconds. Network
 * callbacks, the ad timer and the countdown report through the shared handler by message number,
 * and the handler does the dialog and screen changes. The fields isCount, isOrdering, secondsLeft
 * and order_id are shared by the countdown, the poll thread, the cancel dialog and the back key
 * handler.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.activity.leftmenu.ServiceAgreementActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.CouponBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CarShareActivityVip extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Ad carousel built in code; it is added to layout only after the ad list arrives, in message
	 * 4.
	 */
	private ViewPager rotationView;
	
	private Context mContext ;
	private String departure ;
	private String destination ;
	private EditText tvPhone ;
	private TextView  tvAddr ;
	private TextView  tvAddrRange ;
	private Dialog proDialog ;
	private Dialog wait_dialog ;
	private Dialog cancelOrderDialog;
	/**
	 * Last known location; its address and coordinates are the default start point until the user
	 * picks another.
	 */
	private LocInfo mLocInfo ;
	private UserBean.data loginBean ;
	private LinearLayout layout ;
	private String departur_x;
	private String destination_x;
	private String departur_y;
	private String destination_y;
	private static final int MAP = 0;
	private static final int MAP2 = 1;
	private static final int CONTACT = 2;	
	/**
	 * One request object reused by the ad, order, cancel and status requests, so each put replaces
	 * only its own keys and keys set by earlier requests stay in it.
	 */
	RequestParams params = new RequestParams();
	String money = "10";
	private int index ;
	private Timer timer ;
	private TimerTask timerTask;
	/**
	 * True while the status poll should keep running; the countdown end, an accepted order and
	 * onDestroy set it false.
	 */
	private boolean isCount = true;
	/**
	 * Checked before restarting the countdown when the wait dialog comes back; nothing shown here
	 * sets it.
	 */
	private boolean isStoped = false;
	private MyCount myCount;
	private String order_id = "";
	private Animation operatingAnim;
	/**
	 * Ad entries from the server; the handler uses their image URLs for pages and their count for
	 * wrapping index.
	 */
	private List<OneKeyOrderActivity.OrderAD.Data> imgStr;
	/**
	 * Labels for the three sub-options under rb1; labels2 holds the ones under rb2. Switching the
	 * top choice writes one set onto rb3 to rb5.
	 */
	private String [] labels1 = {"普通","舒适","豪华"};
	private String [] labels2 = {"代购","代送","代陪"};
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private RadioButton rb4;
	private RadioButton rb5;
	private RadioButton rb6;
	private RadioButton rb7;
	private RadioButton rb8;
	private RadioButton rb9;
	private CheckBox money_checkbox;
	/**
	 * Reads the saved location and login before findView, since findView fills the phone and
	 * address fields from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_driver);
		mContext = getApplicationContext() ;
		mLocInfo = SharedPrefUtil.getLocInfo();
		loginBean = SharedPrefUtil.getLoginBean();
		departure = mLocInfo.addr;
		departur_x = mLocInfo.lon;
		departur_y = mLocInfo.lat;
		findView();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}


	
	/**
	 * Binds the views and listeners, then starts loading the ads. proDialog must exist before any
	 * request runs, because messages 1 and 2 show and hide it.
	 */
	private void findView(){
		
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.vip_help);
		btnRight.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("VIP服务");
		
		tvPhone = (EditText) findViewById(R.id.tvPhone);
		// Defaults the contact number to the logged-in user's phone; a contact pick or typing
		// replaces it.
		tvPhone.setText(loginBean.tel);
		
		ImageView ivContact = (ImageView) findViewById(R.id.ivContact);
		LinearLayout llAddr = (LinearLayout) findViewById(R.id.llAddr);
		LinearLayout llAddrRange = (LinearLayout) findViewById(R.id.llAddrRange);
		
		tvAddr = (TextView) findViewById(R.id.tvAddr);
		tvAddr.setText(mLocInfo.addr);
		
		tvAddrRange = (TextView) findViewById(R.id.tvAddrRange);
		
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		ivContact.setOnClickListener(this);
		llAddr.setOnClickListener(this);
		llAddrRange.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);

		proDialog = ProDialog.getLoadingDialog(this) ;
		
		layout = (LinearLayout) findViewById(R.id.order_ad_viewpager);
		
		// Built from the application context and only sized and attached once ads arrive.
		rotationView = new ViewPager(mContext);
		
		RadioGroup group1 = (RadioGroup) this.findViewById(R.id.rg1);
		RadioGroup group2 = (RadioGroup) this.findViewById(R.id.rg2);
		RadioGroup group3 = (RadioGroup) this.findViewById(R.id.rg3);
		
		group1.setOnCheckedChangeListener(this);
		group2.setOnCheckedChangeListener(this);
		group3.setOnCheckedChangeListener(this);
		
		rb1 = (RadioButton) this.findViewById(R.id.rb1);
		rb2 = (RadioButton) this.findViewById(R.id.rb2);
		rb3 = (RadioButton) this.findViewById(R.id.rb3);
		rb4 = (RadioButton) this.findViewById(R.id.rb4);
		rb5 = (RadioButton) this.findViewById(R.id.rb5);
		
		rb6 = (RadioButton) this.findViewById(R.id.rb6);
		rb7 = (RadioButton) this.findViewById(R.id.rb7);
		rb8 = (RadioButton) this.findViewById(R.id.rb8);
		rb9 = (RadioButton) this.findViewById(R.id.rb9);
		
		
		money_checkbox = (CheckBox) this.findViewById(R.id.money_checkbox);
		money_checkbox.setOnCheckedChangeListener(this);
		
		// getData runs off the main thread; its results reach the views only through handler
		// messages 3 and 4.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				getData();
				return null;
			}

		}.execute();
	}
	
	/**
	 * Asks the server for ads near the saved city and point. A non-empty list goes to message 4,
	 * which builds the carousel. A failed call or a reply that is not ok goes to message 3, which
	 * hides the ad area. An ok reply with no ads changes nothing.
	 */
	private void getData() {
		
		String url = "Ad/Api/ads_list";
		params.put("type", "2");
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				OneKeyOrderActivity.OrderAD data = JSON.parseObject(response, OneKeyOrderActivity.OrderAD.class); 
				if(data.ok()){
					if (data.getData() != null && data.getData().size() > 0) {
						imgStr = data.getData();
						handler.sendMessage(handler.obtainMessage(4));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(3));
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(3));
			}
		}); 
		
	}
	
	@Override
	public void onClick(View arg0) {
		Intent intent = new Intent();
		switch (arg0.getId()) {
		case R.id.btnLeft :
			finish();
			break;
		case R.id.btnRight :
			Intent intent2 = new Intent(this, ServiceAgreementActivity.class);
			intent2.putExtra("type", "7");
			startActivity(intent2);
			finish();
			break;
		// Does the same as the back key in onkey_listener: closes the wait dialog and, once per
		// wait, opens the cancel reason dialog.
		case R.id.iv_cancel:
			wait_dialog.dismiss();
			if(isOrdering){
				isOrdering = false;
				subeditDialog(order_id);
			}
			break;
		case R.id.llAddr:
			intent.setClass(mContext, AddressActivity.class);
			startActivityForResult(intent, MAP);
			break;
		case R.id.llAddrRange:
			intent.setClass(mContext, AddressActivity.class);
			startActivityForResult(intent, MAP2);
			break;
		case R.id.ivContact:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT);
			break;
		case R.id.btnSubmit:
			// The destination is read again from its label at submit time, so it holds whatever is
			// shown, including an empty string when none was chosen.
			destination =tvAddrRange.getText().toString().trim();
			if(SharedPrefUtil.checkLogin()){
				if(NetUtil.checkNet(getApplicationContext())){
					// Message 1 shows the loading dialog; both callbacks of submitOrder send
					// message 2 to hide it.
					handler.sendMessage(handler.obtainMessage(1)); 
					submitOrder();
				}else{
					Tools.toast(getApplicationContext(),getResources().getString(R.string.NoSignalException));
				}
			}else{
				// Without a login the order is not sent and the user goes to the login screen.
				Intent intent1 = new Intent(getApplicationContext(), CustomLoginActivity.class);
				startActivity(intent1);
			}
			
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode && data != null) {
			// A contact pick carries no extras.
			Bundle bundle = data.getExtras() != null ? data.getExtras() : new Bundle();
			bundle.getString("city");
			String address = bundle.getString("addr");
			// getDouble gives 0.0 when the key is missing, so a result without coordinates sets
			// the point to "0.0".
			double locx = bundle.getDouble("loc_x");
			double locy = bundle.getDouble("loc_y");
			switch (requestCode) {
			case MAP: {
				this.departur_x = String.valueOf(locx);
				this.departur_y = String.valueOf(locy);
				tvAddr.setText(address);
				departure = tvAddr.getText().toString().trim();
				break;
			}
			// departure is re-read from tvAddr here too, so both address texts are refreshed when
			// a destination is chosen.
			case MAP2: {
				destination_x = String.valueOf(locx);
				destination_y = String.valueOf(locy);
				tvAddrRange.setText(address);
				departure = tvAddr.getText().toString().trim();
				destination = tvAddrRange.getText().toString().trim();
				break;
			}
			case CONTACT:
				// The picked contact URI is queried and FileUtil turns the row into a phone number
				// for the phone field.
				Cursor cursor = managedQuery(data.getData(), null, null, null,
						null);
				ContentResolver contentResolver = getContentResolver();
				String phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhone.setText(phoneNumber);
				break;
			}
		}

	}
	

	 
	/**
	 * Sends the order with the current fields. Coordinates of a point never chosen keep their
	 * starting values: the saved location for the start and null for the destination. On an ok
	 * reply r.data is kept as order_id, which the cancel and status calls need, and the wait
	 * dialog opens. Otherwise the server message is shown as a toast.
	 */
	private void submitOrder() {
		String tel = tvPhone.getText().toString().trim();
		String url = "Driver_order/Api/add_order";
		params.put("tel", tel);
		params.put("departure", departure);
		params.put("departur_x", departur_x);
		params.put("departur_y", departur_y);
		params.put("destination", destination);
		params.put("destination_x", destination_x);
		params.put("destination_y", destination_y);
		params.put("etotal_price", "");
		params.put("emileage", "");
		params.put("customer_number", "");
		params.put("order_type", order_type);
		params.put("tip", tip);
		params.put("is_subscribe", "0");
		params.put("is_car", "1");
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("city_id", SharedPrefUtil.getCityId());
		
		Log.i("tag", "Vip"+url+"?"+params.toString());
		
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Bean.Common r = JSON.parseObject(response, Bean.Common.class);
				if (r.ok()) {
				  order_id = r.data;
				  waitOrderDialog(r.data);
				} else {
					Tools.toast(mContext, r.msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(mContext);
			}

		});

	}
	
	/**
	 * DialogUtil exposes the dialog's views as static fields, so the dialog has to be created
	 * before any of them is set. Example: a minute of wait means MyCount(60000, 1000), which ticks
	 * about once a second and counts the label down from 59.
	 */
	private void waitOrderDialog(final String order_id){
		wait_dialog = DialogUtil.addOrderDialog(this,CarShareActivityVip.this,onkey_listener);
		DialogUtil.tvAddOrderTime.setText(DateUtil.getTime("下单时间：yyyy-MM-dd HH:mm"));
		DialogUtil.tvAddOrderAddr.setText("起始地址："+departure);
		if(!StringUtil.isBlank(destination)){
			DialogUtil.tvAddOrderDes.setVisibility(View.VISIBLE);
			DialogUtil.tvAddOrderDes.setText("目的地址："+destination);
		}
		DialogUtil.tvOrderStatus = (TextView) wait_dialog.findViewById(R.id.tvOrderStatus);
		DialogUtil.tvOrderStatus.setText("等待附近司机接单......");
		myCount = new MyCount(60 * 1000, 1000);
		myCount.start();
		//设置动画
		changeProgress();
		orderStatus(order_id);
	}
	/**
	 * Clears any earlier spin on the shared spinner image, then starts the linear rotation again.
	 * The cancel button later reuses operatingAnim.
	 */
	private void changeProgress(){

		//设置动画
		operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator(); 
		operatingAnim.setInterpolator(lin); 
		try {
			DialogUtil.rotationImg.clearAnimation();
		} catch (Exception e) {
		}
		DialogUtil.rotationImg.startAnimation(operatingAnim); 
	}
	
	/**
	 * Replaces the wait dialog with a reason prompt for cancelling oder_id. The countdown is not
	 * stopped here, so it keeps counting while the prompt is open.
	 */
	private void subeditDialog(final String oder_id){
		wait_dialog.dismiss();
		cancelOrderDialog = DialogUtil.cancelOrderInput(this);
		final EditText input = (EditText) cancelOrderDialog
				.findViewById(R.id.cancel_order_input);
		Button sure = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_sure);
		Button cancel = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_exit);
		
		// Returning true eats every key, the back key too, so the prompt closes only through its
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
				// A blank reason is refused with a toast. Otherwise the loading dialog is shown
				// first and cutOrder runs in the background.
				if(!StringUtil.isBlank(reason)){
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							handler.sendMessage(handler.obtainMessage(1));
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... arg0) {
							cutOrder(oder_id, reason);
							return null;
						}

					}.execute();
				}else{
					Tools.toast(getApplicationContext(), "请输入理由！");
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancelOrderDialog.dismiss();
				// secondsLeft above zero means the countdown has not ended, so the wait dialog and its
				// spinner come back. A new countdown from secondsLeft seconds starts only when isStoped is
				// set. At zero the wait is over and the dialog stays closed.
				if(secondsLeft>0){
					if(isStoped){
						myCount = new MyCount(secondsLeft*1000, 1000);
						myCount.start();
					}
					isOrdering = true;
					DialogUtil.rotationImg.startAnimation(operatingAnim); 
					wait_dialog.show();
				}else{
					wait_dialog.dismiss();
				}
			
			}

		});
		
	}
	
	
	/**
	 * Asks the server to cancel the order. On a non-blank reply the countdown stops, and message 6
	 * closes the screen while message 7 only shows a toast. A blank reply only hides the loading
	 * dialog, and the countdown keeps running.
	 */
	private void cutOrder(String order_id,String cancel_remark) {
		String url = "Driver_order/Api/order_cancel";
		
		if(StringUtil.isBlank(cancel_remark)){
			cancel_remark ="";
		} 
		params.put("order_id", order_id);
		params.put("cancel_remark", cancel_remark);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				handler.sendMessage(handler.obtainMessage(2)); 
				if(!StringUtil.isBlank(response)){
					myCount.cancel();
					DrinkDriverActivity.CancelData data = JSON.parseObject(response, DrinkDriverActivity.CancelData.class);
					if(data.ok()){
						handler.sendMessage(handler.obtainMessage(6));
					}else{
						handler.sendMessage(handler.obtainMessage(7));
					}
				} 
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(mContext);
			}

		});

	}
	
	/**
	 * All view changes from callbacks and timers go through here by number: 1 and 2 show and hide
	 * loading, 3 and 4 hide or build the ads, 5 moves the ad pager, 6 and 7 report the cancel, 8
	 * and 9 report a timeout or an accepted order, and 16 and 17 leave the screen 3 seconds after
	 * those.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				try {
					// Show and dismiss are wrapped in try, so a dialog whose window is gone does
					// not end the handler.
					proDialog.show();
				} catch (Exception e) {
				}
			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			} else if (msg.what == 3) {
				layout.setVisibility(View.GONE);
			} else if (msg.what == 4) {
				
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The pager is 20 px narrower than the screen and an eighth of its height; on a
				// 1080 by 1920 display that is 1060 by 240 px.
				rotationView.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels-20, dm.heightPixels*1/8));
				
				layout.addView(rotationView);
				
				ArrayList<View> pageViews = new ArrayList<View>();
				View view;
				for (int i = 0; i < imgStr.size(); i++) 
				{
					view = LayoutInflater.from(mContext).inflate(R.layout.page_item_layout, null);
					ImageView img = (ImageView) view.findViewById(R.id.rotation_page_item);
					// Entries with a blank image URL still get a page, left empty, so page
					// positions match imgStr positions.
					if (!StringUtil.isBlank(imgStr.get(i).image)) {
						try {
							ImageUtil.loadNetImg(imgStr.get(i).image, img);
						} catch (Exception e) {
						}
					} 
					pageViews.add(view); 
				} 
				
				rotationView.setAdapter(new RotationAdapter(pageViews));
				rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { 
					@Override
					public void onPageSelected(int arg0) {
						// A swipe by hand moves index too, so the timer goes on from the page the
						// user chose.
						index = arg0;

						if(index==rotationView.getAdapter().getCount()){

							index = rotationView.getAdapter().getCount()-1;
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) { }

					@Override
					public void onPageScrollStateChanged(int arg0) {  }
				}); 

				// Any earlier timer and task are cancelled before new ones are made, so building
				// the carousel twice does not run two timers.
				try { 
					timer.cancel();
					timer = null;
				} catch (Exception e) {   }
				
				try {  
					timerTask.cancel();
					timerTask = null;
				} catch (Exception e) {}

				timer = new Timer();
				timerTask = new TimerTask() {
					public void run() {
						handler.sendMessage(handler.obtainMessage(5));
					}
				};

				// The carousel auto-advances only when there are two or more ads, starting at once
				// and then every 4 seconds. The task runs on the timer thread, so it only posts
				// message 5.
				if(imgStr!=null && imgStr.size()>1){
					timer.schedule(timerTask, 0, 4000);
				}
			}else if(msg.what==5){
				// Wraps around: with three ads, index 2 goes back to 0, otherwise it moves up by
				// one.
				if(index==imgStr.size()-1){

					index=0;
				}else{
					index++;
				}

				rotationView.setCurrentItem(index);
			}else if(msg.what==6){
				// Both outcomes act only if the cancel dialog was created, since only cutOrder
				// sends 6 and 7.
				if (cancelOrderDialog != null) {
					cancelOrderDialog.dismiss();
					Tools.toast(getApplicationContext(), "取消成功");
					finish();
				}
			}else if(msg.what==7){
				if (cancelOrderDialog != null) {
					Tools.toast(getApplicationContext(), "取消失败");
				}
			}else if(msg.what==8){
				// The countdown ran out with no driver, so the order is reset on the server and, 3
				// seconds later, message 16 dials the support number.
				DialogUtil.rotationImg.clearAnimation();
				DialogUtil.tvOrderStatus.setText("附近无司机接单，正在为您转播400客服电话！");

				YueDriverHelper.orderResetting(order_id);
				
				handler.sendMessageDelayed(handler.obtainMessage(16),3000);
			}else if(msg.what==9){
				// Sent by the status poll; message 17 opens the order list 3 seconds later.
				DialogUtil.rotationImg.clearAnimation();
				DialogUtil.tvOrderStatus.setText("司机已接单，即将与您联系");
				handler.sendMessageDelayed(handler.obtainMessage(17),3000);
			}else if(msg.what ==16){
				if(wait_dialog!=null){
					wait_dialog.dismiss();
				}
				// Uses the CALL action, which starts the call directly instead of opening the
				// dialer, and then closes this screen.
				Intent callIntent = new Intent("android.intent.action.CALL",
						Uri.parse("tel:"
								+ getResources().getString(R.string.call_phone)));
				startActivity(callIntent);
				finish();
			}else if(msg.what==17){
				if(wait_dialog!=null){
					wait_dialog.dismiss();
				}

				Intent intent = new Intent(mContext,MyOrderActivity.class);
				startActivity(intent);
				finish();

			}
		}
	};
	
	/**
	 * Countdown for the driver wait, shown in the dialog's time label. It is started for 60
	 * seconds when the order is placed, and again from secondsLeft when the user backs out of
	 * cancelling.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Marks the end of the wait for both the status poll (isCount) and the cancel dialog (the
		 * label reads "0"), then hands the timeout to message 8.
		 */
		public void onFinish() {
			super.cancel();
			isCount = false;
			DialogUtil.tvTime.setText("0");
			handler.sendMessage(handler.obtainMessage(8));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			DialogUtil.tvTime.setText(millisUntilFinished / 1000 + "");
			// secondsLeft keeps the whole seconds left, read back from the label. For example, 42350 ms
			// left shows "42" and sets secondsLeft to 42. The cancel dialog uses it to resume the wait.
			secondsLeft = Integer.parseInt(DialogUtil.tvTime.getText().toString());
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the countdown keeps onFinish from sending message 8 and dialing support after
		// the activity is gone; clearing isCount ends the status polling.
		isCount = false;
		try {
			if(myCount!=null){
				myCount.cancel();
			}
			// 停止滚动图片定时器
			if(timer!=null){
				timer.cancel();
			}
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	/**
	 * Runs on its own thread, so the sleeps do not block the screen; each pass only posts a
	 * request, and the reply arrives through getOrderStatus's callbacks.
	 */
	public void orderStatus(final String order_id) {
		new Thread() {
			public void run() {
				super.run();
				// Polls every 10 seconds until isCount turns false. That happens when a driver
				// takes the order, when the 60 second countdown ends or when the screen goes, so
				// one wait makes about seven requests.
				while (isCount) {
					getOrderStatus(order_id);
					try {
						sleep(10 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

	}
	
	/**
	 * Asks the server for the order's status. An ok reply means a driver took it: the poll loop,
	 * the cancel paths and the countdown stop, and message 9 reports it. Any other reply waits for
	 * the next poll, while a failed request shows a toast each time.
	 */
	private void getOrderStatus(String order_id){
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_Order/Api/get_order_status", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						CouponBean r = JSON.parseObject(response, CouponBean.class);
						if (r.ok()) {
							isCount = false;
							isOrdering = false;
							myCount.cancel();
							handler.sendMessage(handler.obtainMessage(9));
						}

					}

					@Override
					public void onFailure(Throwable e, String error) {
						Tools.toastFailure(mContext);
					}

				});
	}
	
	private DialogInterface.OnKeyListener onkey_listener = new DialogInterface.OnKeyListener() { 
		// The back key opens the cancel prompt only while a wait is in progress, and isOrdering
		// makes sure this happens at most once until the prompt is backed out of. Returning false
		// leaves the key to the dialog's normal handling.
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode ==  KeyEvent.KEYCODE_BACK) { 
				if(isOrdering){
					isOrdering = false;
					subeditDialog(order_id);
				}  
			} 
			return false;
		}
	};

	/**
	 * True while the user may cancel the wait; cleared when the cancel prompt opens or a driver
	 * takes the order, and set again when the prompt is backed out of.
	 */
	private boolean isOrdering = true;
	/**
	 * Zero until the countdown first ticks, so before that backing out of the prompt leaves the
	 * wait dialog closed.
	 */
	private int secondsLeft;

	/**
	 * Starts at "4", the value for rb1 with its first sub-option, rb3. The mapping is rb3, rb4,
	 * rb5 to "4", "5", "6" under rb1 and to "7", "8", "9" under rb2.
	 */
	private String order_type = "4";

	/**
	 * An empty string means no tip; the tip checkbox and the tip buttons set it.
	 */
	private String tip = "";

	@Override
	public void onCheckedChanged(RadioGroup arg0, int arg1) {
		
		switch (arg1) {
		case R.id.rb1:
			rb1.setTextColor(getResources().getColor(R.color.white));
			rb2.setTextColor(getResources().getColor(R.color.text_blue));
			rb3.setText(labels1[0]);
			rb4.setText(labels1[1]);
			rb5.setText(labels1[2]);
			rb3.setChecked(true);
			order_type = "4";
			break;
		case R.id.rb2:
			rb2.setTextColor(getResources().getColor(R.color.white));
			rb1.setTextColor(getResources().getColor(R.color.text_blue));
			rb3.setText(labels2[0]);
			rb4.setText(labels2[1]);
			rb5.setText(labels2[2]);
			rb3.setChecked(true);
			order_type = "7";
			break;
		case R.id.rb3:
			// The sub-options read the top choice again at the moment they are picked, so the type
			// always matches the current rb1 or rb2 pair.
			if(rb1.isChecked()){
				order_type = "4" ;
			}else{
				order_type = "7" ;
			}
			Log.i("TAG", order_type);
			break;
		case R.id.rb4:    
			if(rb1.isChecked()){
				order_type="5";
			}else{
				order_type = "8" ;
			}
			
			Log.i("TAG", order_type);
			break;
		case R.id.rb6:
			tip = "10" ;
			rb6.setTextColor(getResources().getColor(R.color.white));
			rb7.setTextColor(getResources().getColor(R.color.text_blue));
			rb8.setTextColor(getResources().getColor(R.color.text_blue));
			rb9.setTextColor(getResources().getColor(R.color.text_blue));
			break;
		case R.id.rb5:
			if(rb1.isChecked()){
				order_type = "6";
			}else{
				order_type = "9";
			}
			Log.i("TAG", order_type);
			break;
		case R.id.rb9:
			tip = "100" ;
			rb6.setTextColor(getResources().getColor(R.color.text_blue));
			rb7.setTextColor(getResources().getColor(R.color.text_blue));
			rb8.setTextColor(getResources().getColor(R.color.text_blue));
			rb9.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		// Checking the tip box makes the tip buttons clickable and starts the tip at "10" through
		// rb6. Unchecking clears the tip and makes the buttons unclickable, so no tip can be
		// picked while it is off.
		if(arg1){
			rb6.setChecked(true);
			rb6.setClickable(true);
			rb7.setClickable(true);
			rb8.setClickable(true);
			rb9.setClickable(true);
			tip = "10";
			rb6.setTextColor(getResources().getColor(R.color.white));
			money_checkbox.setTextColor(getResources().getColor(R.color.text_blue));
		}else{
			rb6.setChecked(false);
			rb6.setClickable(false);
			rb7.setClickable(false);
			rb8.setClickable(false);
			rb9.setClickable(false);
			tip = "";
			rb4.setTextColor(getResources().getColor(R.color.text_blue));
			money_checkbox.setTextColor(getResources().getColor(R.color.DarkGray));
		}
		
	}
	
}
