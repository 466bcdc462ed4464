/*
 * Lets a logged-in driver recommend another person as a driver. fillView binds the views and
 * registers this activity as click and radio listener, and the radio group keeps sex current. A
 * submit click checks name and phone, shows a progress dialog and calls LoadData. LoadData posts
 * the form, and its handler dismisses the progress dialog, then shows either a confirmation dialog
 * or a toast with the server message.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.ChargeBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 推荐司机
 */
public class RecommendDriverActivity extends Activity implements OnClickListener,OnCheckedChangeListener{
	private TextView tvTitle;
	private Button btnLeft;
	private RadioGroup rgroup;
	private EditText etTel;
	private EditText etName;
	/**
	 * Starts at 1, so a submit that never touches the radio group sends the male value;
	 * onCheckedChanged overwrites it.
	 */
	private String sex="1";//默认1--男,女--0
	private Button btnSubmit;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_driver);
		fillView();
	}
	private void fillView() {
		rgroup=(RadioGroup)findViewById(R.id.rgroup);
		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("推荐司机");
		rgroup.setOnCheckedChangeListener(this);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		etTel=(EditText)findViewById(R.id.etTel);
		etName=(EditText)findViewById(R.id.etName);
	}
	/**
	 * Created on the first valid submit and reused afterwards; both response callbacks dismiss it.
	 */
	private ProgressDialog pd;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			
			String name=etName.getText().toString().trim();
			String tel=etTel.getText().toString().trim();
			// Each break leaves the switch, so a missing name or phone shows a toast and sends
			// nothing; name is checked first.
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(getApplicationContext(), "请输入被推荐人的姓名", Toast.LENGTH_LONG).show();
				break;
			}
			if (TextUtils.isEmpty(tel)) {
				Toast.makeText(getApplicationContext(), "请输入被推荐人的手机号", Toast.LENGTH_LONG).show();
				break;
			}
			// When the network check returns false, no dialog is shown and no request is sent.
			if (NetUtil.checkNet(getApplicationContext())) {
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage("正在提交...");
				}
				pd.show();	
				// The logged-in user's id goes out as driver_id, marking who made the
				// recommendation.
				LoadData(tel, sex, SharedPrefUtil.getLoginBean().user_id, name);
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
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves sex at its previous value.
		switch (checkedId) {
		case R.id.rbman:
			sex="1";
			break;
		case R.id.rbFemen:
			sex="0";
			break;
		default:
			break;
		}
		
	}
	/**
	 * The sex parameter shadows the field, and onClick passes the field's value at submit time.
	 * name is final so the success callback can put it in the dialog text.
	 */
	private void LoadData(String tel, String sex, String driver_id,final String name) {
		RequestParams params = new RequestParams();
		params.put("name", name);
		params.put("tel", tel);
		params.put("sex", sex);
		params.put("driver_id", driver_id);
		params.put("city_id", SharedPrefUtil.getCityId());
		YueDriverHelper.post("Driver/Api/recommend_driver", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				if (pd != null) {
					pd.dismiss();
				}
				System.out.println("推荐司机："+result);
				// The body is parsed as JSON into ChargeBean, and ok() chooses between the success
				// dialog and a toast of msg.
				ChargeBean commonBean = JSON.parseObject(result,ChargeBean.class);
				final String msg=commonBean.msg;
				if(commonBean.ok()){
					final Dialog dialog = DialogUtil.RecommendDriverDialog(RecommendDriverActivity.this);
					Button btnReport=(Button)dialog.findViewById(R.id.btnReport);
					TextView tvcontent=(TextView)dialog.findViewById(R.id.tvcontent);
					tvcontent.setText("您成功推荐司机"+name+"，如该司机入职成功，您将得到30元推荐返利返利将直接入你的账户。悦驾谢谢您的支持！");
					ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
					// The close icon only dismisses the dialog and leaves the user on this screen.
					iv_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
					// The report button dismisses the dialog and also finishes the activity.
					btnReport.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							finish();
						}
					});
				}else{
					Toast.makeText(getApplicationContext(), ""+msg, Toast.LENGTH_LONG).show();
				}
				super.onSuccess(result);
			}
			@Override
			public void onFailure(Throwable arg0, String errorMsg) {
				// A failed request also dismisses the progress dialog, then shows a generic
				// failure toast.
				if (pd != null) {
					pd.dismiss();
				}
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
}
