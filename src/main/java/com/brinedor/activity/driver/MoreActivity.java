/*
 * Driver profile center. findView wires the header, the menu rows and the logout button. Every
 * onResume reloads the profile from "Driver/Api/driver_info" and re-checks the GPS provider. The
 * profile load and logout share one lazily created progress dialog, shown before each post and
 * dismissed in either callback. Logout posts to "Driver/Api/logout"; when the server accepts, it
 * clears the stored user, resets the login type to "0", exits the app and stops the location
 * service.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.ChargeBean;
import com.brinedor.bean.ProfileBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.AndroidUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class MoreActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "MoreActivity";
	private Button btnLeft, btnRight;
	private TextView tvTitle, tvVersion,tvName,tvNumber,tvGrade,tvPhone,tvYesMoney,tvMonthMoney,tvTotalMoney,tvUsername,tvGps,tvOrder;
	private FrameLayout flInform;
	private LinearLayout llFeedBack, llComment;
	public static TextView tvInfoMsg;
	private Button btnExist;
	private LinearLayout llPwd,llOrder,llVoice;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_set);
		findView();
		// 添加activity到list集合
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	public void findView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("个人中心");
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		llPwd = (LinearLayout) findViewById(R.id.llPwd);
		llPwd.setOnClickListener(this);
		llComment = (LinearLayout) findViewById(R.id.llComment);
		llComment.setOnClickListener(this);
		tvName=(TextView)findViewById(R.id.tvName);
		tvNumber=(TextView)findViewById(R.id.tvNumber);
		tvGrade=(TextView)findViewById(R.id.tvGrade);
		tvPhone=(TextView)findViewById(R.id.tvPhone);
		tvYesMoney=(TextView)findViewById(R.id.tvYesMoney);
		tvMonthMoney=(TextView)findViewById(R.id.tvMonthMoney);
		tvTotalMoney=(TextView)findViewById(R.id.tvTotalMoney);
		btnExist = (Button) findViewById(R.id.btnExist);
		btnExist.setOnClickListener(this);
	}
	/**
	 * Needs a stored login bean, because its user_id is sent as driver_id; without a network only
	 * a toast appears, and the fields keep their last values.
	 */
	public void fillData() {
		if (NetUtil.checkNet(this)) {
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.loading));
			}
			pd.show();
			LoadData(SharedPrefUtil.getLoginBean().user_id);
		} else {
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Runs on first show and on every return from another screen, so changes made elsewhere show
	 * up here; the user name comes from the cached login bean, not from the response.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		fillData();
		tvUsername=(TextView)findViewById(R.id.tvUsername);
		tvUsername.setText(SharedPrefUtil.getLoginBean().user_name);
		
		tvGps=(TextView)findViewById(R.id.tvGps);

		// Reports only whether the GPS provider is enabled in settings, not whether a position fix
		// is available.
		LocationManager statusCheck = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (statusCheck.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			tvGps.setText("GPS连接正常");
		}else{
			tvGps.setText("GPS连接异常");
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.llComment:
			intent = new Intent(MoreActivity.this, DriverCommentsActivity.class);
			startActivity(intent);
			break;
		case R.id.btnLeft:
			finish();
			break;
		case R.id.llPwd:
			intent = new Intent(MoreActivity.this, PwdChangeActivity.class);
			startActivity(intent);
			break;
		// Logout reuses the same progress dialog as the profile load.
		case R.id.btnExist:
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.loading));
			}
			pd.show();
			LoadLoginout(SharedPrefUtil.getLoginBean().user_id);
			break;
		}
	}
	/**
	 * Posts driver_id to "Driver/Api/driver_info". On status "1", each field is set through
	 * Html.fromHtml so its value is drawn in color #499DDB after its label; for example, a star of
	 * 4 shows as "等级： 4星" with "4星" colored. On any other status the fields are left as they were.
	 */
	private void LoadData(final String id){
		RequestParams params = new RequestParams();
		params.put("driver_id",id);
		YueDriverHelper.post("Driver/Api/driver_info", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						if (pd != null)
							pd.dismiss();
						Log.i(TAG, "司机订单中心：" + result);
						final ProfileBean profileBean = JSON.parseObject(result, ProfileBean.class);
						final String msg = profileBean.msg;
						if (profileBean.status.equals("1")) {
							tvName.setText(Html.fromHtml("姓名： <font color=#499DDB>"+profileBean.data.user_name+"</font>"));

							tvNumber.setText(Html.fromHtml("工号： <font color=#499DDB>"+profileBean.data.driver_sn+"</font>"));

                            tvGrade.setText(Html.fromHtml("等级： <font color=#499DDB>"+profileBean.data.star+"星</font>"));

                            tvPhone.setText(Html.fromHtml("工作手机： <font color=#499DDB>"+profileBean.data.tel+"</font>"));

                            tvYesMoney.setText(Html.fromHtml("<font color=#499DDB>"+profileBean.data.yesterday_money+"</font>元"));

                            tvMonthMoney.setText(Html.fromHtml("<font color=#499DDB>"+profileBean.data.month_money+"</font>元"));

                            tvTotalMoney.setText(Html.fromHtml(" <font color=#499DDB>"+profileBean.data.total_money+"</font>元"));
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String errorMsg) {
						if (pd != null)
							pd.dismiss();
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	private void LoadLoginout(String id) {
		RequestParams params = new RequestParams();
		params.put("driver_id", id);
		YueDriverHelper.post("Driver/Api/logout", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						if (pd != null)
							pd.dismiss();
						System.out.println("司机注销："+result);
						ChargeBean commonBean = JSON.parseObject(result,
								ChargeBean.class);
						String msg = commonBean.msg;
						// Success here is decided by ChargeBean.ok(), not by comparing status with
						// "1" as LoadData does.
						if (commonBean.ok()) {
							// Stored user data is cleared and the type set to "0" before exitApp
							// runs; the login screen writes its own type back only after a
							// successful sign-in.
							SharedPrefUtil.clearUserBean();
							SharedPrefUtil.setType("0");
							AndroidUtil.exitApp(getApplicationContext());
							// LocationService is stopped after exitApp returns, using the
							// application context.
							stopService(new Intent(getApplicationContext(),
									LocationService.class));
						} else {
							Toast.makeText(MoreActivity.this, msg,
									Toast.LENGTH_LONG).show();
							Log.i(TAG, ""+result);
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String errorMsg) {
						if (pd != null)
							pd.dismiss();
						Tools.toastFailure(getApplicationContext());
					}
				});

	}
}
