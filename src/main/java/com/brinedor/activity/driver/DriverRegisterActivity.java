/*
 * Collects a driver's phone number, an SMS verification code, a password and an optional referrer
 * number, then passes them on to DriverCompleteInfoActivity. Tapping the get-code button posts the
 * number to User/Api/get_captcha. On success, the returned code and the number it was sent to are
 * kept in fields, and a 60-second countdown locks the button. The next button checks the typed
 * code and number against those fields locally before moving on, so a code must be requested
 * first.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.Bean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;

public class DriverRegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private Button btnLeft, btnGetCode, btnLogin, btnNext;
	private EditText etUsername, etPwd, etCode, etRecommendTel;
	private TextView tvTitle;

	/**
	 * Created on the first code request and reused afterwards; both response callbacks in GetCode
	 * dismiss it.
	 */
	private ProgressDialog pd;
	/**
	 * Code returned by the captcha request, null until one succeeds; since String.equals(null) is
	 * false, no typed code can pass the check in onClick before a request has succeeded.
	 */
	private String code;
	/**
	 * Phone number the stored code was sent to; editing the number after requesting a code makes
	 * the next step refuse even a correct code.
	 */
	private String codeTel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_regist);
		fillView();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	private void fillView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("司机用户注册");
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		btnGetCode = (Button) findViewById(R.id.btnGetCode);
		btnGetCode.setOnClickListener(this);
		etCode = (EditText) findViewById(R.id.etCode);
		etPwd = (EditText) findViewById(R.id.etPwd);
		etRecommendTel = (EditText) findViewById(R.id.etRecommendTel);
		etUsername = (EditText) findViewById(R.id.etUsername);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnGetCode:
			String tel = etUsername.getText().toString().trim();
			if (StringUtil.isBlank(tel)) {
				Tools.toast(getApplicationContext(), "手机号码不能为空！");
			} else {
				if (NetUtil.checkNet(DriverRegisterActivity.this)) {
					if (pd == null) {
						pd = new ProgressDialog(DriverRegisterActivity.this);
						pd.setMessage(getString(R.string.loading));
					}
					pd.show();
					GetCode(tel);
				} else {
					Toast.makeText(DriverRegisterActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		case R.id.btnNext:
				String username = etUsername.getText().toString().trim();
				String code = etCode.getText().toString().trim();
				String recommendTel = etRecommendTel.getText().toString().trim();
				String pwd = etPwd.getText().toString().trim();
				if (StringUtil.isBlank(username)) {
					Tools.toast(getApplicationContext(), "手机号码不能为空！");
				}else if(recommendTel.equals(username)){
					Tools.toast(this,"邀请人号码不能是自己哦！");
				}else if (!code.equals(this.code) || !username.equals(codeTel)) {
					Tools.toast(this, "验证码不正确，请重新输入！");
				}
					else {
					// Extras are keyed username, code, pwd and recommendTel; the receiving screen
					// has to read these exact keys.
					Bundle bundle = new Bundle();
					 bundle.putString("username", username);
					 bundle.putString("code", code);
					 bundle.putString("pwd", pwd);
					 bundle.putString("recommendTel", recommendTel);
					Intent intent2 = new Intent(this,DriverCompleteInfoActivity.class);
					intent2.putExtras(bundle);
					startActivity(intent2);
				}
			break;
		default:
			break;
		}
	}

	private void GetCode(String tel) {
		// The tel value goes into YueDriverHelper.params, the params object held by the helper,
		// not a fresh RequestParams.
		YueDriverHelper.params.put("tel", tel);
		YueDriverHelper.post("User/Api/get_captcha", YueDriverHelper.params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "获取验证码：" + result);
				if(pd != null)
					pd.dismiss();
				// ok() on the parsed Bean.Common chooses between storing the code and starting the
				// countdown, or toasting the server's msg.
				Bean.Common bean = JSON.parseObject(result, Bean.Common.class);
				if (bean.ok()) {
					 code = bean.data;
					 // tel is the number captured when the button was tapped, not the field's
					 // current text.
					 codeTel = tel;
					Tools.toast(getApplicationContext(), "验证码已发送，请注意查收！");
					// 60000 ms in total with a tick every 1000 ms, so the button counts down
					// seconds for about a minute.
					MyCount myCount = new MyCount(60000, 1000);
					myCount.start();
				} else {
					Tools.toast(getApplicationContext(), bean.msg);
				}
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Log.d(TAG, "onFailure()" + strMsg);
				if(pd != null)
					pd.dismiss();
				Tools.toastFailure(getApplicationContext());
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the original label and makes the button clickable again once the minute is
			// up.
			super.cancel();
			btnGetCode.setText("获取验证码");
			btnGetCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction: 45300 ms left shows as 45s后获取. The button is
			// made unclickable on every tick so another request cannot start during the countdown.
			btnGetCode.setText(millisUntilFinished / 1000 + "s" + "后获取");
			btnGetCode.setClickable(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
