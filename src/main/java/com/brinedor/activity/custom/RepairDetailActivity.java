/*
 * Shows the details of one repair shop whose id arrives in the "repair_id" intent extra. onCreate
 * binds the views, posts that id to the repair_info endpoint and fills the name, address, summary,
 * an image pager and label chips from the parsed ParkDetailBean. Three radio tabs share one text
 * view for content and summary, or swap it for a pull-to-refresh comment list that fetchData pages
 * through with mPageRecorder and bindData appends into CommentAdapters. The shared index field
 * selects the tab and decides which requests are sent and which late responses are used. Logged-in
 * users can rate and comment through a dialog or start a phone call, and submitComment reports its
 * progress through the Handler's message codes.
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

public class RepairDetailActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener,ViewPager.OnPageChangeListener{

	private static final String TAG = "DriverDetailActivity";
	private DriverBean driverBean;
	private Button btnLeft, btnShare, btnRight;
	private TextView tvTitle,tv_park,tv_parkType,tv_distance,tv_parkPrice,tv_parkAddr,tvLable;
	private ImageView ivMap,ivPicture;
	AsyncHttpClient mClient = new AsyncHttpClient();
	PageRecorder mPageRecorder = new PageRecorder();
	private PullToRefreshListView mPListView;
	private CommentAdapters mAdapter;
	private ListView mListView;
	/**
	 * Current tab: 0 shows content, 1 shows summary, 2 shows the comment list. fetchData sends and
	 * binds comment pages only while this is 2.
	 */
	private int index = 0;
	private TextView tvContent;
	private String repair_id;
	private ParkDetailBean parkBean;
	private Button evaluation_btn, call_btn;
	private RatingBar ratingbar,evaluation_ratinbar;
	private Dialog dialogComment;
	private ImageView ivCancel;
	private EditText evaluation_edit;
	private Button btnOk;
	/**
	 * Star rating picked in the comment dialog, updated by the rating bar listener. 0 means
	 * nothing was picked, and btnOk refuses to submit in that case.
	 */
	private float num = 0;
	private RadioButton radiobutton1, radiobutton2, radiobutton3;
	private Dialog proDialog;
	private RelativeLayout leftlayout;
	private int currentPhotoPosition;
	private ViewPager vpImage;
	private ViewPagerAdapter pagerAdapter;
	/**
	 * Page views for vpImage. The same list object is handed to ViewPagerAdapter, so refilling it
	 * in fillBannerData changes what the adapter serves.
	 */
	private List<View> views;
	private GridView gv_lable;
	private LableGridAdapter lableGridAdapter;
	
	String[] lableStr;
	
	/**
	 * Runs on the main thread and drives the loading dialog from the network callbacks: 1 shows
	 * it, 2 dismisses it, 3 reloads comments from the first page and toasts success. Exceptions
	 * from show or dismiss are swallowed so they never reach the caller.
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
			} else if (msg.what == 3) {
				onPullDown();
				Tools.toast(RepairDetailActivity.this, "评论成功");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_detail);
		proDialog = ProDialog.getLoadingDialog(this);
		// May be null when the extra is missing. It is then sent as is in every request for this
		// shop.
		repair_id = getIntent().getStringExtra("repair_id");
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findView();
		loadRepairDetail(repair_id);
		index = 1;
		initListener();
		fillData();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	public void findView() {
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
		tvLable = (TextView) findViewById(R.id.tvLable);
		tvContent = (TextView) findViewById(R.id.tvContent);
		
		vpImage = (ViewPager) findViewById(R.id.vpImage);
		// currentPhotoPosition is still 0 here and no adapter is attached yet; the pager only gets
		// its adapter in fillBannerData.
		vpImage.setCurrentItem(currentPhotoPosition);
		vpImage.setOnPageChangeListener(this);
		
		views = new ArrayList<View>();
		// Not attached to vpImage here; fillBannerData replaces it with a new adapter once images
		// arrive.
		pagerAdapter = new ViewPagerAdapter(views);
		
		radiobutton1 = (RadioButton) findViewById(R.id.radio1);
		radiobutton2 = (RadioButton) findViewById(R.id.radio2);
		radiobutton3 = (RadioButton) findViewById(R.id.radio3);

		radiobutton1.setOnCheckedChangeListener(this);
		radiobutton2.setOnCheckedChangeListener(this);
		radiobutton3.setOnCheckedChangeListener(this);

		// 评论
		mPListView = (PullToRefreshListView) findViewById(R.id.park_mPListView);
		mListView = mPListView.getRefreshableView();
		// The comment list stays hidden until the third tab is chosen; the text view shows content
		// or summary meanwhile.
		mPListView.setVisibility(View.GONE);
		tvContent.setVisibility(View.VISIBLE);
	}
	
	private void initCommentList() {
		// A new adapter is built each time the comments tab is chosen, so comments loaded earlier
		// are dropped from the list.
		mAdapter = new CommentAdapters(getApplicationContext());
		mListView.setAdapter(mAdapter);
	}

	public void fillData() {

	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isCheck) {
		// Reacts only to the button becoming checked, so the matching uncheck event of the
		// previous tab does nothing. The checked tab gets rgb(72, 201, 220) text and the other two
		// turn gray.
		if (isCheck) {
			switch (v.getId()) {
			case R.id.radio1:
				radiobutton1.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				index = 0;
				mPListView.setVisibility(View.GONE);
				tvContent.setVisibility(View.VISIBLE);
				// The detail response may not have arrived yet, so the text is only replaced once
				// parkBean holds data.
				if (parkBean != null && parkBean.data != null)
					tvContent.setText(parkBean.data.content);
				break;
			case R.id.radio2:
				index = 1;
				radiobutton2.setTextColor(Color.rgb(72, 201, 220));
				radiobutton1.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				mPListView.setVisibility(View.GONE);
				tvContent.setVisibility(View.VISIBLE);
				if (parkBean != null && parkBean.data != null)
					tvContent.setText(parkBean.data.summary);
				break;
			case R.id.radio3:
				mPListView.setVisibility(View.VISIBLE);
				tvContent.setVisibility(View.GONE);
				// Runs while index still holds the previous tab, so it posts only if the comments
				// tab was already current. The list is filled by the onPullDown request below.
				fetchData(1);
				initCommentList();
				index = 2;
				// Must follow the index change and initCommentList so that the first-page response
				// passes the index check in fetchData and bindData has a fresh adapter to clear
				// and fill.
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

	private void initListener() {
		mPListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						onPullDown();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						onPullUp();
					}
				});
	}

	private void cancelOldRequest() {
		// Passing true lets requests that are already running be interrupted, so a refresh does
		// not race with an older page request.
		mClient.cancelRequests(getApplicationContext(), true);
	}

	private void dismissRefreshImg() {
		// Ends the pull-to-refresh spinner. Called on both success and failure so it never keeps
		// spinning.
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}

	private void onPullDown() {
		cancelOldRequest();
		// Resetting the recorder first makes the next request the first page, so bindData clears
		// the list instead of appending to it.
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		// Keeps the recorder position, so the next page is requested and its rows are appended
		// after the current ones.
		cancelOldRequest();
		fetchData(mPageRecorder.nextPage());
	}

	private void loadRepairDetail(String repair_id) {

		RequestParams params = new RequestParams();
		final String url = "http://www.service.example/Api.php/Repair/Api/repair_info";
		params.put("repair_id", repair_id);
		Log.i("TAG", url + "?" + params.toString());
		// The response arrives asynchronously; parkBean stays null until then, which is why the
		// tab and call handlers check it.
		mClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				parkBean = JSON.parseObject(result, ParkDetailBean.class);
				// A status other than "1" leaves the screen unfilled without any message.
				if (parkBean.status.equals("1")) {
					tv_park.setText(parkBean.data.repair_name);
					tv_parkAddr.setText(parkBean.data.repair_address);
					tvContent.setText(parkBean.data.summary);

					if (parkBean.data.image != null) {
						fillBannerData(parkBean.data.image);
					}
					
					String lable = parkBean.data.label;
					if (!TextUtils.isEmpty(lable)) {		
						// Labels are separated by single spaces, so "A B" becomes two chips;
						// consecutive spaces produce empty chips.
						lableStr = lable.split(" ");
						
						for (int i = 0; i < lableStr.length; i++) {
							// Each label becomes a new white, centered TextView appended to lltxt.
							// Existing children are never cleared, so a second successful load
							// would add the chips again.
							LinearLayout linearLayout= (LinearLayout) findViewById(R.id.lltxt);
							TextView tv = new TextView(RepairDetailActivity.this);
							tv.setBackgroundResource(R.drawable.eat_biaoqian_bg);
							tv.setTextColor(Color.WHITE);
							tv.setGravity(Gravity.CENTER);
							tv.setText(lableStr[i]);
							linearLayout.addView(tv);
						}						
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * start is the page number sent to the server, with 10 rows per page. Requests are sent only
	 * while index is 2.
	 */
	private void fetchData(final int start) {
		RequestParams params = new RequestParams();
		String url;
		if (index == 2) {
			url = "http://www.service.example/Api.php/Repair/Api/comment_list";
			params.put("repair_id", repair_id);
			params.put("page", String.valueOf(start));
			params.put("pagesize", "10");
			Log.i("TAG", url + "?" + params.toString());
			mClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.e("TAG", StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					// Checked again on arrival so that a page answered after the user left the
					// comments tab is ignored.
					if (index == 2) {
						CommentBean r = JSON.parseObject(response,
								CommentBean.class);
						if (r.ok()) {
							bindData(r.getData());
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					dismissRefreshImg();
					Tools.toastFailure(getApplicationContext());
				}
			});
		} else if (index == 2) {
			url = "http://www.service.example/Api.php/Repair/Api/reply_list";
			params.put("repair_id", repair_id);
			params.put("page", String.valueOf(start));
			params.put("pagesize", "10");
			Log.i("TAG", url + "?" + params.toString());
			mClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.e("TAG", StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					if (index == 1) {
						CommentBean r = JSON.parseObject(response,
								CommentBean.class);
						if (r.ok()) {
							bindData(r.getData());
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					dismissRefreshImg();
					Tools.toastFailure(getApplicationContext());
				}
			});
		}
	}

	private void bindData(List<CommentBean.Data> data) {
		// The first page replaces the list; later pages are appended. The recorder is advanced by
		// the number of rows received, which is what nextPage later builds on.
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			popOption();
			break;
		case R.id.ivCancel:
			dialogComment.dismiss();
			break;
		case R.id.btnOk:
			// Tools.isFastDoubleClick filters rapid repeated taps so that one rating is not
			// submitted twice.
			if (!Tools.isFastDoubleClick()) {
				String content = evaluation_edit.getText().toString().trim();
				// num is a float, so an untouched rating gives "0.0" and is rejected. For example,
				// a rating of 3.5 passes the check and is sent as "3.5".
				if (StringUtil.isBlank(String.valueOf(num))
						|| String.valueOf(num).equals("0.0")) {
					Tools.toast(this, "请评分");
				} else {
					submitComment(content, String.valueOf(num));
					// The dialog closes right away; its rating bar and edit field are still
					// referenced by submitComment's success callback.
					dialogComment.dismiss();
				}
			}
			break;
		case R.id.park_evlation_btn:
			if (SharedPrefUtil.checkLogin()) {
				// The dialog and its views are looked up again on every tap, so the listeners
				// below always point at the latest dialog.
				dialogComment = DialogUtil.evaluationPark(this);
				evaluation_ratinbar = (RatingBar) dialogComment.findViewById(R.id.park_detail_ratingbar);
				evaluation_edit = (EditText) dialogComment
						.findViewById(R.id.etComment);
				btnOk = (Button) dialogComment.findViewById(R.id.btnOk);
				btnOk.setOnClickListener(this);
				ivCancel = (ImageView) dialogComment.findViewById(R.id.ivCancel);
				ivCancel.setOnClickListener(this);
				evaluation_ratinbar
						.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

							@Override
							public void onRatingChanged(RatingBar ratingBar,
									float rating, boolean fromUser) {
								// Reads the value from the bar itself; a half star gives 0.5
								// steps, for example 2.5.
								num = evaluation_ratinbar.getRating();
							}

						});
			} else {
				intent = new Intent(this, CustomLoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.park_call_btn:
			if (SharedPrefUtil.checkLogin()) {
				// Uses the shop's own number once the detail has loaded and tel is not blank;
				// otherwise the fixed number below is dialed.
				if(parkBean != null && parkBean.data != null && !StringUtil.isBlank(parkBean.data.tel)){
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + parkBean.data.tel));
					startActivity(intent);
				}else{
					intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "13800000000"));
					startActivity(intent);
				}
			} else {
				intent = new Intent(this, CustomLoginActivity.class);
				startActivity(intent);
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

	private void submitComment(String content, String star) {
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		// The user id and phone come from the stored login bean, which the evaluation button only
		// opens the dialog for when checkLogin succeeds.
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("repair_id", repair_id);
		params.put("content", content);
		params.put("tel", SharedPrefUtil.getLoginBean().tel);
		params.put("star", star);
		// Message 1 shows the loading dialog; every outcome below sends 2 so the dialog is
		// dismissed on success and on failure.
		handler.sendMessage(handler.obtainMessage(1));
		YueDriverHelper.post("Repair/Api/add_comment",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						Log.e("TAG", "评论: = " + StringUtil.unicodeToUtf8(response));
						handler.sendMessage(handler.obtainMessage(2));
						com.brinedor.activity.leftmenu.HistoryOrderDitailActivity.Common r = JSON
								.parseObject(
										response,
										com.brinedor.activity.leftmenu.HistoryOrderDitailActivity.Common.class);
						if (r.ok()) {
							// Message 3 reloads the comments from the first page so the new
							// comment appears, and the dialog's rating and text are then locked
							// against further edits.
							handler.sendMessage(handler.obtainMessage(3));
							evaluation_ratinbar.setIsIndicator(true);
							evaluation_ratinbar.setFocusable(false);
							evaluation_edit.setEnabled(false);
							evaluation_edit.setFocusable(false);
						} else {
							// On a rejected comment the server's msg is shown, and the dialog's
							// inputs are left editable.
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

	private void popOption() {
		// 定义一个弹出框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The option index decides the target: 0 is Wechat, 1 is SinaWeibo, 2 is WechatMoments.
		// The two Wechat targets share the same share parameters.
		final CharSequence[] OPTIONS = { "微信", "微博", "朋友圈" };
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Platform.ShareParams sps = ShareUtil
							.shareWX(getResources());
					Platform weixinx = ShareSDK.getPlatform(
							getApplicationContext(), Wechat.NAME);
					weixinx.share(sps);
					break;
				case 1:
					Platform.ShareParams sp1 = ShareUtil.shareSinaWeibo();
					Platform weibo = ShareSDK.getPlatform(
							getApplicationContext(), SinaWeibo.NAME);
					weibo.share(sp1);
					break;
				case 2:
					Platform.ShareParams sp = ShareUtil.shareWX(getResources());
					Platform weixin = ShareSDK.getPlatform(
							getApplicationContext(), WechatMoments.NAME);
					weixin.share(sp);
					break;
				}
			}
		});

		// 创建弹出框
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void LoadCharge(String driver_id) {
		// Posts the driver id to Driver/DriverData and keeps the parsed DriverBean in driverBean.
		// A status other than "1" is shown to the user as a long toast carrying the server's msg.
		RequestParams params = new RequestParams();
		params.put("driver_id", driver_id);
		YueDriverHelper.post("Driver/DriverData", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						System.out.println("司机详情" + result);
						driverBean = JSON.parseObject(result, DriverBean.class);
						String msg = driverBean.getMsg();
						if (!driverBean.getStatus().equals("1")) {
							Toast.makeText(RepairDetailActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable arg0, String errorMsg) {
						Log.d(TAG, "onFailure()" + errorMsg);
					}
				});
	}
	
	private void fillBannerData(List<ParkDetailBean.Common.image> imagesBeans){
		// Clears the shared list first so a reload replaces the pages instead of adding to them.
		// Three images give three pages.
		views.clear();
		int count=imagesBeans.size();
		for (int i = 0; i < count; i++) {
			ParkDetailBean.Common.image bean = imagesBeans.get(i);
			View homeBanner = getLayoutInflater().inflate(R.layout.park_detail_viewpager, null);
			ImageView ivbigImg = (ImageView) homeBanner.findViewById(R.id.ivbigImg);
			ProgressBar progress = (ProgressBar) homeBanner.findViewById(R.id.progress);
			String imgUrl = bean.image != null ? YueDriverHelper.IMAGE_URL
					+ bean.image : "drawable://" + R.drawable.detail_banner_default;
			// The URL is stored as the view's tag next to the image load, which receives the
			// progress bar for the page.
			ivbigImg.setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl, ivbigImg, progress);
			views.add(homeBanner);
		}

		// A new adapter over the refilled list is attached, so the pager rebuilds all of its
		// pages.
		pagerAdapter = new ViewPagerAdapter(views);
		vpImage.setAdapter(pagerAdapter);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}
	
	/**
	 * Grid adapter that shows one label string per cell. Its count is the length of the array
	 * passed in.
	 */
	class LableGridAdapter extends BaseAdapter {
		private Context mContext;
		private String[] lableStr;
		public LableGridAdapter(Context mContext,String[] lableStr) {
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
			// Recycles rows through a ViewHolder kept in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.park_detail_pager_item, null);
				viewHolder.tvLable = (TextView) convertView.findViewById(R.id.tvLable);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}	
			viewHolder.tvLable.setText(lableStr[position]);
			
			return convertView;
		}

		class ViewHolder {
			private TextView tvLable;
		}
	}
	
	/**
	 * Holds the comment rows for the list. clear and add only change the backing list; the caller
	 * must call notifyDataSetChanged afterwards, as bindData does.
	 */
	class CommentAdapters extends BaseAdapter {
		private Context mContext;
		private List<CommentBean.Data> commentBeans;
		public CommentAdapters(Context mContext) {
			this.mContext = mContext;
			commentBeans = new ArrayList<CommentBean.Data>();
		}

		public void clear() {
			commentBeans.clear();
		}

		public void add(List<CommentBean.Data> more) {
			commentBeans.addAll(more);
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
			CommentBean.Data commentBean = commentBeans.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.evaluatio_detail_item, null);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.park_tvTime);
				viewHolder.tvContent = (TextView) convertView
						.findViewById(R.id.park_tvContent);
				viewHolder.tvMobile = (TextView) convertView
						.findViewById(R.id.park_tvMobile);
				viewHolder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.park_ratingbar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String ranks = commentBean.star;
			// A blank star value shows as zero stars; any other value must parse as a float or
			// getView throws NumberFormatException.
			if (StringUtil.isBlank(ranks)) {
				float rank = Float.parseFloat("0");
				viewHolder.ratingBar.setRating(rank);
			} else {
				float rank = Float.parseFloat(ranks);
				viewHolder.ratingBar.setRating(rank);
			}
			viewHolder.ratingBar.setFocusable(false);
			// The bars are display only, so users cannot change a listed rating.
			viewHolder.ratingBar.setIsIndicator(true);
			viewHolder.tvMobile.setText(StringUtil
					.telConvert(commentBean.tel));
			// Keeps the first ten characters of create_time, which requires the value to be at
			// least ten characters long; a shorter or null value throws.
			viewHolder.tvTime.setText(commentBean.create_time.substring(0, 10));
			viewHolder.tvContent.setText(commentBean.content);
			return convertView;
		}

		class ViewHolder {
			private TextView tvTime, tvContent, tvMobile;
			private RatingBar ratingBar;
		}
	}

	/**
	 * Serves the banner pages. It is always built over the activity's views list, so mListViews
	 * and views are the same object.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
		 
		public ViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		private void clear() {
			// Empties the shared views list and then tells the pager that the data changed.
			if (views != null) {
				views.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, so a page matches its key only by identity.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			try {
				 ((ViewPager) container).addView(views.get(position % views.size()), 0);
			} catch (Exception e) {
			}
			return views.get(position % views.size());
		}

		@Override
		public int getCount() {
			// Counts the shared list, so the count is zero until fillBannerData has added pages.
			return mListViews.size();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null so the pager saves no adapter state, and restoreState ignores whatever
			// it receives.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

}
