/*
 * Shows one park's detail, chosen by the "park_id" intent extra. onCreate posts that id to
 * park_info, and the success callback fills the name, address, summary, banner pages and label
 * chips, keeping the parsed result in parkBean. Three radio tabs set index and switch between a
 * text view (content or summary from parkBean) and a pull-to-refresh comment list; index also
 * decides whether fetchData sends anything, and mPageRecorder tracks how far the list has been
 * paged. Logged-in users can rate and comment through a dialog, whose submission shows a loading
 * dialog and reloads the list through handler messages, or dial the park.
 */
package com.brinedor.activity.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.HistoryOrderDitailActivity;
import com.brinedor.bean.CommentBean;
import com.brinedor.bean.DriverBean;
import com.brinedor.bean.ParkDetailBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.ShareUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看停车场详情
 * 
 */
public class ParkDetailActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener
{

	/**
	 * Log tag used by the LoadCharge failure log; the other requests log under the literal "TAG".
	 */
	private static final String TAG = "DriverDetailActivity";
	private Button btnLeft;
	private TextView tvContent;

	private GridView gv_lable;
	private LableGridAdapter lableGridAdapter;
	/**
	 * Filled only by LoadCharge's success callback.
	 */
	private DriverBean driverBean;

	/**
	 * Words of the park's label string split on single spaces; set by loadParkDetail's success
	 * callback.
	 */
	String[] lableStr;

