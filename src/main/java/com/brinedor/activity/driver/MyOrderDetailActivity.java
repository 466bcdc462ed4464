/*
 * Shows one order fetched by the id passed in the intent and lets the driver accept it or decline
 * it, declining on their behalf when a one-minute countdown runs out. onCreate binds the views
 * through fillView and then calls fillData, which posts the id to the driver_now_order endpoint.
 * When that reply has status "1", initData fills the labels and a MyCount timer starts writing the
 * remaining seconds into tvStartTime. Declining, by button or on expiry, goes through ignoreOrder;
 * accepting runs LoadAcceptOrderTask and, on status "1", opens OrderRunningActivity. Both posts
 * reuse the one params field, so earlier keys stay in it unless they are overwritten.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.Bean;
import com.brinedor.bean.OrderBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.receiver.MessageReceiver;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.AlwaysMarqueeTextView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class MyOrderDetailActivity extends Activity implements View.OnClickListener {
	private String TAG = "MyOrderFragment";
	/**
	 * Holds the application context; the HTTP callbacks and the timer use it for toasts and
	 * NetUtil checks.
	 */
	private static Context mContext;

	private OrderBean bean;
	boolean isLoad = false;

	private TextView tvName, tvTel, tvType, tvTime, addr, tvOverTime, tvDestination , tvRemark;
	private AlwaysMarqueeTextView tvAllAddr;
	private View view1 , view2 , view3;
	
	private Button btnCancel, btnOrder;
	private ImageView rotationImg;
	private TextView tvTip;
	private LinearLayout llTip;

	/**
	 * 订单号
	 */
	private String orderSn;
	
	/**
	 * 用户手机号
	 */
	private String mobile;
	
	/**
	 * llTotal wraps the order panel: it is hidden at start and shown only after a successful load,
	 * then hidden again on a failed load, on accept status "2" or on expiry.
	 */
	public static LinearLayout llDestination,llTotal;

	// 倒计时
	private MyCount myCount;
	private int reclen = 60;
	java.util.Timer timer = new java.util.Timer();

	private boolean isorder = true;
	/**
	 * Shared by LoadCurrentOrder and ignoreOrder, so keys accumulate; putting order_id again
	 * replaces the earlier value.
	 */
	RequestParams params = new RequestParams();
	private String over_time = "";
	/**
	 * Starts as "0" and is replaced by the order's tip in initData, then sent to
	 * OrderRunningActivity as the "tip" extra.
	 */
	String tip = "0";
	private Dialog proDialog;
	private Dialog dialog;
	private Animation operatingAnim;
	/**
	 * start and end are captured in initData only so the accept intent can carry them.
	 */
	String start;
	String end;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_flag);

		mContext = getApplicationContext();
		String order_id = getIntent().getStringExtra("order_id") ;
		// fillView has to run first because the load callback writes into the views and llTotal
		// that fillView binds.
		fillView();
		fillData(order_id);
	}

	/***
	 * 初始化控件
	 */
	private void fillView() {
		// Created here so the HTTP and task callbacks can dismiss it once a reply arrives.
		proDialog = ProDialog.getLoadingDialog(this);
		Button btnLeft = (Button) this.findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText("订单详情");

		tvName = (TextView) this.findViewById(R.id.tvName);
		tvTel = (TextView) this.findViewById(R.id.tvTel);
		tvType = (TextView) this.findViewById(R.id.tvType);
		tvTime = (TextView) this.findViewById(R.id.tvTime);
		addr = (TextView) this.findViewById(R.id.addr);
		tvAllAddr = (AlwaysMarqueeTextView) this.findViewById(R.id.tvAllAddr);
		tvOverTime = (TextView) this.findViewById(R.id.tvOverTime);
		tvDestination = (AlwaysMarqueeTextView) this.findViewById(R.id.tvDestination);
		tvRemark = (TextView) this.findViewById(R.id.tvRemark);
		
		view1 = this.findViewById(R.id.view1);
		view2 = this.findViewById(R.id.view2);
		view3 = this.findViewById(R.id.view3);
		
		llDestination = (LinearLayout) this.findViewById(R.id.llDestination);
		llTotal = (LinearLayout) this.findViewById(R.id.llTotal);
		llTotal.setVisibility(View.GONE) ;
		// MyCount writes the remaining seconds into this view and sets the expiry text on it.
		tvStartTime = (TextView) this.findViewById(R.id.tvStartTime);
		btnCancel = (Button) this.findViewById(R.id.btnCancels);
		btnCancel.setOnClickListener(this);
		btnOrder = (Button) this.findViewById(R.id.btnOrders);
		btnOrder.setOnClickListener(this);
		rotationImg = (ImageView) this.findViewById(R.id.rotation_img);
		tvTip = (TextView) this.findViewById(R.id.tvTip);
		llTip = (LinearLayout) this.findViewById(R.id.llTip);
		changeProgress();
	}

	/**
	 * 加载数据
	 */
	private void fillData(String order_id) {
		if (proDialog == null) {
			proDialog.show();
		}
		LoadCurrentOrder(order_id); // 请求报单详情

	}

	/**
	 * 转动画
	 */
	public void changeProgress() {
		// The linear interpolator keeps the rotation at a constant speed; clearing any earlier
		// animation first (with its exceptions ignored) restarts the spin from the beginning.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		try {
			rotationImg.clearAnimation();
		} catch (Exception e) {
		}
		rotationImg.startAnimation(operatingAnim);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 请求订单详情
	 * 
	 * @param order_id
	 */
	private void LoadCurrentOrder(String order_id) {
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_order/Api/driver_now_order", params, new AsyncHttpResponseHandler() {

			public void onSuccess(String result) {
				if (proDialog != null) {
					proDialog.dismiss(); // 关闭滚动条
				}
				// Parses the whole reply into OrderBean; only status "1" counts as an order still
				// on offer.
				bean = JSON.parseObject(result, OrderBean.class);

				if (bean.status.equals("1")) {
					llTotal.setVisibility(View.VISIBLE) ;
					initData(bean);
					// 60000 ms with a 1000 ms step gives a tick roughly once a second and onFinish
					// after one minute, which declines the order.
					myCount = new MyCount(60000, 1000);
					myCount.start();
				} else {
					Toast.makeText(mContext, bean.msg, Toast.LENGTH_LONG).show();
					llTotal.setVisibility(View.GONE) ;
				}
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// On network failure only a generic toast appears; llTotal stays hidden from
				// fillView.
				Tools.toastFailure(getApplicationContext());
			}
		});
	}

	/**
	 * 填充订单信息
	 */
	private void initData(OrderBean bean) {
		// order_type must be numeric here, or Integer.valueOf throws. Types 4 to 9 show the tip as
		// a distance; for example type "5" with tip "12" shows "路程距离：12KM", and an empty tip shows
		// the long-distance label instead.
		tip = bean.data.tip;
		
		start = bean.data.departure;
		end = bean.data.destination;
		if (!TextUtils.isEmpty(bean.data.order_type)) {
			if (Integer.valueOf(bean.data.order_type) >= 4 && Integer.valueOf(bean.data.order_type) <= 9) {
				llTip.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(bean.data.tip)) {
					tvTip.setText("路程距离：" + bean.data.tip + "KM");
				} else {
					tvTip.setText("路程距离：长途");
				}
			} else {
				llTip.setVisibility(View.GONE);
			}
		}
		// orderSn and mobile are kept for the decline and accept calls and for the accept intent.
		orderSn = bean.data.order_id;
		mobile = bean.data.tel ;
		String order_type = bean.data.order_type;
		tvName.setText("服务对象：" + bean.data.contacts);
		tvTel.setText("联系电话：" + mobile);

		// Type 1 without a subscription shows the departure as the service spot; types 4 to 9 show
		// the destination instead. Types 2 and 3, and type 1 with is_subscribe "1", reveal extra
		// rows. Any other type leaves the layout's default text.
		if (order_type.equals("1") && !bean.data.is_subscribe.equals("1")) {// 立即
			tvType.setText("代驾类型：酒后代驾");
			tvTime.setText("指定时间：" + bean.data.subscribe_time);
			addr.setText("代驾地点：");
			tvAllAddr.setText(bean.data.departure);
		} else if(order_type.equals("4")) {
			tvType.setText("服务类型：及时(生活服务)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if(order_type.equals("5")) {
			tvType.setText("服务类型：及时(代购缴费)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if(order_type.equals("6")) {
			tvType.setText("服务类型：及时(商务助理)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if(order_type.equals("7")) {
			tvType.setText("服务类型：预约(生活服务)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if(order_type.equals("8")) {
			tvType.setText("服务类型：预约(代购缴费)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if(order_type.equals("9")) {
			tvType.setText("服务类型：预约(商务助理)");
			tvTime.setText("下单时间：" + bean.data.subscribe_time);
			addr.setText("指定地点：");
			tvAllAddr.setText(bean.data.destination);
		} else if (order_type.equals("2")) {// 商务代驾
			tvType.setText("预约类型：商务代驾");
			tvTime.setText("预约时间：" + bean.data.subscribe_time);
			addr.setText("预约地点：");
			tvAllAddr.setText(bean.data.departure);
			// Only the business type reveals the end-time row and the view1 divider.
			tvOverTime.setVisibility(View.VISIBLE);
			tvRemark.setVisibility(View.VISIBLE);
			view1.setVisibility(View.VISIBLE);
			view3.setVisibility(View.VISIBLE);
			tvOverTime.setText("结束时间：" + bean.data.end_time);
		} else if (order_type.equals("3")) {// 长途
			tvType.setText("预约类型：长途代驾");
			tvTime.setText("预约时间：" + bean.data.subscribe_time);
			addr.setText("预约地点：");
			tvAllAddr.setText(bean.data.departure);
			// Long-distance orders show a separate destination row, with view2 as its divider.
			llDestination.setVisibility(View.VISIBLE);
			tvRemark.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
			view3.setVisibility(View.VISIBLE);
			tvDestination.setText(bean.data.destination);
		} else if (order_type.equals("1") && bean.data.is_subscribe.equals("1")) {// 预约代驾

			tvType.setText("预约类型：酒后代驾");
			tvTime.setText("预约时间：" + bean.data.subscribe_time);
			llDestination.setVisibility(View.VISIBLE);
			view2.setVisibility(View.VISIBLE);
			tvDestination.setText(bean.data.destination);
			addr.setText("预约地点：");
			tvAllAddr.setText(bean.data.departure);
			tvRemark.setVisibility(View.VISIBLE);
			view3.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Adds driver_id and order_id to the shared params and posts to ignore_order. Any reply that
	 * parses cancels the countdown and closes the screen; r.ok() only decides whether the confirm
	 * dialog is dismissed first. On a network failure nothing happens, so the screen stays open.
	 */
	public void ignoreOrder(String id, String orderid) {
		params.put("driver_id", id);
		params.put("order_id", orderid);
		YueDriverHelper.post("Driver_order/Api/ignore_order", params, new AsyncHttpResponseHandler() {

			public void onSuccess(String result) {
				if (proDialog != null) {
					proDialog.dismiss();
				}
				Bean.Common r = JSON.parseObject(result, Bean.Common.class);
				if (r.ok()) {
					if (dialog != null)
						dialog.dismiss();
					myCount.cancel();
					finish();

				} else {
					myCount.cancel();
					finish();

				}
				super.onSuccess(result);
			}

			public void onFailure(Throwable error, String errorMsg) {
			}

		});
	}

	/**
	 * btnOK, btnIgnore and btnCancel are not bound in fillView; this activity is passed as both
	 * arguments to DialogUtil.IgnoreSureDialog.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		// Confirms the decline: it needs a network connection, then sends the logged-in user id
		// with the stored order number.
		case R.id.btnOK:
			if (NetUtil.checkNet(mContext)) {
				if (proDialog == null) {
					proDialog.show();
				}
				ignoreOrder(SharedPrefUtil.getLoginBean().user_id, orderSn);
			} else {
				Toast.makeText(mContext, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.btnLeft:
			MyOrderDetailActivity.this.finish();
			break;
		case R.id.btnCancels:
			// 取消

			@SuppressWarnings("static-access")
			int count = SharedPrefUtil.getIgnoreCount();
			// A stored ignore count of 3 or more asks for confirmation through a dialog; a count
			// of 2 or less declines at once.
			if (count > 2) {
				dialog = DialogUtil.IgnoreSureDialog(this, this, count);
			} else {
				if (NetUtil.checkNet(mContext)) {
					if (proDialog == null) {
						proDialog.show();
					}
					ignoreOrder(SharedPrefUtil.getLoginBean().user_id, orderSn);
				} else {
					Toast.makeText(mContext, R.string.NoSignalException, Toast.LENGTH_LONG).show();
				}

			}
			break;
		case R.id.btnOrders:

			isorder = false;

			if (NetUtil.checkNet(mContext)) {
				if (proDialog == null) {
					proDialog.show();
				}
				// Accepting runs in an AsyncTask because getAcceptOrder is called synchronously
				// inside doInBackground.
				new LoadAcceptOrderTask(SharedPrefUtil.getLoginBean().user_id, orderSn).execute();
			} else {
				Toast.makeText(mContext, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.btnIgnore:
			// Only closes the confirm dialog; the order stays open and the countdown keeps
			// running.
			dialog.dismiss();
			break;

		case R.id.btnCancel:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here stops onFinish from sending a decline after the screen has been
		// destroyed.
		if (myCount != null)
			myCount.cancel();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 接单
	 */
	class LoadAcceptOrderTask extends AsyncTask<Void, Void, JSONObject> {
		private String driver_id;
		private String order_id;

		protected void onPreExecute() {
			// isLoad stays true from here until onPostExecute resets it, whatever the outcome.
			isLoad = true;
		}

		public LoadAcceptOrderTask(String driver_id, String order_id) {
			this.driver_id = driver_id;
			this.order_id = order_id;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// 调用接口
			JSONObject object = null;
			try {
				object = new YueDriverHelper().getAcceptOrder(driver_id, order_id);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (proDialog != null) {
				proDialog.dismiss();
			}
			if (result != null) {
				String result_code;
				try {
					// Status "2" hides the panel and then falls through to the else branch, which
					// also toasts and closes; only status "1" opens the running-order screen.
					result_code = result.getString("status");
					String msg = result.getString("msg");
					if (result_code.equals("2")) {
						llTotal.setVisibility(View.GONE) ;
					}

					if (result_code.equals("1")) {// 成功
						Toast.makeText(MyOrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						myCount.cancel(); // 倒计时取消
						Intent intent = new Intent(MyOrderDetailActivity.this, OrderRunningActivity.class);
						intent.putExtra("order_id", orderSn).putExtra("departure", start)
								.putExtra("destination", end);
						// The phone number travels under the key "0", and charging is always "1".
						intent.putExtra("0", mobile) ;
						intent.putExtra("charging", "1")
								.putExtra("tip", tip) ;
						startActivity(intent);
						finish();

						// Stops the static sound player and vibrator held on MessageReceiver, once
						// for an accepted order and once for a rejected one.
						if (MessageReceiver.mp != null) {// 关闭语音
							MessageReceiver.mp.stop();
						}
						if (MessageReceiver.mVibrator != null) {

							MessageReceiver.mVibrator.cancel();
						}

					} else {// 失败
						if (myCount != null)
							myCount.cancel(); // 关闭倒计时
						Toast.makeText(MyOrderDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						finish();
						if (MessageReceiver.mp != null) {// 关闭语音
							MessageReceiver.mp.stop();
						}
						if (MessageReceiver.mVibrator != null) {

							MessageReceiver.mVibrator.cancel();
						}
					}
				} catch (Exception e) {
				}

			}
			isLoad = false;

		}
	}

	/**
	 * 计时器
	 */
	private TextView tvStartTime;

	/**
	 * Counts down from the duration given in LoadCurrentOrder; the same instance is cancelled by
	 * accept, by decline and in onDestroy.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			// The text just set makes the check below true, so expiry always hides the panel and,
			// if online, sends the decline, whose reply then closes the screen. Offline, the
			// screen stays open.
			tvStartTime.setText("已过期");
			if (tvStartTime.getText().toString().trim().equals("已过期")) {
				llTotal.setVisibility(View.GONE) ;
				if (NetUtil.checkNet(mContext))
					ignoreOrder(SharedPrefUtil.getLoginBean().user_id, orderSn);
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction; for example, 59990 ms left shows "59".
			tvStartTime.setText(millisUntilFinished / 1000 + "");
		}

	}

}
