/*
 * Customer login. The login button posts the trimmed phone number and password, along with the
 * customer type, saved city id, device type and push registration id. The server's message is
 * always shown. On success, the login type, user data and balance are stored in preferences and
 * the screen finishes, so callers read the outcome from preferences.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 用户登录：登录后保存用户信息，返回调用的页面
 */
public class CustomLoginActivity extends Activity implements View.OnClickListener {
	private EditText etUsername, etPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_login);
		((TextView) findViewById(R.id.tvTitle)).setText("用户登录");
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPwd = (EditText) findViewById(R.id.etPwd);
		((Button) findViewById(R.id.btnLeft)).setOnClickListener(this);
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnLeft) {
			finish();
			return;
		}
		String tel = etUsername.getText().toString().trim();
		String pwd = etPwd.getText().toString().trim();
		// Only network availability is checked; blank fields are sent as they are.
		if (!NetUtil.checkNet(this)) {
			Tools.toast(getApplicationContext(), getString(R.string.NoSignalException));
			return;
		}
		RequestParams params = new RequestParams();
		params.put("tel", tel);
		// Type 0 marks a customer login, the same value stored by setType on success.
		params.put("type", "0");
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("password", pwd);
		params.put("device_type", "1");
		params.put("registrationid", JPushInterface.getRegistrationID(getApplicationContext()));
		YueDriverHelper.post("User/Api/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				UserBean userBean = JSON.parseObject(result, UserBean.class);
				Tools.toast(getApplicationContext(), userBean.msg);
				if (userBean.ok()) {
					// Saved before finish so the calling screen sees them when it resumes.
					SharedPrefUtil.setType("0");
					SharedPrefUtil.setLoginBean(userBean.data);
					SharedPrefUtil.setDriverAccount(userBean.data.money);
					finish();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
}