	private TextView tv_park;
	private TextView tv_parkAddr;
	private RatingBar ratingbar;
	private TextView tvLable,tv_parkPrice;
	private Button call_btn,evaluation_btn;
	private ImageView ivMap;
	private RadioButton radiobutton1,radiobutton2,radiobutton3;
	private ListView mListView;
	private PullToRefreshListView mPListView;
	private CommentAdapters mAdapter;
	/**
	 * Serves the detail and comment-list requests; cancelOldRequest calls cancelRequests on it
	 * before each list fetch, while submitComment goes through YueDriverHelper instead.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Page state for the comment list: reset on pull-down, advanced by bindData with each page's
	 * row count, and asked for the next page number on every fetch.
	 */
	PageRecorder mPageRecorder = new PageRecorder();
	private String park_id;
	/**
	 * Selected tab: 0 content, 1 summary, 2 comments. fetchData and its callbacks read it, so a
	 * list response that arrives after the user has left the comment tab is not bound.
	 */
	private int index = 0;
	private Dialog dialogComment;
	private Button btnShare;
	private TextView tvTitle,tv_parkType,tv_distance;
	private RatingBar evaluation_ratinbar;
	/**
	 * Last value from the dialog's rating bar listener; starts at 0 and is sent as the star field.
	 */
	private float num = 0;
	private EditText evaluation_edit;
	private Button btnOk,btnRight;
	private ImageView ivCancel,ivPicture;
	private Dialog proDialog;
	/**
	 * Null until park_info succeeds, and assigned before its status is checked.
	 */
	private ParkDetailBean parkBean;
	private RelativeLayout leftlayout;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_detail);
		proDialog = ProDialog.getLoadingDialog(this);
		park_id = getIntent().getStringExtra("park_id");
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findView();
		// The detail request is asynchronous, so the views it fills stay empty until its callback
		// runs; index is then set to 1 to match the summary text that callback writes into
		// tvContent.
		loadParkDetail(park_id);
		index = 1;
		initListener();
		fillData();
		((YueDriverApplication) getApplicationContext()).addActivity(this);

	}

	/**
	 * 初始化
	 */
	public void findView()
	{
		// Binds the views once; it must run before loadParkDetail's callback, onCheckedChanged or
		// initListener, all of which use the fields set here.
		evaluation_btn = (Button) findViewById(R.id.park_evlation_btn);
		evaluation_btn.setOnClickListener(this);
		call_btn = (Button) findViewById(R.id.park_call_btn);
		call_btn.setOnClickListener(this);

		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setBackgroundResource(R.drawable.ic_back);
		btnLeft.setOnClickListener(this);

		btnRight = (Button) findViewById(R.id.btnShare);
		btnRight.setVisibility(View.GONE);
		btnShare = (Button) findViewById(R.id.btnRight);
		btnShare.setVisibility(View.GONE);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("店铺详情");

		tv_park = (TextView) findViewById(R.id.tv_park);
		
		tv_parkType = (TextView) findViewById(R.id.tv_parkType);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_parkPrice = (TextView) findViewById(R.id.tv_parkPrice);
		tv_parkAddr = (TextView) findViewById(R.id.tv_parkAddr);

		tvLable = (TextView)findViewById(R.id.tvLable);
		
		tvContent = (TextView) findViewById(R.id.tvContent);

		// views starts empty and pagerAdapter wraps that same list; the pager gets an adapter only
		// in fillBannerData, so with no adapter set yet this setCurrentItem has no effect.
		vpImage = (ViewPager) findViewById(R.id.vpImage);
		vpImage.setCurrentItem(currentPhotoPosition);
		vpImage.setOnPageChangeListener(this);
		views = new ArrayList<View>();
		pagerAdapter = new ViewPagerAdapter(views);
		
		radiobutton1 = (RadioButton)findViewById(R.id.radio1);
		radiobutton2 = (RadioButton)findViewById(R.id.radio2);
		radiobutton3 = (RadioButton)findViewById(R.id.radio3);
		
		radiobutton1.setOnCheckedChangeListener(this);
		radiobutton2.setOnCheckedChangeListener(this);
		radiobutton3.setOnCheckedChangeListener(this);
		
		// The list starts hidden behind tvContent and is shown only on the comment tab.
		mPListView = (PullToRefreshListView) findViewById(R.id.park_mPListView);
		mListView =  mPListView.getRefreshableView();
		mPListView.setVisibility(View.GONE);tvContent.setVisibility(View.VISIBLE);
	}

	/**
	 * 初始化评论列表
	 */

	private void initCommentList(){
		// Built from the application context, which the adapter uses to inflate its rows.
		mAdapter = new CommentAdapters(getApplicationContext());
		mListView.setAdapter(mAdapter);
		
	}
	/**
	 * Page views for the banner pager. fillBannerData clears and refills this list, and
	 * ViewPagerAdapter.instantiateItem reads it directly instead of its own mListViews, so both
	 * must stay the same list.
	 */
	private List<View> views;
	private ViewPagerAdapter pagerAdapter;
	private ViewPager vpImage;
	/**
	 * Not assigned anywhere else in the class, so it stays 0.
	 */
	private int currentPhotoPosition;
	
	private void setGridView()
	{

	}

	public void fillData()
	{

	}

	/**
	 * Reacts only when a button becomes checked; the unchecked event from the previously selected
	 * button is ignored, so each switch runs one case.
	 */
	@Override
	public void onCheckedChanged(CompoundButton v, boolean isCheck)
	{
		if(isCheck)
		{
			switch (v.getId()) {
			case R.id.radio1:
				radiobutton1.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				index = 0;
				mPListView.setVisibility(View.GONE);tvContent.setVisibility(View.VISIBLE);
				// parkBean is assigned only in loadParkDetail's success callback; until a detail has
				// come, the text stays as it is.
				if (parkBean != null && parkBean.data != null)
					tvContent.setText(parkBean.data.content);
				break;
			case R.id.radio2:
				index = 1;
				radiobutton2.setTextColor(Color.rgb(72, 201, 220));
				radiobutton1.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				mPListView.setVisibility(View.GONE);tvContent.setVisibility(View.VISIBLE);
				if (parkBean != null && parkBean.data != null)
					tvContent.setText(parkBean.data.summary);
				break;
			case R.id.radio3:
				// Unlike the text tabs, this one starts a request, so checking it always reloads
				// the comments from a reset page recorder.
				mPListView.setVisibility(View.VISIBLE);tvContent.setVisibility(View.GONE);
				// index must be 2 before onPullDown so that fetchData takes the comment_list
				// branch. initCommentList runs first so bindData has a fresh, empty adapter, and that
				// adapter is rebuilt each time this tab is checked.
				fetchData(1);
				initCommentList();
				index = 2;
				onPullDown();
				radiobutton3.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton1.setTextColor(Color.GRAY);
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Pull-down restarts the list from the first page; pull-up asks for the next page after the
	 * rows already bound.
	 */
	private void initListener()
	{
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				onPullDown();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				onPullUp();
			}
		});
	}
	/**
	 * Cancels requests registered under the application context, with interruption allowed, before
	 * each list fetch.
	 */
	private void cancelOldRequest()
	{
		mClient.cancelRequests(getApplicationContext(), true);
	}
	/**
	 * Ends the pull-to-refresh spinner; both list callbacks call it, so the spinner stops on
	 * success and on failure.
	 */
	private void dismissRefreshImg()
	{
		if (mPListView != null)
			mPListView.onRefreshComplete();
	}
	/**
	 * The reset must come before nextPage so the request asks for the first page and bindData
	 * clears the old rows.
	 */
	private void onPullDown()
	{
		cancelOldRequest();
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}
	/**
	 * No reset here, so the page number continues from what bindData has counted and new rows are
	 * appended.
	 */
	private void onPullUp()
	{
		cancelOldRequest();
		fetchData(mPageRecorder.nextPage());
	}

	//加载停车场详情
	private void loadParkDetail(String park_id) {
		// Runs once, from onCreate; each success appends label views, so a second call would add a
		// second set of chips.
		RequestParams params = new RequestParams();
		String url = "http://www.park-service.example/Api.php/Park/Api/park_info";
		params.put("park_id",park_id);
		Log.i("TAG",url+"?"+params.toString());
		mClient.post(url,params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String result)
			{
				// parkBean is set even when status is not "1"; the tab handlers' null checks on
				// parkBean.data cover a reply without data.
				parkBean = JSON.parseObject(result,ParkDetailBean.class);
				if (parkBean.status.equals("1")) {
					tv_park.setText(parkBean.data.park_name);
					tv_parkAddr.setText(parkBean.data.park_address);
					// The summary goes in because the summary tab (index 1) is the default.
					tvContent.setText(parkBean.data.summary);
					if (parkBean.data.image != null) {
						fillBannerData(parkBean.data.image);
					}
					// Labels are separated by single spaces, so "wifi covered" becomes two chips,
					// "wifi" and "covered"; an empty or null label adds none, and a double space
					// yields an empty chip.
					String lable = parkBean.data.label;
					if (!TextUtils.isEmpty(lable)) {
						lableStr = lable.split(" ");
						for (int i = 0; i < lableStr.length; i++) {
							// Chips are added to the lltxt container in label order, each styled
							// with the label background and white centred text.
							LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lltxt);
							TextView tv = new TextView(ParkDetailActivity.this);  
							tv.setBackgroundResource(R.drawable.eat_biaoqian_bg);
							tv.setTextColor(Color.WHITE);
							tv.setGravity(Gravity.CENTER);
							tv.setText(lableStr[i]);  //设置标签文本
							linearLayout.addView(tv);  //添加到容器中
						}
					}
				}
			};
			// A failed detail request gives no message, and the screen keeps its empty texts.
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
			}
		});

	}
	/**
	 * start is sent as "page", with ten rows per page. A request goes out only when index is 2 at
	 * call time; for index 0 or 1 the method returns without posting.
	 */
	private void fetchData(int start)
	{
		RequestParams params = new RequestParams();
		String url ;
		if (index == 2) {
			url = "http://www.park-service.example/Api.php/Park/Api/comment_list";
			params.put("park_id", park_id);
			params.put("page", String.valueOf(start));
			params.put("pagesize", "10");
			Log.i("TAG",url+"?"+params.toString());
			mClient.post(url,params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String response)
				{
					Log.e("TAG",StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					// index is read again when the response arrives: if the user has switched to
					// another tab meanwhile, the page is dropped, though the spinner has already
					// been stopped.
					if (index == 1) {

					}else if (index == 2) {
						CommentBean r = JSON.parseObject(response, CommentBean.class);
						// Rows are bound only when the reply reports ok; any other status leaves
						// the list as it was.
						if(r.ok()) {
							bindData(r.getData());
						}
					}
				}
				@Override
				public void onFailure(Throwable e, String response)
				{
					// A network failure shows a generic toast and keeps the current rows.
					dismissRefreshImg();
					Tools.toastFailure(getApplicationContext());
				}
			});
		}
		else if (index == 2) {
			url = "http://www.park-service.example/Api.php/Park/Api/reply_list";
			params.put("park_id", park_id);
			params.put("page", String.valueOf(start));
			params.put("pagesize", "10");
			Log.i("TAG",url+"?"+params.toString());
			mClient.post(url,params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String response)
				{
					Log.e("TAG",StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					if (index == 1) {
						CommentBean r = JSON.parseObject(response, CommentBean.class);
						if(r.ok())
						{
							bindData(r.getData());	
						}
					}
				}
				@Override
				public void onFailure(Throwable e, String response)
				{
					dismissRefreshImg();
					Tools.toastFailure(getApplicationContext());
				}
			});
		}
	}
	/**
	 * When the recorder is on its first page the old rows are cleared, so a pull-down replaces the
	 * list instead of appending. The recorder is then advanced by the number of rows received
	 * before the adapter is notified. data must not be null, since its size is read without a
	 * check.
	 */
	private void bindData(List<CommentBean.Data> data)
	{
		if (mPageRecorder.isFirstPage())
			mAdapter.clear();
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * 按钮的监听
	 */
	@Override
	public void onClick(View v)
	{
		// Only the btnBind case uses this intent.
		Intent intent = new Intent();
		switch (v.getId())
		{
		case R.id.btnLeft://返回
			finish();
			break;
		case R.id.btnRight://分享
			popOption();
			break;
		case R.id.ivCancel:
			dialogComment.dismiss();
			break;
		case R.id.btnOk:
			// Ignores a quick second tap so that one comment is not posted twice.
			if (!Tools.isFastDoubleClick())
			{
				String content = evaluation_edit.getText().toString().trim();
				

				// String.valueOf of a float is never blank, so the test that matters is "0.0",
				// meaning no star was chosen: a rating of 3 gives "3.0" and passes. The comment
				// text may be empty.
				if (StringUtil.isBlank(String.valueOf(num)) || String.valueOf(num).equals("0.0"))
				{
					Tools.toast(this, "请评分");
					break;
				}
				// The dialog closes at once; the result arrives later through submitComment's
				// callbacks and handler messages.
				submitComment(content, String.valueOf(num));
				dialogComment.dismiss();
			}
			break;
		case R.id.park_evlation_btn://评价
				if (SharedPrefUtil.checkLogin()) {
					// Every tap creates a new dialog and replaces the view fields from earlier
					// taps; btnOk and ivCancel send their clicks back to this onClick.
					dialogComment = DialogUtil.evaluationPark(this);
					evaluation_ratinbar = (RatingBar) dialogComment.findViewById(R.id.park_detail_ratingbar);
					evaluation_edit = (EditText)dialogComment.findViewById(R.id.etComment);
					btnOk = (Button)dialogComment.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(this);
					ivCancel = (ImageView)dialogComment.findViewById(R.id.ivCancel);
					ivCancel.setOnClickListener(this);

					evaluation_ratinbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar, float rating,
								boolean fromUser) {
							// Stores the bar's current value, which becomes the star field on
							// submit.
							num = evaluation_ratinbar.getRating();
						}
					});
				} else {
					Intent intent1 = new Intent(this,CustomLoginActivity.class);
					startActivity(intent1);
				}

			break;
		case R.id.park_call_btn://拨号
					// Both dialling and commenting require login; without it the login screen
					// opens and nothing else happens.
					if (SharedPrefUtil.checkLogin()) {
						// A blank tel, or no detail yet, dials a fixed number instead. ACTION_CALL
						// dials directly and needs the CALL_PHONE permission.
						if (parkBean != null && parkBean.data != null && !StringUtil.isBlank(parkBean.data.tel)) {
							Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+parkBean.data.tel));
							startActivity(call);
						}else {
							Intent call = new Intent(Intent.ACTION_CALL,Uri.parse("tel:13800000000"));
							startActivity(call);
						}
					} else {
						Intent intent1 = new Intent(this,CustomLoginActivity.class);
						startActivity(intent1);
					}
				break;
		case R.id.btnBind:
				intent.setClass(getApplicationContext(), BossAuthenActivity.class);
				startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * star is the rating as text such as "4.0"; user_id and tel come from the saved login bean.
	 */
	private void submitComment(String content,String star)
	{
		RequestParams params = new RequestParams();
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("park_id", park_id);
		params.put("content", content);
		params.put("tel", SharedPrefUtil.getLoginBean().tel);
		params.put("star", star);
		// Message 1 shows the loading dialog before the request; both callbacks send 2 to hide it,
		// and an ok reply also sends 3 to reload the comments.
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post("Park/Api/add_comment",params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Log.e("TAG","评论: = "+ StringUtil.unicodeToUtf8(response));
				handler.sendMessage(handler.obtainMessage(2));
				// The reply is parsed with Common from HistoryOrderDitailActivity, which supplies
				// ok() and msg.
				HistoryOrderDitailActivity.Common r = JSON.parseObject(response, HistoryOrderDitailActivity.Common.class);
				if (r.ok()) {
					handler.sendMessage(handler.obtainMessage(3));
					// On success the rating bar and text box are locked so the entered comment
					// can't be edited again.
					evaluation_ratinbar.setIsIndicator(true);
					evaluation_ratinbar.setFocusable(false);
					evaluation_edit.setEnabled(false);
					evaluation_edit.setFocusable(false);
				} else {
					Tools.toast(getApplicationContext(),r.msg);
				}
			}
			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
	private void popOption()
	{
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		// Share targets by item position: 0 WeChat chat, 1 Sina Weibo, 2 WeChat Moments; both
		// WeChat options use the same share params from ShareUtil.shareWX.
		final CharSequence[] OPTIONS = { "微信", "微博","朋友圈" };
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					Platform.ShareParams sps =ShareUtil.shareWX(getResources());
					Platform weixinx = ShareSDK.getPlatform(getApplicationContext(), Wechat.NAME);
					weixinx.share(sps);
					break;
				case 1:
					Platform.ShareParams sp1 = ShareUtil.shareSinaWeibo();
					Platform weibo = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
					weibo.share(sp1);
					break;
				case 2:
					Platform.ShareParams sp = ShareUtil.shareWX(getResources());
					Platform weixin = ShareSDK.getPlatform(getApplicationContext(), WechatMoments.NAME); //微信朋友圈
					weixin.share(sp);
					break;
				default:
					break;
				}
			}
		});
		android.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Posts driver_id to Driver/DriverData through YueDriverHelper and stores the parsed result in
	 * driverBean; a status other than "1" shows the server message as a long toast, and a failure
	 * is only logged.
	 */
	private void LoadCharge(String driver_id)
	{

		RequestParams params = new RequestParams();
		params.put("driver_id", driver_id);
		YueDriverHelper.post("Driver/DriverData", params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String result)
			{
				System.out.println("司机详情" + result);
				driverBean = JSON.parseObject(result, DriverBean.class);
				String msg = driverBean.getMsg();
				if (!driverBean.getStatus().equals("1"))
				{

					Toast.makeText(ParkDetailActivity.this, msg, Toast.LENGTH_LONG).show();
				}
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable error, String errorMsg)
			{
				Log.d(TAG, "onFailure()" + errorMsg);
			}

		});

	}
	/**
	 * Rebuilds the banner with one inflated page per image, then sets a new adapter over the same
	 * views list and returns the pager to page 0.
	 */
	private void fillBannerData(List<ParkDetailBean.Common.image> imagesBeans) {

		views.clear();
		int count = imagesBeans.size();
		for (int i = 0; i < count; i++) {
			ParkDetailBean.Common.image bean = imagesBeans.get(i);
			// Inflated with no parent; the adapter attaches each page to the pager when it is
			// instantiated.
			View homeBanner = getLayoutInflater().inflate(R.layout.park_detail_viewpager , null);
			ImageView ivbigImg = (ImageView) homeBanner.findViewById(R.id.ivbigImg);
			ProgressBar progress = (ProgressBar)homeBanner.findViewById(R.id.progress);
			String imgUrl;
			if (bean.image != null) {
				imgUrl = YueDriverHelper.IMAGE_URL+bean.image;
			}else {
				imgUrl = "drawable://" + R.drawable.detail_banner_default;
			}
			ImageUtil.imageLoader(imgUrl, ivbigImg,progress);
			views.add(homeBanner);
		}
		pagerAdapter = new ViewPagerAdapter(views);
		vpImage.setAdapter(pagerAdapter);
		vpImage.setCurrentItem(0);
	}
	/**
	 * Created on the main thread, so its messages run there and can touch the dialog and list: 1
	 * shows the loading dialog, 2 dismisses it, 3 reloads the comments and toasts success. Show
	 * and dismiss are wrapped because they can throw once the activity's window is gone.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what ==1) {
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			}else if (msg.what ==2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}else if (msg.what ==3) {
				// onPullDown fetches only when index is 2, so the list reloads only if the comment
				// tab is still selected.
				onPullDown();
				Tools.toast(ParkDetailActivity.this, "评论成功");
			}
		};
	};
	/**
	 * The page-change callbacks are required by the interface and do nothing.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int arg0) {
		
	}
	/*
	 * Review Adapter
	 */
	class CommentAdapters extends BaseAdapter{
		private Context mContext;
		private List<CommentBean.Data> commentBeans;
		public CommentAdapters(Context mContext) {
			super();
			this.mContext = mContext;
			this.commentBeans = new ArrayList<CommentBean.Data>();
		}
		public void clear(){
			commentBeans.clear();
		}
		public void add(List<CommentBean.Data> more) {
			this.commentBeans.addAll(more);
		}

		@Override
		public int getCount() {
			return commentBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return commentBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse convertView with a ViewHolder in its tag, so findViewById runs only when
			// a row is first inflated.
			final CommentBean.Data commentBean = commentBeans.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.evaluatio_detail_item, null);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.park_tvTime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.park_tvContent);
				viewHolder.tvMobile = (TextView) convertView.findViewById(R.id.park_tvMobile);
				viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.park_ratingbar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A blank star shows as 0; otherwise the text is parsed, so "4.5" sets a rating of
			// 4.5, and a non-numeric value throws NumberFormatException.
			String ranks = commentBean.star;
			if (StringUtil.isBlank(ranks)) {
				float rank = Float.parseFloat("0");
				viewHolder.ratingBar.setRating(rank);
			}else {
				float rank = Float.parseFloat(ranks);
				viewHolder.ratingBar.setRating(rank);
			}
			// Rows are display-only: the bar can neither take focus nor be changed.
			viewHolder.ratingBar.setFocusable(false);
			viewHolder.ratingBar.setIsIndicator(true);
			viewHolder.tvMobile.setText(StringUtil.telConvert(commentBean.tel));
			// Keeps the first ten characters of create_time; a shorter or null value throws.
			viewHolder.tvTime.setText(commentBean.create_time.substring(0, 10));
			viewHolder.tvContent.setText(commentBean.content);
			return convertView;
		}
		class ViewHolder
		{
			private TextView tvTime;
			private TextView tvContent;
			private TextView tvMobile;
			private RatingBar ratingBar;

		}
	}
	/*标签adapter*/
	class LableGridAdapter extends BaseAdapter{
		private Context mContext;
		private String[] lableStr;
		/**
		 * Keeps the array as given; getCount and getView index into it directly.
		 */
		public LableGridAdapter(Context mContext,String[] lableStr) {
			super();
			this.mContext = mContext;
			this.lableStr = lableStr;
		}
		@Override
		public int getCount() {
			return lableStr.length;
		}

		@Override
		public Object getItem(int position) {
			return lableStr[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.park_detail_pager_item, null);
				viewHolder.tvLable = (TextView) convertView.findViewById(R.id.tvLable);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvLable.setText(lableStr[position]);
			// Labels longer than five characters get a width of 200 pixels; shorter ones keep the
			// layout's width.
			if (lableStr[position].length()>5) {
				viewHolder.tvLable.setWidth(200);
			}
			return convertView;
		}
		class ViewHolder
		{
			private TextView tvLable;
		}
	}
	/**
	 * ViewPager适配器
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Only getCount reads this list; instantiateItem uses the activity's views field.
		 */
		public List<View> mListViews;

		public ViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡，这样比较方便。
		}

		private void clear() {
		if (views != null)
		{	
			views.clear();
		}
			notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		/**
		 * Pages are never removed from the pager here, so each stays attached once it has been
		 * added.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {

		}
		/**
		 * With getCount equal to views.size(), the modulo leaves positions unchanged: with 3
		 * pages, position 2 maps to 2. When a page that is still attached is asked for again,
		 * addView throws because the view already has a parent; the exception is swallowed and the
		 * same view is returned.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			try {
				((ViewPager) container).addView(views.get(position
						% views.size()), 0);
			} catch (Exception e) {
			}
			return views.get(position % views.size());
		}
		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		/**
		 * Nothing is saved or restored, so the adapter keeps no state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
}
