/*
 * Sends free-text feedback. Submit requires non-blank text, then submitFeedBack posts the content
 * and city_id. A Handler shows the loading dialog on message 1 before the request and dismisses it
 * on message 2 after either outcome. An ok reply toasts the server message and closes the screen;
 * otherwise the message is shown and the text stays for another try.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.Bean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 左侧菜单 - 意见反馈
 * 反馈意见界面
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

	private EditText etFeedBack;
	private Button btnSubmit;

	private String text;

	private Dialog proDialog;

	/**
	 * Reused across submissions; each one puts the same two keys again.
	 */
	RequestParams params = new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the layout and shown or dismissed only through the handler's messages.
		proDialog = ProDialog.getLoadingDialog(this);
		setContentView(R.layout.feed_back);

		findView();

	}

	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);

		((TextView) findViewById(R.id.tvTitle)).setText("意见反馈");

		RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.llTitle);

		etFeedBack = (EditText) findViewById(R.id.etFeedBack);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);


		// A type of "0" selects the custom title and button drawables; any other value selects the
		// driver ones.
		if (SharedPrefUtil.getType().equals("0")) {
			llTitle.setBackgroundResource(R.drawable.custom_titlebar);
			btnSubmit.setBackgroundResource(R.drawable.custom_sel_x);
		} else {
			llTitle.setBackgroundResource(R.drawable.title_driver);
			btnSubmit.setBackgroundResource(R.drawable.charge_pay_ok_x);
		}


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnSubmit:

			text = etFeedBack.getText().toString().trim();

			if (StringUtil.isBlank(text)) {
				Tools.toast(getApplicationContext(), "您还没有输入任何内容");
				return;
			}

			submitFeedBack();

			break;
		default:
			break;
		}
	}

	/**
	 * 提交反馈
	 */
	private void submitFeedBack() {

		params.put("content", text);
		params.put("city_id", SharedPrefUtil.getCityId());

		// Message 1 shows the loading dialog before the request starts.
		handler.sendMessage(handler.obtainMessage(1));

		YueDriverHelper.post("User/Api/feedback", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {

						// The dialog is dismissed before the reply is parsed, so it is already
						// closing when a successful reply finishes the screen.
						handler.sendMessage(handler.obtainMessage(2));

						Log.i("driverList:", result);

						Bean.Common r = JSON.parseObject(result,
								Bean.Common.class);
						if (r.ok()) {
							Tools.toast(getApplicationContext(), r.msg);
							finish();
						}else{
							Tools.toast(getApplicationContext(), r.msg);
						}

					}

					@Override
					public void onFailure(Throwable throwable, String error) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(getApplicationContext());
					}
				});

	}

	/**
	 * Message 1 shows the loading dialog and message 2 dismisses it; any exception from show or
	 * dismiss is caught and ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (1 == msg.what) {
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			} else if (2 == msg.what) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	};
}
