/*
 * Screen where a signed-in user books an errand order: choose a service type with radio buttons,
 * optionally add a distance tip, pick start and service addresses or a contact's phone, then
 * submit. onCreate reads the saved location and login, and findView wires the views and starts an
 * ad fetch for a rotating banner. After a successful submit, a wait dialog runs a 60-second
 * countdown, a spinning image and a background thread that polls the order status every 10
 * seconds. Whichever ends first (countdown, accepted status, or a cancel) decides the next screen.
 * UI changes from timers and callbacks go through numbered messages to one Handler, and the flags
 * isCount and isOrdering are shared between these paths.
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
import android.text.TextUtils;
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

/**
 * Registered as the click listener, the listener for the three radio groups, and the listener for
 * the tip checkbox, so these callbacks share the fields below.
 */
public class CarShareActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
	private Context mContext;
	/**
	 * Request codes for onActivityResult: MAP picks the start address, MAP2 the service address,
	 * and CONTACT a phone number from contacts.
	 */
	private static final int MAP = 0;
	private static final int MAP2 = 1;
	private static final int CONTACT = 2;
	private TextView tvAddr;
	private TextView tvAddrRange;
	private EditText tvPhone;
	private LocInfo mLocInfo;
	private UserBean.data loginBean;
	private Dialog proDialog, wait_dialog;
	private LinearLayout layout;// 滚动栏容器
	private ViewPager rotationView;// 滚动栏
	/**
	 * Set by the ad callback before message 4 is sent; messages 4 and 5 read it to build and
	 * rotate the banner.
	 */
	private List<OneKeyOrderActivity.OrderAD.Data> imgStr;// 广告图片
	/**
	 * Current banner page. Message 5 advances it, and the page listener resyncs it when the user
	 * swipes.
	 */
	private int index;// 图片开始位置
	/**
	 * Coordinates are kept as strings because they are posted directly as request parameters. The
	 * start values come from the saved location in onCreate, and the destination values stay null
	 * until a MAP2 result arrives.
	 */
	private String departure, destination, departur_x, departur_y,
			destination_x, destination_y;
	private CheckBox money_checkbox;
	// 显示添加的标签
	private RadioButton rb1, rb2, rb3, rb4, rb5, rb6, rb7, rb8, rb9;
	private MyCount myCount;
	String money="10";
	/**
	 * Loop condition of the status-polling thread. Cleared when the countdown finishes, when a
	 * status reply is ok, or in onDestroy.
	 */
	private boolean isCount = true;// 刷新订单状态，默认刷新。
	private boolean isStoped = false;
	/**
	 * Empty until a submitted order succeeds. Cancelling and the no-driver reset both send this
	 * id.
	 */
	private String order_id = "";// 订单id
	private Dialog cancelOrderDialog;
	/**
	 * rb3 to rb5 take their texts from these arrays when rb1 or rb2 is chosen. The two arrays hold
	 * the same three labels, so the visible texts do not change between groups.
	 */
	private String[] labels1={"生活服务","代购缴费","商务助理"};
	private String[] labels2={"生活服务","代购缴费","商务助理"};
	/**
	 * Last whole-second value shown by the countdown, read when the cancel dialog is closed.
	 */
	private int secondsLeft;

	/**
	 * Runs on the main thread's looper, because the activity is constructed there. Codes: 1 and 2
	 * show or hide the loading dialog, 3 hides the banner area, 4 builds the banner, 5 advances
	 * it, 6 and 7 report the cancel result, 8 handles no driver, 9 handles acceptance, 16 places
	 * the call, and 17 opens the order list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(msg.what == 1){
				// Exceptions from show and dismiss are swallowed, so a failed dialog call does not
				// stop message handling.
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			}else if(msg.what == 2){
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}else if(msg.what == 3){
				layout.setVisibility(View.GONE);
			}else if (msg.what == 4) {
			//滚动栏
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				rotationView.setLayoutParams(new ViewGroup.LayoutParams(
						dm.widthPixels - 20, dm.heightPixels * 1 / 8));

				// The pager was created in findView without a parent and is attached only here,
				// once ads have arrived.
				layout.addView(rotationView);

				ArrayList<View> pageViews = new ArrayList<View>();
				// One page per ad. An ad with a blank image URL still gets a page, with an empty
				// image.
				for (int i = 0; i < imgStr.size(); i++) {
					View view = LayoutInflater.from(mContext).inflate(
							R.layout.page_item_layout, null);
					ImageView img = (ImageView) view
							.findViewById(R.id.rotation_page_item);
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
					public void onPageSelected(int position) {
						index = position;
						// Keeps index within the last page if the position ever equals the page
						// count.
						if (index == rotationView.getAdapter().getCount()) {
							index = rotationView.getAdapter().getCount() - 1;
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
				// 滚动图片定时器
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
				timer = new Timer();
				// The task only posts message 5, because it runs on the Timer's own thread and the
				// pager must be changed on the main thread.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.sendMessage(handler.obtainMessage(5));
					}
				};
				// Rotation starts only with two or more ads: the first tick fires at once, then
				// every 4000 ms. A single ad stays still.
				if (imgStr != null && imgStr.size() > 1) {
					timer.schedule(timerTask, 0, 4000);
				}
			}else if (msg.what == 5) {// 开始滚动图片
				// Wraps around after the last page. With three ads, index goes 0, 1, 2, 0.
				if (index == (imgStr.size() - 1)) {
					index = 0;
				} else
					index++;
				rotationView.setCurrentItem(index);
			}else if (msg.what == 6) {
				// Closes the page only when a cancel dialog exists, which is the case whenever
				// cutOrder was reached.
				if (cancelOrderDialog != null) {
					cancelOrderDialog.dismiss();
					Tools.toast(getApplicationContext(), "取消成功");
					finish();
				}
			}else if (msg.what == 7) {
				if (cancelOrderDialog != null) {
					Tools.toast(getApplicationContext(), "取消失败");
				}
			}else if (msg.what == 8) {// 倒计时完成没人接单
				// Sent when the countdown finishes. Stops the spinner, updates the status text,
				// resets the order on the server, and after 3 seconds sends message 16.
				DialogUtil.rotationImg.clearAnimation();
				// 显示电话
				DialogUtil.tvOrderStatus.setText("附近无司机接单，正在为您转播400客服电话！");
				YueDriverHelper.orderResetting(order_id);
				handler.sendMessageDelayed(handler.obtainMessage(16), 3000);
			}else if (msg.what == 9) {
				DialogUtil.rotationImg.clearAnimation();
				DialogUtil.tvOrderStatus.setText("司机已接单，即将与您联系");
				handler.sendMessageDelayed(handler.obtainMessage(17), 3000);
			}else if (msg.what == 16) {
				if (wait_dialog != null) {
					wait_dialog.dismiss();
				}
				// ACTION_CALL dials directly rather than opening the dialer, which requires the
				// CALL_PHONE permission.
				Intent callIntent = new Intent(
						Intent.ACTION_CALL,
						Uri.parse(
								"tel:" + getResources().getString(R.string.call_phone)));
				startActivity(callIntent);
				finish();
			}else if (msg.what == 17) {
				if (wait_dialog != null) {
					wait_dialog.dismiss();
				}
				// Sent 3 seconds after acceptance. Opens the order list and closes this screen.
				Intent intent = new Intent(mContext, MyOrderActivity.class);
				startActivity(intent);

				// 提交成功，退出页面。
				finish();
			}
		}
	};
	/**
	 * Spin animation loaded by changeProgress and restarted when the cancel dialog returns to
	 * waiting.
	 */
	private Animation operatingAnim;

	/**
	 * Banner timer and its task, replaced on each banner build and cancelled in onDestroy.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * The location and login must be read before findView, because findView fills the phone and
	 * address fields from them. Start coordinates default to the saved location until the user
	 * picks another address.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_driver);
		mContext = getApplicationContext();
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
	 * Wires buttons, radio groups and the tip checkbox to this activity. Creates the banner pager
	 * in code, to be attached later by message 4, and starts the ad fetch off the main thread.
	 */
	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.excel);
		btnRight.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("私助跑腿");
		tvPhone = (EditText) findViewById(R.id.tvPhone);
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

		proDialog = ProDialog.getLoadingDialog(this);

		layout = (LinearLayout) findViewById(R.id.order_ad_viewpager);
		rotationView = new ViewPager(mContext);

		RadioGroup rg1 = (RadioGroup) findViewById(R.id.rg1);
		RadioGroup rg2 = (RadioGroup) findViewById(R.id.rg2);
		RadioGroup rg3 = (RadioGroup) findViewById(R.id.rg3);
		rg1.setOnCheckedChangeListener(this);
		rg2.setOnCheckedChangeListener(this);
		rg3.setOnCheckedChangeListener(this);

		rb1 = (RadioButton) findViewById(R.id.rb1);
		rb2 = (RadioButton) findViewById(R.id.rb2);
		rb3 = (RadioButton) findViewById(R.id.rb3);
		rb4 = (RadioButton) findViewById(R.id.rb4);
		rb5 = (RadioButton) findViewById(R.id.rb5);
		rb6 = (RadioButton) findViewById(R.id.rb6);
		rb7 = (RadioButton) findViewById(R.id.rb7);
		rb8 = (RadioButton) findViewById(R.id.rb8);
		rb9 = (RadioButton) findViewById(R.id.rb9);

		money_checkbox = (CheckBox) findViewById(R.id.money_checkbox);
		money_checkbox.setOnCheckedChangeListener(this);

		// 滚动栏广告
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				getData();
				return null;
			}

		}.execute();
	}
	/**
	 * 获取广告
	 */
	private void getData() {
		// Posts type "2" with the city and current coordinates. A successful reply with at least
		// one ad stores the list and sends message 4. A reply that is not ok, or a request
		// failure, sends message 3 to hide the banner area. An ok reply with an empty list sends
		// nothing, so the area stays visible and empty.
		RequestParams params=new RequestParams();
		String url= "Ad/Api/ads_list";
		params.put("type", "2");
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		YueDriverHelper.post(url , params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						OneKeyOrderActivity.OrderAD data = JSON.parseObject(arg0, OneKeyOrderActivity.OrderAD.class);
						if (data.ok()) {
							if (data.getData() != null
									&& data.getData().size() > 0) {
								imgStr = data.getData();
								handler.sendMessage(handler.obtainMessage(4));
							}
						} else {
							handler.sendMessage(handler.obtainMessage(3));
						}
					}
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						handler.sendMessage(handler.obtainMessage(3));
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;

		// Opens the agreement page with type "7" and closes this screen.
		case R.id.btnRight:
			Intent intent2=new Intent(this, ServiceAgreementActivity.class);
			intent2.putExtra("type", "7");
			startActivity(intent2);
			finish();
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
		// Submitting needs a non-empty service address, a login and a network connection, checked
		// in that order. Without a login, the login screen opens over this one, so the user comes
		// back here afterwards.
		case R.id.btnSubmit:
			destination = tvAddrRange.getText().toString().trim();
			if (TextUtils.isEmpty(destination)) {
				Tools.toast(mContext, "服务地址不能为空！");
				return;
			}
			if (SharedPrefUtil.checkLogin()) {
				if (NetUtil.checkNet(getApplicationContext())) {
					handler.sendMessage(handler.obtainMessage(1));
					submitOrder();
				} else {
					Tools.toast(getApplicationContext(), getResources()
							.getString(R.string.NoSignalException));

				}
			} else {
				Intent loginIntent = new Intent(getApplicationContext(),
						CustomLoginActivity.class);
				startActivity(loginIntent);
			}
			break;

		// Sent from the wait dialog, which gets this activity as its click listener. isOrdering
		// ensures the cancel dialog opens only once while it stays false.
		case R.id.iv_cancel:
			wait_dialog.dismiss();
			if (isOrdering) {
				isOrdering = false;
				subeditDialog(order_id);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker changes nothing.
		if (RESULT_OK == resultCode && null != data) {
			// A contact pick carries no extras.
			Bundle bundle = data.getExtras() != null ? data.getExtras() : new Bundle();
			bundle.getString("city");
			String addr = bundle.getString("addr");
			// Bundle.getDouble returns 0.0 for a missing key, so a contact pick yields zero
			// coordinates, which that case ignores.
			double loc_x = bundle.getDouble("loc_x");
			double loc_y = bundle.getDouble("loc_y");
			switch (requestCode) {
			case CONTACT:
				// Reads the picked contact's row and hands it to FileUtil, which extracts the
				// phone number shown in the phone field.
				Cursor cursor = managedQuery(data.getData(), null, null, null,
						null);
				ContentResolver contentResolver = getContentResolver();
				String phoneNum = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhone.setText(phoneNum);
				break;
			case MAP:
				departur_x = String.valueOf(loc_x);
				departur_y = String.valueOf(loc_y);
				tvAddr.setText(addr);
				// The start address is read back from the view after setting it, so departure
				// matches what is displayed.
				departure = tvAddr.getText().toString().trim();
				break;
			case MAP2:
				destination_x = String.valueOf(loc_x);
				destination_y = String.valueOf(loc_y);
				tvAddrRange.setText(addr);
				// Since the service address can only be set through this branch, its coordinates
				// are filled whenever the destination text passes the submit check.
				departure = tvAddr.getText().toString().trim();
				destination = tvAddrRange.getText().toString().trim();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Posts the current form: phone, both addresses and their coordinates, order_type, tip, and
	 * fixed values for the subscribe and car flags. The success callback first sends message 2 to
	 * hide the loading dialog. An ok reply stores the returned id and opens the wait dialog; any
	 * other reply shows the server's message. A request failure hides the loader and shows the
	 * generic failure toast.
	 */
	private void submitOrder() {
		RequestParams params=new RequestParams();
		String tel = tvPhone.getText().toString().trim();
		String url="Driver_order/Api/add_order";
		// 代驾中业务参数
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
		// 订单类型
		params.put("order_type", this.order_type);

		params.put("tip", tip);
		// 是否是预约单
		params.put("is_subscribe", "0");
		// 是否是打车单
		params.put("is_car", "1");
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("city_id", SharedPrefUtil.getCityId());
		Log.i("tag", "Vip" + url + "?" + params.toString());
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				handler.sendMessage(handler.obtainMessage(2));
				Bean.Common result = JSON.parseObject(arg0, Bean.Common.class);
				if (result.ok()) {
					order_id = result.data;
					waitOrderDialog(result.data);
				} else {
					Tools.toast(mContext, result.msg);

				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(mContext);
			}
		});
	}

	/**
	 * 提交订单成功，显示等待弹出窗口
	 * 
	 */
	private void waitOrderDialog(String order_id) {
		// The dialog gets this activity as its click listener and onkey_listener for key handling,
		// so its cancel icon and the back key both lead to subeditDialog.
		wait_dialog = DialogUtil.addOrderDialog(this,
				this, onkey_listener);
		DialogUtil.tvAddOrderTime.setText(DateUtil
				.getTime("下单时间：yyyy-MM-dd HH:mm"));
		DialogUtil.tvAddOrderAddr.setText("起始地址：" + departure);
		if(!StringUtil.isBlank(destination)){
			DialogUtil.tvAddOrderDes.setVisibility(View.VISIBLE);
			DialogUtil.tvAddOrderDes.setText("目的地址：" + destination);
		}
		DialogUtil.tvOrderStatus = (TextView) wait_dialog
				.findViewById(R.id.tvOrderStatus);
		DialogUtil.tvOrderStatus.setText("等待附近司机接单......");
		
		// 倒计时
		myCount = new MyCount(60 * 1000, 1 * 1000);
		myCount.start();
		// 底部动画
		changeProgress();
		// 刷新订单状态
		orderStatus(order_id);
	}
	/**
	 * 等待动画
	 */
	private void changeProgress() {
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
	 * 开启倒计时计数器(1分钟没有司机接单，移交400),显示取消还是继续
	 * 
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
			DialogUtil.tvTime.setText(String.valueOf(millisUntilFinished / 1000));
			// secondsLeft keeps the whole seconds still shown, e.g. 42 with 42,300 ms left, so the cancel
			// dialog can resume the wait from there.
			secondsLeft=Integer.parseInt(DialogUtil.tvTime.getText().toString());
		}
	}

	/**
	 * 显示取消订单对话框
	 * 
	 * @param oder_id
	 *            订单id
	 */
	private void subeditDialog(final String oder_id) {
		wait_dialog.dismiss();
		cancelOrderDialog = DialogUtil.cancelOrderInput(this);

		final EditText input = (EditText) cancelOrderDialog
				.findViewById(R.id.cancel_order_input);
		
		Button sure = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_sure);
		Button cancel = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_exit);

		cancelOrderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});

		sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank reason only shows a toast. Otherwise onPreExecute shows the loading
				// dialog on the main thread, and cutOrder runs in the background.
				final String reason = input.getText().toString().trim();
				if (!StringUtil.isBlank(reason)) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							handler.sendMessage(handler.obtainMessage(1));
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							cutOrder(oder_id, reason);

							return null;
						}
					}.execute();
				} else {
					Tools.toast(getApplicationContext(), "请输入理由！");
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 取消时继续计时
				cancelOrderDialog.dismiss();
				// Leaving the cancel dialog reopens the wait dialog only while seconds remain. A
				// new countdown of secondsLeft seconds (42 gives 42,000 ms) is started only when isStoped
				// is set.
				if (secondsLeft>0) {
					if (isStoped) {
						myCount = new MyCount(secondsLeft*1000,1000);
						myCount.start();
					}
					// Re-arming isOrdering lets the back key or the cancel icon open the cancel
					// dialog again.
					isOrdering = true;
					DialogUtil.rotationImg.startAnimation(operatingAnim);
					wait_dialog.show();
				}else {
					wait_dialog.dismiss();
				}
				
			}
		});

	}

	/**
	 * 取消订单
	 * 
	 * @param order_id
	 *            订单id
	 * @param cancel_remark
	 *            取消正当理由
	 */
	private void cutOrder(String order_id, String cancel_remark) {
		String url="Driver_order/Api/order_cancel";
		RequestParams params=new RequestParams();
		params.put("order_id", order_id);
		params.put("cancel_remark", StringUtil.isBlank(cancel_remark) ? ""
				: cancel_remark);
		Log.e("TAG order_cancel",url+params);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						handler.sendMessage(handler.obtainMessage(2));
						Log.e("TAG order_cancel", StringUtil.unicodeToUtf8(arg0));
						// Any non-blank reply stops the countdown. An ok reply sends message 6,
						// which closes the page; any other sends 7.
						if (!StringUtil.isBlank(arg0)) {
							myCount.cancel();
							DrinkDriverActivity.CancelData result = JSON.parseObject(arg0,
									DrinkDriverActivity.CancelData.class);
							handler.sendMessage(handler.obtainMessage(result.ok() ? 6 : 7));
						}

					}
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(mContext);
					}
				});
	}

	@Override
	public void onDestroy() {
		try {
			// Cancelling stops further ticks so onFinish cannot post message 8 after the page is
			// gone; clearing isCount ends the status polling.
			isCount = false;
			if (myCount != null) {
				myCount.cancel();
			}
			// 停止滚动图片定时器
			if (timer != null) {
				// Stops the banner rotation. The polling thread sees the cleared isCount when it
				// next wakes, up to 10 seconds later, and then makes no further request.
				timer.cancel();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Back in the wait dialog opens the cancel dialog once per waiting period. Returning false
	 * leaves the key to the dialog's own handling as well.
	 */
	private DialogInterface.OnKeyListener onkey_listener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (isOrdering) {
					isOrdering = false;
					subeditDialog(order_id);
				}
			}
			return false;
		}
	};
	/**
	 * True while waiting for a driver. Cleared when the cancel dialog opens or a status reply is
	 * ok, and set again when the cancel dialog returns to waiting.
	 */
	private boolean isOrdering = true;
	/**
	 * Defaults match the first group with its first option and no tip: order_type "4" and tip
	 * empty.
	 */
	private String order_type="4";
	private String tip="";

	/**
	 * 订单状态定时查询
	 * 
	 * @param order_id
	 *            订单id
	 */
	public void orderStatus(final String order_id) {

		// A plain thread, so the 10-second sleeps never block the main thread. Each pass only
		// starts a request, and the replies arrive through the response handler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Polls every 10 seconds until isCount is cleared. The countdown finishing, a
				// status reply that is ok() or leaving the page clears it, so a full 60 second
				// wait gives about six requests.
				while (isCount) {
					getOrderStatus(order_id);
					try {
						sleep(10*1000);
					} catch (InterruptedException e) {

						e.printStackTrace();
					}

				}
			}

		}.start();
	}

	/**
	 * An ok reply stops the polling, the countdown and further cancel prompts, then sends message
	 * 9. A reply that is not ok changes nothing, so polling continues. Each failed request shows a
	 * failure toast, so an offline phone gets one toast every 10 seconds.
	 */
	private void getOrderStatus(String order_id) {
		RequestParams params=new RequestParams();
		params.put("order_id", order_id);
		String url="Driver_Order/Api/get_order_status";
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String arg0) {
						CouponBean r = JSON.parseObject(arg0, CouponBean.class);
						if (r.ok()) {
							isCount = false;
							isOrdering = false;
							myCount.cancel();
							handler.sendMessage(handler.obtainMessage(9));
						}
					}
					@Override
					public void onFailure(Throwable arg0, String arg1) {
						Tools.toastFailure(mContext);
					}
				});
	}

	//实现RadioGroup的点击事件
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId) {
		case R.id.rb1:
			rb1.setTextColor(this.getResources().getColor(R.color.white));
			rb2.setTextColor(this.getResources().getColor(R.color.text_blue));
			
			rb3.setText(labels1[0]);
			rb4.setText(labels1[1]);
			rb5.setText(labels1[2]);
			
			rb3.setChecked(true);
			order_type ="4";
			break;

		case R.id.rb2:
			rb2.setTextColor(this.getResources().getColor(R.color.white));
			rb1.setTextColor(this.getResources().getColor(R.color.text_blue));
			
			rb3.setText(labels2[0]);
			rb4.setText(labels2[1]);
			rb5.setText(labels2[2]);
			
			rb3.setChecked(true);
			order_type ="7";
			break;
			
		case R.id.rb3://生服1
			if (rb1.isChecked()!=true) {
				order_type ="7";
			}else {
				order_type ="4";
			}
			Log.i("TAG",order_type);
			break;

		case R.id.rb4://代购2
			if (rb1.isChecked()==true) {
				order_type ="5";
			}else {
				order_type ="8";
			}
			Log.i("TAG",order_type);
			break;
			
		case R.id.rb6:
			tip = "5KM";
			rb6.setTextColor(this.getResources().getColor(R.color.white));
			rb7.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb8.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb9.setTextColor(this.getResources().getColor(R.color.text_blue));
			
			break;
		case R.id.rb7:
			tip = "15KM";
			rb6.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb7.setTextColor(this.getResources().getColor(R.color.white));
			rb8.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb9.setTextColor(this.getResources().getColor(R.color.text_blue));
			break;
		
		case R.id.rb8:
			tip = "30KM";
			rb6.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb7.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb8.setTextColor(this.getResources().getColor(R.color.white));
			rb9.setTextColor(this.getResources().getColor(R.color.text_blue));
			break;
			
		case R.id.rb9:
			tip = "长途";
			rb6.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb7.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb8.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb9.setTextColor(this.getResources().getColor(R.color.white));
			
			break;	
		case R.id.rb5://商务3
			if (rb1.isChecked()==true) {
				order_type ="6";
			}else {
				order_type ="9";
			}
			Log.i("TAG",order_type);
			break;
			
		
		}
	}

	//实现复选框的点击事件
	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		if(isChecked==true){
			rb6.setChecked(true);
			
			rb6.setClickable(true);
			rb7.setClickable(true);
			rb8.setClickable(true);
			rb9.setClickable(true);
			
			tip = "5KM";
			rb6.setTextColor(this.getResources().getColor(R.color.white));
			money_checkbox.setTextColor(this.getResources().getColor(R.color.text_blue));
		}else{
			rb6.setChecked(false);
			
			rb6.setClickable(false);
			rb7.setClickable(false);
			rb8.setClickable(false);
			rb9.setClickable(false);
			
			tip = "";
			rb6.setTextColor(this.getResources().getColor(R.color.text_blue));
			rb4.setTextColor(this.getResources().getColor(R.color.white));
			money_checkbox.setTextColor(this.getResources().getColor(R.color.DarkGray));
		}
	}
		

}
