/*
 * Shows one company notice. It reads the news_id passed by the list screen and posts it, with the
 * logged-in user's id, to User/Api/notice_detail through YueDriverHelper. The parsed
 * CompanyNoticeDetailActivity.DetailInfo then fills a title view and a WebView. The request starts
 * once in onCreate, after fillview has found the views that the reply handler writes to.
 */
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
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.CompanyNoticeDetailActivity;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 公司公告详情页
 */
public class InformDetailActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "InformDetailActivity";
	private Button btnLeft;
	private TextView tvTitle;
	private String news_id;
	private View progress;
	private WebView webContent;
	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inform_detail);
		// Read from the intent before the request is built, since getInformDetail sends it.
		news_id = getIntent().getStringExtra("news_id");
		fillview();
		getInformDetail();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	private void fillview() {
		progress = findViewById(R.id.progress);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		// tvTitle is the header bar text; tv_title is the notice's own title inside the page.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("公司公告详情");
		tv_title = (TextView) findViewById(R.id.tv_Title);
		webContent = (WebView) findViewById(R.id.webContent);

	}

	private void getInformDetail() {
		RequestParams params = new RequestParams();
		params.put("news_id", news_id);
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);

		YueDriverHelper.post("User/Api/notice_detail", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						progress.setVisibility(View.GONE);
						Log.e("TAG", StringUtil.unicodeToUtf8(response));
						CompanyNoticeDetailActivity.DetailInfo r = JSON.parseObject(response,
								CompanyNoticeDetailActivity.DetailInfo.class);
						if (r.ok()) {
							// A blank title leaves the layout's own text in tv_title.
							if (!StringUtil.isBlank(r.data.title)) {
								tv_title.setText(r.data.title);
							}
							// The content is HTML from the server, wrapped in a body with an
							// inline style for black text on a light grey background. A null base
							// URL gives relative links no base.
							webContent.loadDataWithBaseURL(null,
									"<style type=\"text/css\">body{color:black;background:#efefef;}</style><body>"+
									r.data.content +"</body>", "text/html",
									"utf-8", null);
							// Single-column layout fits the text to the screen width. Zoom stays
							// allowed, but without the on-screen zoom buttons.
							webContent
									.getSettings()
									.setLayoutAlgorithm(
											WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							webContent.getSettings().setBuiltInZoomControls(
									false);
							webContent.getSettings().setSupportZoom(true);
						} else {
							Tools.toast(getApplicationContext(), r.msg);
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// Only a generic failure toast is shown; the title and the WebView keep
						// their layout state.
						Tools.toastFailure(getApplicationContext());
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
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
}
