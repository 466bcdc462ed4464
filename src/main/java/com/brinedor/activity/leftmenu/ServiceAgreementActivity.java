/*
 * Shows a text page sent by the server, chosen by the "type" intent extra, with a button that
 * places a phone call. onCreate reads the extra and findView sets the title and colour theme.
 * getService then posts the type to the about_us endpoint through YueDriverHelper and loads the
 * returned HTML into the WebView. The loading dialog is shown before the request and dismissed
 * when it completes, through the message handler.
 */
package com.brinedor.activity.leftmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class ServiceAgreementActivity extends Activity implements
		View.OnClickListener {
	private WebView wvcontent;
	private Dialog proDialog;
	private String type;
	private Button btnSubmit;
	RequestParams params = new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_agreement);
		proDialog = ProDialog.getLoadingDialog(this);
		// findView calls equals on this value, so callers must always supply the extra.
		type = getIntent().getStringExtra("type");
		findView();
		getService(type);
	}

	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.llTitle);
		// Only codes "1", "2", "7" and "8" set a title; any other code keeps the layout's default
		// title text.
		if (type.equals("1")) {
			tvTitle.setText("关于悦驾");
		} else if (type.equals("2")) {
			tvTitle.setText("悦驾代驾协议");
		} else if (type.equals("7")) {
			tvTitle.setText("价格表");
		} else if (type.equals("8")) {
			tvTitle.setText("计价帮助");
		}
		wvcontent = (WebView) findViewById(R.id.wvcontent);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		// The title bar and button backgrounds follow the saved user type: "0" picks one pair, any
		// other value picks the other.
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
		case R.id.btnSubmit:
			// Uses the CALL action with the number from R.string.call_phone, so it dials directly
			// instead of opening the dialer.
			Intent intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:"
							+ getResources().getString(R.string.call_phone)));
			startActivity(intent);
			break;
		case R.id.btnLeft:
			finish();
			break;
		}
	}

	@SuppressLint("NewApi")
	private void getService(String type) {
		params.put("type", type);
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post("User/Api/about_us", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Log.i("driverList:", response);

						// Expects a status, a msg and a data object whose content is HTML.
						Service r = JSON.parseObject(response, Service.class);

						if (r.ok()) {
							// Wraps the returned HTML in a body styled with black text, loads it
							// without a base URL, then turns on zoom, single-column layout and
							// JavaScript.
							wvcontent
									.loadDataWithBaseURL(
											null,
											"<style type=\"text/css\">body{color:black;}</style><body>"
													+ r.data.content + "</body>",
											"text/html", "utf-8", null);
							wvcontent.getSettings().setBuiltInZoomControls(true);
							wvcontent.getSettings().setSupportZoom(true);
							wvcontent
									.getSettings()
									.setLayoutAlgorithm(
											WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							wvcontent.getSettings().setJavaScriptEnabled(true);
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}

					}

					@Override
					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	/**
	 * Response shape filled by fastjson; ok() accepts only status "1", and any other status shows
	 * msg in a toast.
	 */
	public static class Service {
		public String status;

		public String msg;
		public Data data;

		public boolean ok() {
			return status.equals("1");
		}

		public static class Data implements Serializable {

			public String title;
			public String content;
		}

	}

	/**
	 * Message 1 shows the loading dialog and message 2 dismisses it, ignoring any exception the
	 * dialog throws.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					proDialog.show();
				} catch (Exception e) {

				}

			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {

				}
			}
		};
	};
}
