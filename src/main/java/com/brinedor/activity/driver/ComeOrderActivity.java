/*
 * Shows an incoming order to the driver and lets them accept or ignore it within a 60-second
 * window. onCreate reads the order id from the launching intent, takes the driver id from the
 * stored login, and posts a request for the order. Only a reply with status "1" sets the layout,
 * binds views through fillView, fills them through fillData and starts the countdown. Accepting,
 * ignoring or letting the countdown finish stops MessageReceiver's shared player and vibrator,
 * then posts to the server through one shared RequestParams instance. A successful accept opens
 * OrderRunningActivity; any ignore reply closes the screen.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.Bean;
import com.brinedor.bean.OrderBean;
import com.brinedor.bean.OrderCenterBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.receiver.MessageReceiver;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.AlwaysMarqueeTextView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ComeOrderActivity extends Activity implements View.OnClickListener {
	private TextView tvName;
	private TextView tvTel;
	private TextView tvType;
	private TextView tvTime;
	private TextView tvTip,tvRemark,tvOverTime;
	private AlwaysMarqueeTextView tvAllAddr;
	private AlwaysMarqueeTextView tvDestination;
	private TextView addr;
	private Button btnOrder;
	private Button btnIgnorn;
	private TextView time;
	private View view1,view2,view3;
	private LinearLayout llTip,llDestination;
	/**
	 * Shared by all three requests, so a later post still carries keys set by an earlier one; put
	 * with an existing key replaces the value.
	 */
	RequestParams params = new RequestParams();
	String tip;
	private String order_id;
	private String driver_id;
	/**
	 * Created only in the load success handler; the accept and ignore handlers cancel it.
	 */
	private MyCount myCount;// 定时器
	/**
	 * Created on the first accept or confirmed ignore and reused after that.
	 */
	ProgressDialog pd;
	/**
	 * Assigned only when the stored ignore count is above 2; the btnIgnore and btnCancel cases
	 * dismiss it.
	 */
	private Dialog dialog;
	private OrderCenterBean.Data bean;
	/**
	 * Kept so a successful accept can pass departure, destination and tip on to the next screen.
	 */
	OrderBean.Data orderbean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		order_id = getIntent().getStringExtra("order_id");
		driver_id = SharedPrefUtil.getLoginBean().user_id;
		// No content view is set here; the request's success handler sets it, so no view exists
		// until the server answers.
		LoadCurrentOrder(order_id);
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * Must run after setContentView, because findViewById searches the current layout; both
	 * buttons route their clicks to onClick.
	 */
	private void fillView() {
		tvName = (TextView) findViewById(R.id.tvName);
		tvTel = (TextView) findViewById(R.id.tvTel);
		tvType = (TextView) findViewById(R.id.tvType);
		tvTime = (TextView) findViewById(R.id.tvTime);
		addr = (TextView) findViewById(R.id.addr);
		tvAllAddr = (AlwaysMarqueeTextView) findViewById(R.id.tvAllAddr);
		tvRemark=(TextView)findViewById(R.id.tvRemark);
		tvOverTime=(TextView)findViewById(R.id.tvOverTime);
		tvDestination = (AlwaysMarqueeTextView) findViewById(R.id.tvDestination);
		view1 = findViewById(R.id.view1);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		llDestination = (LinearLayout) findViewById(R.id.llDestination);
		time = (TextView) findViewById(R.id.time);
		btnIgnorn = (Button) findViewById(R.id.btnIgnorn);
		btnIgnorn.setOnClickListener(this);
		btnOrder = (Button) findViewById(R.id.btnOrder);
		btnOrder.setOnClickListener(this);
		tvTip = (TextView) findViewById(R.id.tvTip);
		llTip = (LinearLayout) findViewById(R.id.llTip);
	}

	private void LoadCurrentOrder(String order_id) {
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_order/Api/driver_now_order",params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String arg0) {
						OrderBean order=JSON.parseObject(arg0,OrderBean.class);
						// Any status other than "1" shows the server message and closes the screen
						// without ever showing the order.
						if (order.status.equals("1")) {
							// The sound and vibration started here are stopped by either button or
							// by the countdown finishing.
							MessageReceiver.startMPAndVibrator();
							setContentView(R.layout.come_new_order);
							fillView();
							orderbean=order.data;
							fillData(order.data);	
							// 60000 ms total with a tick every 1000 ms; onFinish ignores the order
							// automatically.
							myCount = new MyCount(60000, 1000);
							myCount.start();
						} else {
							Toast.makeText(getApplicationContext(), order.msg, Toast.LENGTH_LONG).show();
							finish();
						}
						super.onSuccess(arg0);
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						super.onFailure(arg0, arg1);
						Tools.toastFailure(getApplicationContext());
					}

				});

	}

	private void fillData(OrderBean.Data bean) {
		if (bean!=null) {
			tvName.setText("服务对象："+bean.contacts);
			tvTel.setText("联系电话："+bean.tel);
			// order_type must be a numeric string here, since Integer.valueOf throws
			// NumberFormatException otherwise; for example "7" shows the distance row and "2"
			// hides it.
			if (Integer.valueOf(bean.order_type)>=4&&Integer.valueOf(bean.order_type)<=9) {
				llTip.setVisibility(View.VISIBLE);
				// TextUtils.isEmpty is true for null or "", so a missing tip shows the
				// long-distance text instead of a number.
				if (!TextUtils.isEmpty(bean.tip)) {					
					tvTip.setText("路程距离："+bean.tip+"KM");
				}else {
					tvTip.setText("路程距离："+"长途");
				}
			}
			else {
				llTip.setVisibility(View.GONE);
			}			
			
			// Types 4 to 9 show destination as the service location, while types 1, 2 and 3
			// show departure.
			if (bean.order_type.equals("1")) {
				// Type 1 is the only branch that copies tip into the field.
				tvType.setText("代驾类型：酒后代驾");
				tip = bean.tip;
				tvTime.setText("指定时间：" + bean.subscribe_time);
				addr.setText("代驾地点：");
				tvAllAddr.setText(bean.departure);
			}
			else if (bean.order_type.equals("4")) {
				tvType.setText("服务类型：及时(生活服务)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("5")) {
				tvType.setText("服务类型：及时(代购缴费)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("6")) {
				tvType.setText("服务类型：及时(商务助理)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("7")) {
				tvType.setText("服务类型：预约(生活服务)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("8")) {
				tvType.setText("服务类型：预约(代购服务)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("9")) {
				tvType.setText("服务类型：预约(商务助理)");
				tvTime.setText("下单时间：" + bean.subscribe_time);
				addr.setText("指定地点：");
				tvAllAddr.setText(bean.destination);
			}
			else if (bean.order_type.equals("2")) {
				tvType.setText("预约类型：商务代驾");
				tvTime.setText("预约时间：" + bean.subscribe_time);
				addr.setText("预约地点：");
				tvAllAddr.setText(bean.departure);							
				// Only type 2 shows the end-time row, together with the remark row and the
				// separators view1 and view3.
				tvOverTime.setVisibility(View.VISIBLE);
				tvRemark.setVisibility(View.VISIBLE);							
				view1.setVisibility(View.VISIBLE);
				view3.setVisibility(View.VISIBLE);
				tvOverTime.setText("结束时间："+bean.end_time);
			} 
			else if (bean.order_type.equals("3")) {
				tvType.setText("预约类型：长途代驾");
				tvTime.setText("预约时间：" + bean.subscribe_time);
				addr.setText("预约地点：");
				tvAllAddr.setText(bean.departure);
				// Type 3 adds the destination row and separator view2, with the remark row and
				// view3.
				llDestination.setVisibility(View.VISIBLE);
				tvRemark.setVisibility(View.VISIBLE);							
				view2.setVisibility(View.VISIBLE);	
				view3.setVisibility(View.VISIBLE);
				tvDestination.setText(bean.destination);
			}
			else if (bean.order_type.equals("5")) {
				tvType.setText("预约类型：酒后代驾");
				tvTime.setText("预约时间：" + bean.subscribe_time);
				addr.setText("预约地点：");
				tvAllAddr.setText(bean.departure);
				llDestination.setVisibility(View.VISIBLE);
				view2.setVisibility(View.VISIBLE);	
				tvDestination.setText(bean.destination);
				tvRemark.setVisibility(View.VISIBLE);
				view3.setVisibility(View.VISIBLE);
			}
		}		
	}

	/**
	 * Inner class, so its callbacks read the activity's time view and its driver and order ids.
	 */
	class MyCount extends CountDownTimer {// 在有效时间内，自动取消订单
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 超时未接单，自动忽略订单
			super.cancel();
			MessageReceiver.mp.stop();
			MessageReceiver.mVibrator.cancel();
			// The ignore request is posted and the activity finishes at once, without waiting for
			// the reply.
			ignoreOrder(driver_id, order_id);
			finish();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59998 ms shows as 59 seconds.
			time.setText("倒计时：" + millisUntilFinished / 1000 + "秒");
		}
	}

	@Override
	public void onClick(View v) {
		// btnIgnore, btnOK and btnCancel are not bound in fillView; they reach here only from
		// views that other code registered with this activity as listener, such as the dialog
		// built below.
		switch (v.getId()) {
		case R.id.btnIgnorn:
			MessageReceiver.mp.stop();
			MessageReceiver.mVibrator.cancel();
			int count = SharedPrefUtil.getIgnoreCount();
			// A stored count of 3 or more asks for confirmation first; a count of 2 or less
			// ignores straight away when the network is up.
			if (count > 2) {
				dialog = DialogUtil.IgnoreSureDialog(this, this, count);
			}else {								
				if (NetUtil.checkNet(getApplicationContext())) {
					ignoreOrder(driver_id, order_id);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.NoSignalException, Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		case R.id.btnOrder:
			MessageReceiver.mp.stop();
			MessageReceiver.mVibrator.cancel();
			// The progress dialog is shown before posting and dismissed in the accept handlers.
			if (NetUtil.checkNet(this)) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				acceptOrder(driver_id, order_id);
			} else {
				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnIgnore:			
			dialog.dismiss();
			break;
		case R.id.btnOK:
			// Confirmed ignore: same network check and progress dialog as accepting, then the
			// ignore request.
			if (NetUtil.checkNet(getApplicationContext())) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				ignoreOrder(driver_id, order_id);		
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.btnCancel:
			dialog.dismiss();
			break;	
		default:
			break;
		}
	}

	// 忽略订单
		public void ignoreOrder(String id, String orderid) {
			// Adds driver_id next to the order_id already in the shared params before posting.
			params.put("driver_id", id);
			params.put("order_id", orderid);
			YueDriverHelper.post("Driver_order/Api/ignore_order", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg0) {
							if (pd != null) {
								pd.dismiss();
							}
							System.out.println("忽略订单：" + arg0);
							// The reply is parsed into Bean.Common; ok() decides which branch
							// runs.
							Bean.Common r = JSON.parseObject(arg0, Bean.Common.class);
							if (r.ok()) {
								// On success the server's data field is taken as the new ignore
								// count; Integer.parseInt throws if it is not a whole number.
								SharedPrefUtil.setIgnoreCount(Integer
										.parseInt(r.data));
								if (dialog != null) {
									dialog.dismiss();
								}

								myCount.cancel();
								finish();
							} else {
								// A rejected ignore still dismisses the dialog, stops the timer
								// and closes the screen; it just leaves the stored count
								// unchanged.
								if (dialog != null) {
									dialog.dismiss();
								}
								myCount.cancel();
								finish();
							}
							super.onSuccess(arg0);
						}

						@Override
						public void onFailure(Throwable arg0, String arg1) {
							if (pd != null) {
								pd.dismiss();
							}
							// On failure the screen stays open and the countdown keeps running, so
							// onFinish can still ignore the order later.
							Tools.toastFailure(getApplicationContext());
						}
					});
		}
	
	//接受订单
		public void acceptOrder(String id, final String order_id) {
			// Overwrites driver_id and order_id in the shared params before posting the accept
			// request.
			params.put("driver_id", id);
			params.put("order_id", order_id);
			YueDriverHelper.post("Driver_order/Api/accept_order", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String arg0) {
							if (pd != null) {
								pd.dismiss();
							}
							System.out.println("接受订单订单：" + arg0);
							Bean.Common r = JSON.parseObject(arg0, Bean.Common.class);
							if (r.ok()) {
								// The timer is cancelled before leaving, so onFinish cannot post
								// an ignore after a successful accept.
								myCount.cancel();
								Intent intent = new Intent();
								intent.setClass(ComeOrderActivity.this,
										OrderRunningActivity.class);
								// NEW_TASK lets the next screen start outside this activity's
								// task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.putExtra("order_id", order_id)
										.putExtra("departure", orderbean.departure).putExtra("destination", orderbean.destination);
								intent.putExtra("tip", orderbean.tip);
								startActivity(intent);	
								finish();
							} else {
								// On refusal the timer stops and a dialog shows the
								// come_order_text message; the screen closes only when its OK
								// button is pressed.
								myCount.cancel();
								final Dialog dialog = DialogUtil
										.chargeSuccesse(
												ComeOrderActivity.this,
												R.drawable.driver_report_bg,
												R.drawable.appeal_cancel,
												getResources()
														.getString(
																R.string.come_order_text),
												ComeOrderActivity.this);
								Button btn_ok = (Button) dialog
										.findViewById(R.id.btn_ok);
								btn_ok.setText("确  定");
								btn_ok.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										finish();										
									}
								});
							}
							super.onSuccess(arg0);
						}

						@Override
						public void onFailure(Throwable arg0, String arg1) {
							// Failure only shows a toast; the screen and countdown stay as they
							// were.
							Tools.toastFailure(getApplicationContext());
						}
					});
		}

}
