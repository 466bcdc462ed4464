/*
 * Shows the settlement details of one order and lets the driver either carry on working or log
 * out. The order id arrives as an intent extra, a progress dialog is shown, and the order_settle
 * endpoint is posted; its JSON reply is parsed into OrderDetailBean and written into the text
 * views. Continuing returns to MainTabActivity and resumes push delivery. Logging out first asks
 * for confirmation, then posts the logout request, clears the stored user, stops LocationService
 * and exits the app.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.bean.OrderDetailBean;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.AndroidUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class OrderDetailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "OrderDetailActivity";
	/**
	 * Created lazily by fillDate and dismissed by both callbacks of the detail request.
	 */
	private ProgressDialog pd;
	private Button btnLeft;
	private TextView tvTitle;
	private TextView tvOrderSign;
	private TextView tvCustomerName;
	private TextView tvPhone;
	private TextView tvMile;
	private TextView tvWaitTime;
	private TextView tvMoney;
	private TextView tvAppointTime;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private Button btnContinue;
	private Button btnExit;
	private String order_id;
	/**
	 * Used only by loginout; loadOrderDetail builds its own local RequestParams instead.
	 */
	private RequestParams params;
	private TextView tvUnit;
	private TextView tvAccountMoney;
	private TextView tvSMoney;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail);
		// May be null if the extra is absent; it is still posted as the order_id parameter.
		order_id=getIntent().getStringExtra("order_detail");
		params=new RequestParams();
		// Views must be bound before fillDate, because the request callback writes straight into
		// them.
		fillview();
		fillDate();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	/**
	 * 控件赋予
	 */
	private void fillview() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnLeft.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("订单详情");
		tvOrderSign = (TextView) findViewById(R.id.tvOrderSign);
		tvAppointTime = (TextView) findViewById(R.id.tvAppointTime);
		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		tvEndTime = (TextView) findViewById(R.id.tvEndTime);
		tvMoney = (TextView) findViewById(R.id.tvMoney);
		tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		btnContinue = (Button) findViewById(R.id.btnContinue);
		btnContinue.setOnClickListener(this);
		btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(this);
		tvSMoney=(TextView) findViewById(R.id.tvSMoney);
		tvMile=(TextView) findViewById(R.id.tvMile);
		tvWaitTime=(TextView) findViewById(R.id.tvWaitTime);
		tvAccountMoney=(TextView) findViewById(R.id.tvAccountMoney);
		tvUnit=(TextView) findViewById(R.id.tvUnit);
	}

	private void fillDate() {
		// Reuses one dialog, so calling fillDate again shows the existing dialog rather than
		// stacking a second one.
		if (pd == null) {
			pd = new ProgressDialog(this);
			pd.setMessage("正在加载...");
		}
		pd.show();
		loadOrderDetail(order_id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnContinue:
			Intent intent=new Intent(this,MainTabActivity.class);
			startActivity(intent);
			finish();
			// Push delivery is resumed only on this path, not when the driver logs out.
			JPushInterface.resumePush(this);
			break;
		case R.id.btnExit:
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.msg);
			ab.setMessage(R.string.logout);
			// Logout runs only after the driver confirms; cancelling just closes the dialog.
			ab.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							loginout();
						}
					});
			ab.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = ab.create();
			alert.show();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void loadOrderDetail(String order_id) {
		// This local shadows the field, so each detail request carries only order_id.
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		Log.i(TAG, "http://www.api.example/Api.php/Driver_order/Api/order_settle?"
				+ params.toString());
		YueDriverHelper.post("Driver_order/Api/order_settle", params,
				new AsyncHttpResponseHandler() {

					// Runs on the main thread, so the views can be updated directly.
					public void onSuccess(String result) {
						if (pd != null) {
							pd.dismiss();
						}
						Log.i(TAG, "订单详情：" + result);
						OrderDetailBean orderBean = JSON.parseObject(result,
								OrderDetailBean.class);
						// A status of "1" means success and fills the views; any other status
						// shows the server's msg in a toast and leaves the views empty.
						if (orderBean.status.equals("1")) {
							tvOrderSign.setText("订单号     "
									+ orderBean.data.order_sn);
							tvCustomerName.setText(orderBean.data.contacts);
							tvPhone.setText(orderBean.data.tel);
							tvEndTime.setText(orderBean.data.end_time);
							tvMile.setText(orderBean.data.mileage+"公里");
							tvWaitTime.setText(orderBean.data.wait_time+"分钟");
							tvMoney.setText(orderBean.data.total_price);
							tvAccountMoney.setText("账户余额："+orderBean.data.money+"元");
							// Order type "4" is priced in a different unit, so the label beside
							// the total switches from the currency sign to "点".
							if (orderBean.data.order_type.equals("4")) {
								tvUnit.setText("点");
							}else {
								tvUnit.setText("元");
							}
							// Caches the balance so other screens can read it without a further
							// request.
							SharedPrefUtil.setDriverAccount(orderBean.data.money);
						} else {
							Toast.makeText(getApplicationContext(),
									orderBean.msg, Toast.LENGTH_SHORT).show();
						}
						super.onSuccess(result);
					}

					// Dismisses the dialog here too, so a network failure never leaves the spinner
					// on screen.
					public void onFailure(Throwable error, String errorMsg) {
						if (pd != null) {
							pd.dismiss();
						}
						Log.d(TAG, "onFailure()" + errorMsg);
						Tools.toastFailure(OrderDetailActivity.this
								.getApplicationContext());
					}
				});
	}

	private void loginout() {
		// put replaces any earlier driver_id, so repeated logout attempts reuse the field without
		// adding duplicate keys.
		params.put("driver_id",
				SharedPrefUtil.getLoginBean().user_id);

		YueDriverHelper.post("Driver/Api/logout", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(String result) {

						UserBean r = JSON.parseObject(result, UserBean.class);
						// On success the steps run in order: show the message, clear the saved
						// user so the next launch starts logged out, stop location tracking, then
						// exit the app. On refusal only the message is shown and the session
						// stays.
						if (r.ok()) {
							Tools.toast(getApplicationContext(), r.msg);
							SharedPrefUtil.clearUserBean();
							stopService(new Intent(getApplicationContext(),LocationService.class));
							AndroidUtil.exitApp(getApplicationContext());
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String errorMsg) {
						// On failure nothing is cleared, so the driver stays logged in.
						Tools.toastFailure(getApplicationContext());
					}

				});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
