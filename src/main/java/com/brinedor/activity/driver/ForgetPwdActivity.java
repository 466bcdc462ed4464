/*
 * Resets a driver's password in two steps that share one RequestParams field. The code button
 * posts the phone to User/Api/get_captcha; on success it keeps the returned code and that phone
 * number and starts a 60-second countdown. The confirm button checks the form locally against
 * those stored values. It then posts the phone and new password to Driver/Api/forget_password,
 * closing the screen when the server reports success.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.Bean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ForgetPwdActivity extends Activity {
	private Button btnLeft, btn_ok, btn_checkcode;
	private EditText etTel, etPwd, et_checkcode, etPwd2;

	/**
	 * Both stay null until a code request succeeds; since String.equals(null) is false, confirming
	 * before then always fails the code check.
	 */
	private String checkCode = null;
	private String checkTel = null;

	private MyCount myCount;
	/**
	 * Reused by both requests: the tel put during the code request is overwritten with the current
	 * phone, and password is added before the reset request.
	 */
	RequestParams params = new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpwd_activity);
		initView();
		initListener();
	}

	private void initView() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		((TextView) findViewById(R.id.tvTitle)).setText("忘记密码");
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_checkcode = (Button) findViewById(R.id.btn_checkcode);
		etTel = (EditText) findViewById(R.id.tel);
		etPwd = (EditText) findViewById(R.id.pwd);
		et_checkcode = (EditText) findViewById(R.id.et_checkcode);
		etPwd2 = (EditText) findViewById(R.id.pwd2);
	}

	private void initListener() {
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForgetPwdActivity.this.finish();

			}
		});
		btn_checkcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tel = etTel.getText().toString().trim();
				if (TextUtils.isEmpty(tel)) {
					Tools.toast(ForgetPwdActivity.this, "手机号码不能为空！");
				} else {
					getCheckCode(tel);
				}
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okBtnClick();
			}
		});
	}

	/**
	 * 获取验证码
	 * 
	 * @param tel
	 */
	private void getCheckCode(String tel) {
		params.put("tel", tel);
		YueDriverHelper.post("User/Api/get_captcha", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Log.i("registerCode:", response);
				Bean.Common r = JSON.parseObject(response,
						Bean.Common.class);
				// A non-ok response leaves the stored code, phone and button as they were and
				// shows nothing.
				if(r.ok()){
					checkCode = r.data;
					// tel is the number captured at tap time, so editing the phone field
					// afterwards makes the code check in okBtnClick fail.
					checkTel = tel;
					Tools.toast(ForgetPwdActivity.this,"验证码已发送，请注意查收");
					myCount = new MyCount(60000, 1000);
					myCount.start();
				}
			}

			@Override
			public void onFailure(Throwable t, String response) {
				Tools.toastFailure(ForgetPwdActivity.this);
			}
		});
	}

	private void okBtnClick() {
		String code = et_checkcode.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		String pwd2 = etPwd2.getText().toString().trim();
		// Checks run in this order and stop at the first failure: code present, password present,
		// code and phone matching the stored pair, length from 6 to 12 inclusive, confirmation
		// equal. For example, a 5-character password is refused, 6 and 12 characters pass, and 13
		// is refused.
		if (TextUtils.isEmpty(code)) {
			Tools.toast(this, "验证码不能为空！");
			return;
		} else if (TextUtils.isEmpty(pwd)) {
			Tools.toast(this, "密码不能为空！");
			return;
		} else if (!code.equals(this.checkCode) || !etTel.getText().toString().trim().equals(checkTel)) {
			Tools.toast(this, "验证码不正确，请重新输入！");
			return;
		}else if (pwd.length()<6) {
			Tools.toast(this, "密码不能少于6位，请重新输入！");
			return;
		}else if (pwd.length()>12) {
			Tools.toast(this, "密码不能大于12位，请重新输入！");
			return;
		}else if (!pwd.equals(pwd2)) {
			Tools.toast(this, "两次密码不一致！");
			return;
		}
		String tel = etTel.getText().toString().trim();
		params.put("tel", tel);
		params.put("password", pwd);
		YueDriverHelper.post("Driver/Api/forget_password", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Bean.Common r= JSON.parseObject(response, Bean.Common.class); 
						 if(r.ok()){
							 Tools.toast(ForgetPwdActivity.this,r.msg);
							 finish();
				}
			}

			@Override
			public void onFailure(Throwable t, String response) {
				Tools.toastFailure(ForgetPwdActivity.this);
			}
		});
	}

	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btn_checkcode.setText("获取验证码");
			btn_checkcode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 30500 ms left shows as 30秒内有效. Clickability is switched
			// off on each tick and back on in onFinish.
			btn_checkcode.setText(millisUntilFinished / 1000 + "秒内有效");
			btn_checkcode.setClickable(false);
		}
	}
}
