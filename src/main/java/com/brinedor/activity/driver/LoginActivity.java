/*
 * Driver sign-in screen. onCreate reads the push registration id, the login type passed in and the
 * cached city. fillView then wires the widgets, and initDate restores the saved phone number, plus
 * the password if the remember flag is set. Tapping login posts the credentials, city and push
 * identifiers through YueDriverHelper. A status of "1" stores the session, opens either the
 * order-range setup or the main tabs, and queues a tag registration on mHandler. mHandler and
 * mTagsCallback form a loop: the handler sets push tags, and the callback re-posts the same
 * message a minute later when the push service reports a timeout.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ExampleUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Set;

public class LoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String TAG = "LoginActivity";
	private EditText etUsername, etPwd;
	private TextView tvTitle, tvFindPwd;
	private Button btnLeft, btnRight, btnCancel, btnLogin, btnRegist;
	private CheckBox cbPwd;
	private String imei, logintype, city_id;
	private ProgressDialog pd;
	/**
	 * Fetched once in onCreate and sent as the "registrationid" field of every login request from
	 * this screen.
	 */
	String registrationId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.login);
		registrationId = JPushInterface.getRegistrationID(getApplicationContext());
		Log.i(TAG, "极光id" + registrationId);
		imei = Settings.Secure.getString(getContentResolver(), "android_id");
		// Login type passed in by the caller; it is written to preferences only after a successful
		// login.
		logintype = getIntent().getStringExtra(Constants.LOGINTYP);
		city_id = SharedPrefUtil.getCityId();
		// A missing or blank extra falls back to "1".
		if (StringUtil.isBlank(logintype)) {
			logintype = "1";
		}
		// fillView must run before initDate, because initDate writes into the views fillView looks
		// up, and its setChecked call fires the checkbox listener registered there.
		fillView();
		initDate();
		// Checks the network once at start; with no connection, pressing the dialog's button ends
		// the whole process through System.exit(0).
		DialogToast();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	private void fillView() {
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPwd = (EditText) findViewById(R.id.etPwd);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnRegist = (Button) findViewById(R.id.btnRegist);
		btnRegist.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("司机登录");
		tvFindPwd = (TextView) findViewById(R.id.tvFindPwd);
		tvFindPwd.setOnClickListener(this);
		cbPwd = (CheckBox) findViewById(R.id.cbPwd);
		cbPwd.setOnCheckedChangeListener(this);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(SharedPrefUtil.getCityName());
		btnRight.setOnClickListener(this);
	}

	private void initDate() {
		etUsername.setText(SharedPrefUtil.getDriverBean().tel);
		SharedPrefUtil.getSavePwd();
		// The password field is filled only when the remember flag is set, even though a
		// successful login always stores the password together with the phone number.
		if (SharedPrefUtil.getSavePwd()) {
			etPwd.setText(SharedPrefUtil.getDriverBean().pwd);
			cbPwd.setChecked(true);
		}

	}

	private void DialogToast() {
		// 没网给出提示
		if (!NetUtil.checkNet(this)) {
			new AlertDialog.Builder(this).setTitle("该软件必须在有网络的情况下使用").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			}).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel:
			etUsername.setText(null);
			etPwd.setText(null);
			break;
		case R.id.btnLeft:
			DialogUtil.collapseSoftInputMethod(this);
			finish();
			break;
		// The city picker opens with request code 100 and role_type 1; the choice comes back
		// through onActivityResult.
		case R.id.btnRight:
			Intent intent = new Intent(this, ProvinceAndCityActivity.class);
			intent.putExtra("role_type", 1);
			startActivityForResult(intent, 100);
			break;
		case R.id.btnLogin:
			String username = etUsername.getText().toString().trim();
			String pwd = etPwd.getText().toString().trim();

			// Only the city is checked locally; the trimmed phone number and password are sent as
			// they are, and the server's status decides the outcome.
			if (StringUtil.isBlank(city_id)) {
				Tools.toast(getApplicationContext(), "请选择当前城市");
				return;
			}
			if (NetUtil.checkNet(this)) {
				// The progress dialog is built on first use and reused on later taps; both
				// response callbacks dismiss it.
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				LoadLogin(username, pwd);
			} else {
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tvFindPwd: {
			Intent intent2 = new Intent(this, ForgetPwdActivity.class);
			startActivity(intent2);
		}
			break;
		case R.id.btnRegist: {
			intent = new Intent(this, DriverRegisterActivity.class);
			startActivity(intent);
		}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// A cancelled pick leaves city_id and the button text unchanged.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 100:
				// city_id takes the returned value even when it is blank, which makes the next
				// login tap stop at the city check; the button text changes only for a non-blank
				// name.
				city_id = data.getStringExtra("cityid");
				String cityname = data.getStringExtra("cityname");
				if (!StringUtil.isBlank(cityname))
					btnRight.setText(cityname);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Builds a form post to "User/Api/login" with the phone number, password, city id, both push
	 * identifiers and a device type of "1"; the reply arrives asynchronously in the handler below.
	 */
	public void LoadLogin(final String tel, final String pwd) {
		RequestParams params = new RequestParams();
		String url = "User/Api/login";
		params.put("tel", tel);
		params.put("type", "1");
		params.put("city_id", city_id);
		params.put("password", pwd);
		// 记录用户的百度push信息
		params.put("b_user_id", SharedPrefUtil.getPushInfo().getUserId());
		params.put("b_channel_id", SharedPrefUtil.getPushInfo().getChannelId());
		// "device_type":手机类型（安卓为1）
		params.put("device_type", "1");
		params.put("registrationid", registrationId);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "司机登录：" + result + "push：" + SharedPrefUtil.getPushInfo().getUserId() + "   " + SharedPrefUtil.getPushInfo().getChannelId() + "RegistrationId" + JPushInterface.getRegistrationID(getApplicationContext()));
				if (pd != null)
					pd.dismiss();
				// The body is parsed into UserBean and its status, msg and data are read; status
				// must be present because equals is called on it.
				final UserBean userBean = JSON.parseObject(result, UserBean.class);
				String msg = userBean.msg;
				// Status "1" means success: the login type, the returned user data, the typed
				// phone and password, and the account balance are all written to preferences
				// before the next screen is started, so that screen can read them.
				if (userBean.status.equals("1")) {
					SharedPrefUtil.setType(logintype);
					SharedPrefUtil.setLoginBean(userBean.data);
					SharedPrefUtil.setDriverBean(tel, pwd);
					SharedPrefUtil.setDriverAccount(userBean.data.money);
					Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
					// 是否设置抢单范围
					String dis = SharedPrefUtil.getDistance();
					// With no grab-order distance stored yet, the driver goes to
					// OrderRangeSetActivity with flag "1"; otherwise straight to MainTabActivity.
					if (StringUtil.isBlank(dis)) {
						Intent intent = new Intent(LoginActivity.this, OrderRangeSetActivity.class);
						intent.putExtra("order_range_set_string", "1");
						startActivity(intent);
					} else {
						Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
						startActivity(intent);
					}
					// Message 1 carries the tag set from ExampleUtil.setTag() to mHandler, which
					// registers it with JPush. It is queued before finish(), and the handler picks
					// it up on a later pass of the main thread's message queue.
					mHandler.sendMessage(mHandler.obtainMessage(1, ExampleUtil.setTag()));
					finish();
				} else {
					Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
				}
				// Reached for both success and failure statuses, after the dialog has already been
				// dismissed.
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable error, String errorMsg) {
				// Network or HTTP failure: only the generic failure toast is shown, and the typed
				// fields stay filled for another try.
				Log.d(TAG, "onFailure()" + errorMsg);
				if (pd != null)
					pd.dismiss();
				Tools.toastFailure(getApplicationContext());
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// JPush's resume and pause hooks are paired with the activity lifecycle here.
		JPushInterface.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}

	// 用来接收设置tag和alias返回结果
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		// Result of setAliasAndTags. Code 0 only logs. Code 6002, which the log text describes as
		// a timeout, re-sends message 1 with the same tags after 60 000 ms, but only if
		// ExampleUtil reports a connection. Any other code is logged as an error with no retry.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				if (ExampleUtil.isConnected(getApplicationContext())) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(1, tags), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Created with the activity on the main thread, so its messages run there; message 1 is the
	 * only one acted on.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Log.d(TAG, "Set tags in handler." + msg.obj);
				// msg.obj must be a Set<String>, as both senders supply. The alias argument is
				// null, so only the tags are taken from the message.
				JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, mTagsCallback);
				break;
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The choice is written to preferences at once rather than at login, so it holds even if
		// the next login fails.
		if (isChecked) {
			SharedPrefUtil.setSavePwd(true);
		} else {
			SharedPrefUtil.setSavePwd(false);
		}

	}

}
