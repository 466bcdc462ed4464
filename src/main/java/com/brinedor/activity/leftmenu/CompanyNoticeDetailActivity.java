/*
 * Loads one notice by its news_id and renders its HTML body in a WebView under the notice's title.
 * The request runs once from onCreate after the views are bound, because the success callback
 * writes into those views. The screen also offers a button that places a phone call to a number
 * held in the string resources, and a back button.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class CompanyNoticeDetailActivity extends Activity implements View.OnClickListener {
	PageRecorder mPageRecorder = new PageRecorder();
	AsyncHttpClient mClient = new AsyncHttpClient();
	RequestParams params = new RequestParams();
	private WebView webContent;
	private Button btnSubmit;
	private TextView title;
	private String news_id;
	private String type="";
	private String url="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_notice_detail);
		// Only news_id is read from the intent; the type and way extras passed by the list screen
		// are not used here.
		news_id=this.getIntent().getStringExtra("news_id");
		findView();
		getNoticeDetail();
	}
	private void findView() { 
		title=(TextView) findViewById(R.id.notice_detail_title);
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("公司公告详情");
		webContent = (WebView) findViewById(R.id.webContent);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit://联系我们
			// ACTION_CALL dials the call_phone string resource directly, with no step for the user
			// to confirm the number.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.call_phone)));
			startActivity(intent);	
			break;
		case R.id.btnLeft:
			  finish();
			break;
		default:
			break;
		}
	}
	private void getNoticeDetail(){
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("news_id", news_id);
		mClient.post("http://api.example/Api.php/User/Api/notice_detail", params, new AsyncHttpResponseHandler() {
			public void onSuccess(String s) {
				CompanyNoticeDetailActivity.DetailInfo r = JSON.parseObject(s, CompanyNoticeDetailActivity.DetailInfo.class);
				if(r.ok()){
					// The title view keeps its layout text when the server sends a blank title.
					if(!StringUtil.isBlank(r.data.title))
						title.setText(r.data.title);
					// The notice content is wrapped in a body with black text on a light gray
					// background; a null base URL means the HTML has no origin for resolving
					// relative links.
					webContent.loadDataWithBaseURL(null, "<style type=\"text/css\">body{color:black;background:#efefef;}</style><body>" + r.data.content + "</body>", "text/html", "utf-8", null);
					webContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					webContent.getSettings().setBuiltInZoomControls(true);
					webContent.getSettings().setSupportZoom(true);
				}
				else{
					Tools.toast(getApplicationContext(), r.msg);
				}
			}

			public void onFailure(Throwable e, String s) {
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
	/**
	 * status "1" marks success; data carries the notice's id, title and HTML content.
	 */
	public static class DetailInfo {
		public String status;
		public String msg;
		public Data data;
	    public static class Data implements Serializable{
			public String news_id;
			public String title;
			public String content;
		}
		public boolean ok(){
			return status.equals("1");
		}
	}
}
