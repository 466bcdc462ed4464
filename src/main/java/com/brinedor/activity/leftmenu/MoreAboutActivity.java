package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

/**
 * 了解更多
 */
public class MoreAboutActivity extends Activity implements View.OnClickListener,
		MKOfflineMapListener {
	private TextView      about_my_info, about_company, about_deal, phone,
			about_yuedriver, about_feedback, about_more, about_check_new,
			about_set, myinfo_unread_tv, company_unread_tv;

	private MKOfflineMap  mOffline;

	private NumData.Data  data = null;

	private Handler       handler=new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				if(data.message.equals("0")){
					myinfo_unread_tv.setText("");
				}
				else{
					myinfo_unread_tv.setText(data.message);
				}
				if(!data.notice.equals("0")){
					company_unread_tv.setText(data.notice);
				}else{
					company_unread_tv.setText("");
				}
			} else if (msg.what == 2) {
				myinfo_unread_tv.setText("");
				company_unread_tv.setText("");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		mOffline = new MKOfflineMap();
		mOffline.init(this);

		fillView();
	}

	private void fillView() {
		company_unread_tv = (TextView) findViewById(R.id.company_unread_tv);
		myinfo_unread_tv = (TextView) findViewById(R.id.myinfo_unread_tv);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("了解更多");

		about_my_info = (TextView) findViewById(R.id.about_my_info);
		about_company = (TextView) findViewById(R.id.about_company);
		about_deal = (TextView) findViewById(R.id.about_deal);
		about_yuedriver = (TextView) findViewById(R.id.about_yuedriver);
		about_feedback = (TextView) findViewById(R.id.about_feedback);
		about_more = (TextView) findViewById(R.id.about_more);
		about_check_new = (TextView) findViewById(R.id.about_check_new);
		about_set = (TextView) findViewById(R.id.about_set);
		phone=(TextView) findViewById(R.id.phone);

		about_company.setOnClickListener(this);
		about_deal.setOnClickListener(this);
		about_yuedriver.setOnClickListener(this);
		about_feedback.setOnClickListener(this);
		about_more.setOnClickListener(this);
		about_check_new.setOnClickListener(this);
		about_set.setOnClickListener(this);
		phone.setOnClickListener(this);
		about_my_info.setOnClickListener(this);
	}

	private void checkNum() {
		String url = "User/Api/remind";
		RequestParams params = new RequestParams();
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("type", "0");
		YueDriverHelper.post(url,
				params, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						if (!StringUtil.isBlank(response)) {
							NumData r = JSON.parseObject(response,
									NumData.class);
							if (r.ok()) {
								data = r.data;
								if (data != null) {
									handler.sendMessage(handler
											.obtainMessage(1));
								} else {
									handler.sendMessage(handler
											.obtainMessage(2));
								}
							} else {
								handler.sendMessage(handler.obtainMessage(2));
							}
						} else {
							handler.sendMessage(handler.obtainMessage(2));
						}
					};

					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(MoreAboutActivity.this);
					};
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				checkNum();
				return null;
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {

		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.about_company:// 公司通知
			intent.setClass(getApplicationContext(),
					CompanyNoticeActivity.class);
			intent.putExtra("type", "2");
			startActivity(intent);
			break;
		case R.id.about_my_info:// 我的消息
			intent.setClass(getApplicationContext(),
					CompanyNoticeActivity.class);
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		case R.id.about_deal:// 交易协议
			intent.setClass(getApplicationContext(),
					ServiceAgreementActivity.class);
			intent.putExtra("type", "2");
			startActivity(intent);
			break;
		case R.id.about_more:// 更多功能
			intent.setClass(getApplicationContext(),
					ServiceAgreementActivity.class);
			intent.putExtra("type", "4");
			startActivity(intent);
			break;
		case R.id.about_yuedriver:// 关于我们
			intent.setClass(getApplicationContext(),
					ServiceAgreementActivity.class);
			intent.putExtra("type", "1");
			startActivity(intent);
			break;
		case R.id.about_feedback:// 意见反馈
			intent.setClass(getApplicationContext(), FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.about_check_new:// 检测版本
			intent.setClass(getApplicationContext(),
					CheckVersionActivity.class);
			startActivity(intent);
			break;
		case R.id.phone:
			Intent intent1=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+getResources().getString(R.string.call_phone)));
			startActivity(intent1);
			break;
		}
	}

	/** 离线地图状态回调 */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case 0: {
				mOffline.getUpdateInfo(state);
			}
			break;
			case 6: {
				Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
				}
			break;
		}
	}

	public static class NumData {
		public String msg;
		public String status;
		public Data   data;

		public boolean ok() {
			return status.equals("1");
		}

		public static class Data implements Serializable {
			public String appointment;// 预约条数
			public String history;
			public String message; // 信息条数
			public String notice;// 公司通知 条数
			public String order;
		}
	}
}
