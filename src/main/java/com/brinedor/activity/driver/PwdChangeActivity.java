/*
 * Handles a logged-in driver's password change. The account phone number is shown read-only, and
 * the three password fields are checked in order, with only the first failure reported as a toast.
 * When all checks pass and the network is up, a progress dialog is shown and ModifyPwdTask calls
 * the server off the main thread. On status "1" the task opens the login screen and closes this
 * one. On status "0" it shows the server's message, and on no response it shows a generic failure
 * toast.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.SystemException;
import com.brinedor.YueDriverApplication;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;

import org.json.JSONObject;

public class PwdChangeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "PwdChangeActivity";
	private Button btnLeft;
	private TextView tvTitle;
	private ProgressDialog pd;
	private Button btnRight;
	private EditText etUserName, etOriginalPwd, etNewPwd, etRepeatPwd;
	private Button btnSubmit;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwdchange);
		findView();
		fillData();

		((YueDriverApplication) getApplicationContext()).addActivity(this);

	}

	public void findView() {
		// 返回按钮
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("修改密码");
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		etUserName = (EditText) findViewById(R.id.etUsername);
		etOriginalPwd = (EditText) findViewById(R.id.etOriginalPwd);
		etNewPwd = (EditText) findViewById(R.id.etNewPwd);
		etRepeatPwd = (EditText) findViewById(R.id.etRepeatPwd);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		

	}

	public void fillData() {
	 			// The phone number comes from the stored login bean and is made non-focusable, so
	 			// the driver cannot edit which account the change applies to.
	 			etUserName.setText(SharedPrefUtil.getLoginBean().tel);
 			etUserName.setFocusable(false);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
 
		case R.id.btnSubmit:
			
			// All inputs are trimmed, so leading or trailing spaces are never part of the password
			// and a spaces-only entry counts as blank.
			String OriginalPwd = etOriginalPwd.getText().toString().trim();
			String newPwd = etNewPwd.getText().toString().trim();
			String repeatPwd = etRepeatPwd.getText().toString().trim();
			String driverId = SharedPrefUtil.getLoginBean().user_id;
			String tel=SharedPrefUtil.getLoginBean().tel;
			
			// The checks form an else-if chain, so the order decides which message appears.
			// Example: a blank original password is reported even if the new passwords also
			// differ.
			if (StringUtil.isBlank(OriginalPwd)) {
				Toast.makeText(this, "原始密码不能为空", Toast.LENGTH_LONG).show();
				
			} else if(StringUtil.isBlank(newPwd)){
				Toast.makeText(this, "新密码不能为空", Toast.LENGTH_LONG).show();
			}else if(!(StringUtil.isBlank(newPwd))&&newPwd.length()<6||newPwd.length()>12){
				Toast.makeText(this, "新密码不能小于6位", Toast.LENGTH_LONG).show();
			} else if (StringUtil.isBlank(repeatPwd)) {
				Toast.makeText(this, "重复密码不一致", Toast.LENGTH_LONG).show();
			} else if (!repeatPwd.equals( newPwd)) {
				Toast.makeText(this, "2次密码不一致", Toast.LENGTH_LONG).show();
			} else if (NetUtil.checkNet(this)) {
				// The dialog is created once and reused on later submits. onPostExecute dismisses
				// it whatever the outcome.
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage("正在加载中");
				}
				pd.show();
				new ModifyPwdTask(driverId, OriginalPwd,newPwd).execute();
			} else {
				Toast.makeText(this, R.string.NoSignalException,
						Toast.LENGTH_LONG).show();
			}
			
			
			break;
		case R.id.btnLeft:
			finish();
			break;

		default:
			break;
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

	/**
	 * Holds the ids and passwords captured at submit time, so edits made while the request runs do
	 * not affect it.
	 */
	class ModifyPwdTask extends AsyncTask<Void, Void, JSONObject> {

		private String driverId;
		private String password;
		private String newPwd;

		public ModifyPwdTask(String driverId, String password,String newPwd) {
   			this.driverId = driverId;
			this.password = password;
			this.newPwd=newPwd;	
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// A SystemException is swallowed and leaves object null, which onPostExecute
				// reports as the generic failure toast.
				object = new YueDriverHelper().ModifyPwd(driverId, password,newPwd);

			} catch (SystemException e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			Log.i(TAG, "修改密码：  "+result);
			if (pd != null) {
				pd.dismiss();
			}
			if (result != null) {
				try { 
					// getString throws if "status" or "msg" is missing. The empty catch then drops
					// it, so the driver sees no message, but the dialog has already been
					// dismissed.
					String result_code = result.getString("status");
					if (result_code.equals("1")) {
						String msg = result.getString("msg");
						Toast.makeText(PwdChangeActivity.this, msg,
								Toast.LENGTH_LONG).show();
						Intent intent = new Intent(PwdChangeActivity.this,
								LoginActivity.class);
						// Opens the login screen with the LOGINTYP extra set to "1" and finishes
						// this activity, so Back does not return to the password form.
						intent.putExtra(Constants.LOGINTYP, "1");
						startActivity(intent);
						finish();

					} else if (result_code.equals("0")) {
						String msg = result.getString("msg");
						Toast.makeText(PwdChangeActivity.this, msg,
								Toast.LENGTH_LONG).show();

					}

				} catch (Exception e) {
				}

			} else {
				Toast.makeText(PwdChangeActivity.this, "失败", Toast.LENGTH_LONG)
						.show();
			}

		}
	}
}
