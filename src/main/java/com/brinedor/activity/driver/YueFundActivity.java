package com.brinedor.activity.driver;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

/**
 * Shows the shareholder fund notice fetched from about_us as HTML.
 */
public class YueFundActivity extends Activity implements View.OnClickListener {
	private WebView wvcontent;

	RequestParams params = new RequestParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fund);
		findView();
		getService("3");
	}

	private void findView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("悦驾股东基金说明");
		wvcontent = (WebView) findViewById(R.id.wvcontent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * type selects which about_us text the server returns.
	 */
	private void getService(String type) {
		params.put("type", type);
		YueDriverHelper.post("User/Api/about_us", params,new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.i("driverList:", response);
						Service r = JSON.parseObject(response, Service.class);
						if (r.ok()) {
							// A null base URL loads the HTML with no base for relative links. The
							// wrapper style forces the body text to black.
							wvcontent.loadDataWithBaseURL(null ,"<style type=\"text/css\">body{color:black;}</style><body>" + r.data.content + "</body>", "text/html", "utf-8", null);  
							wvcontent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
							wvcontent.getSettings().setBuiltInZoomControls(false);  
							wvcontent.getSettings().setSupportZoom(false);  
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	public static class Service {
		public String status;
		public String msg;

		/**
		 * True only when status is exactly "1". status must be present, or this throws
		 * NullPointerException.
		 */
		public boolean ok() {
			return status.equals("1");
		}

		public Data data;

		public static class Data implements Serializable {
			public String title;
			public String content;
		}
	}
}
