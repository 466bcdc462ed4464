/*
 * Shows one rental listing chosen by the "lease_id" intent extra and lets a logged-in user rate
 * it, call it, or share it. onCreate wires the views, then loadLeaseDetail fetches the listing
 * asynchronously and fills the name, address, summary, tag labels and image pager from the parsed
 * ParkDetailBean. Three radio tabs switch one text area between the content and summary fields, or
 * swap it for a pull-to-refresh comment list that fetchData pages through. The field index records
 * the active tab and decides which request fetchData sends. The loading dialog and the
 * post-comment refresh run through the main-thread handler's message codes 1, 2 and 3.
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

public class RentCarDetailActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
	private static final String TAG = "RentCarDetailActivity";
	private Button btnLeft;
	private Button btnRight;
	private Button btnShare;
	private TextView tvTitle;
	private TextView tv_park;
	private TextView tv_parkType;
	private TextView tv_distance;
	private TextView tv_parkPrice;
	private TextView tv_parkAddr;
	private GridView gv_lable;
	private TextView tvLable;
	private TextView tvContent;
	private RadioButton radiobutton1;
	private RadioButton radiobutton2;
	private RadioButton radiobutton3;
	private ImageView ivPicture;
	private ImageView ivMap;
	private List<View> views;
	private ViewPagerAdapter pagerAdapter; // viewPager适配器
	private ParkDetailBean parkBean;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	private CommentAdapters mAdapter;
	private LableGridAdapter lableGridAdapter ; 
	/**
	 * One client is shared by the detail, comment-list and refresh calls, so cancelOldRequest can
	 * cancel any of them before a new page is requested.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Tracks which comment page comes next; onPullDown resets it, and bindData uses it to choose
	 * between replacing and appending rows.
	 */
	PageRecorder mPageRecorder = new PageRecorder();
	String[] lableStr;
	private DriverBean driverBean;
	private ViewPager vpImage;
	/**
	 * Never assigned in this class, so the pager starts at its int default.
	 */
	private int currentPhotoPosition;
	private Dialog proDialog,dialogComment;
	/**
	 * Active tab: 0 is the content text, 1 the summary text, and 2 the comment list; fetchData
	 * only issues a request when this is 2.
	 */
	private int index = 0;
	private String lease_id ;
	/**
	 * Last star value from the rating dialog; 0 means no rating was picked, and the submit button
	 * then refuses to send.
	 */
	private float num = 0;
	private ImageView ivCancel;
	private Button btnOk,evaluation_btn,call_btn;
	private RatingBar evaluation_ratinbar,ratingbar;
	private EditText evaluation_edit;
	private RelativeLayout leftlayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.park_detail);
		proDialog = ProDialog.getLoadingDialog(this);
		Intent intent = getIntent();
		// May be null when the extra is absent, and it is then posted as-is in every request.
		lease_id = intent.getStringExtra("lease_id");
		leftlayout = (RelativeLayout) findViewById(R.id.btn_left_layout);
		leftlayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			finish();
				
			}
		});
		// Views must be bound before loadLeaseDetail starts, because its success callback writes
		// into them.
		findView();
		loadLeaseDetail(lease_id);
		// Set after the request starts but before any callback runs, so the summary tab is the
		// starting state; this matches loadLeaseDetail putting the summary into tvContent.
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
		// 左标题
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setBackgroundResource(R.drawable.ic_back);
		btnLeft.setOnClickListener(this);
		// 右标题
		btnRight = (Button) findViewById(R.id.btnShare);
		btnRight.setVisibility(View.GONE);
		btnShare = (Button) findViewById(R.id.btnRight);
		btnShare.setVisibility(View.GONE);
		// 标题
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("店铺详情");
		//车位名称
		tv_park  = (TextView) findViewById(R.id.tv_park);
		//车位类型
		tv_parkType  = (TextView) findViewById(R.id.tv_parkType);
		//距离
		tv_distance  = (TextView) findViewById(R.id.tv_distance);
		//停车价格
		tv_parkPrice  = (TextView) findViewById(R.id.tv_parkPrice);
		// 停车地址
		tv_parkAddr  = (TextView) findViewById(R.id.tv_parkAddr);
		
		//停车介绍
		tvLable = (TextView) findViewById(R.id.tvLable);
		tvContent = (TextView) findViewById(R.id.tvContent);
		
		
		//展示图片
		vpImage = (ViewPager) findViewById(R.id.vpImage); 

		
		vpImage.setCurrentItem(currentPhotoPosition);
		vpImage.setOnPageChangeListener(this);
		views = new ArrayList<View>();
		// Only built here; the pager gets an adapter in fillBannerData, once image data has
		// arrived.
		pagerAdapter = new ViewPagerAdapter(views);
		//评价信息
		radiobutton1 =(RadioButton) findViewById(R.id.radio1);
		radiobutton2 =(RadioButton) findViewById(R.id.radio2);
		radiobutton3 =(RadioButton) findViewById(R.id.radio3);
		radiobutton1.setOnCheckedChangeListener(this);
		radiobutton2.setOnCheckedChangeListener(this);
		radiobutton3.setOnCheckedChangeListener(this);
		mPListView = (PullToRefreshListView) findViewById(R.id.park_mPListView);
		mListView = mPListView.getRefreshableView();
		// The comment list stays hidden until the third tab is checked, and tvContent holds the
		// tab text until then.
		mPListView.setVisibility(View.GONE);

		tvContent.setVisibility(View.VISIBLE);
	}
	private void initCommentList() {
		// Built anew each time the comment tab is checked, so earlier rows are dropped; it must
		// exist before a comment response reaches bindData.
		mAdapter = new CommentAdapters(getApplicationContext());
		mListView.setAdapter(mAdapter);
	}
	public void fillData(){
	
	
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
		// Each tab change fires twice, once for the button being unchecked, so only the checked
		// one is handled.
		if (isCheck) {
			switch (buttonView.getId()) {
			case R.id.radio1:
				radiobutton1.setTextColor(Color.rgb(72,201, 220));//通过RGB显示颜色
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				index = 0;
				mPListView.setVisibility(View.GONE);
				tvContent.setVisibility(View.VISIBLE);
				// Guards against a tab being picked before the detail response has arrived or when
				// it carried no data.
				if (parkBean != null && parkBean.data != null)
					tvContent.setText(parkBean.data.content);
				break;
			case R.id.radio2:
				index = 1;
				radiobutton2.setTextColor(Color.rgb(72,201, 220));//通过RGB显示颜色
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
				// Runs while index still holds the previous tab, so this call sends nothing; the
				// request goes out from onPullDown below, after index becomes 2.
				fetchData(1);
				initCommentList();
				index = 2;
				onPullDown();
				radiobutton3.setTextColor(Color.rgb(72,201, 220));//通过RGB显示颜色
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton1.setTextColor(Color.GRAY);
				break;
			default:
				break;
			}
		}
	}
	
	private void initListener() {
		// Pulling down restarts the comment list from the first page, while pulling up appends the
		// next page.
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					onPullDown();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					onPullUp();
			}
		});
	}

	private void cancelOldRequest() {
		// 取消未完成的请求
		mClient.cancelRequests(getApplicationContext(), true);
	}

	private void dismissRefreshImg() {
		// Stops the pull-to-refresh spinner after a comment request succeeds or fails.
		if (null != mPListView) {
			mPListView.onRefreshComplete();
		}
	}

	private void onPullDown() {
		cancelOldRequest();
		// 下拉刷新的时候一定要重置页数，否则绑定的数据就会不正常
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		cancelOldRequest();
		// Keeps the recorder's position, so the response is appended by bindData rather than
		// replacing the list.
		fetchData(mPageRecorder.nextPage());
	}
	private void loadLeaseDetail(String lease_id) {
		String url = "http://www.carshop.example/Api.php/Lease/Api/lease_info" ;
		RequestParams params = new RequestParams();
		params.put("lease_id", lease_id);
		Log.i("TAG", url + "?" + params.toString());
		mClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				// Kept in a field so the tab switches and the call button can read it later; the
				// UI is filled only when status is "1".
				parkBean = JSON.parseObject(result, ParkDetailBean.class);
				if (parkBean.status.equals("1")) {
					tv_park.setText(parkBean.data.lease_name);
					tv_parkAddr.setText(parkBean.data.lease_address);
					tvContent.setText(parkBean.data.summary);
					if (parkBean.data.image != null) {
						fillBannerData(parkBean.data.image);
					}
					String lable = parkBean.data.label;
					if (!TextUtils.isEmpty(lable)) {
					// Tags are split on single spaces, so "wifi parking" gives two labels, while
					// two spaces in a row give an empty label.
					lableStr = lable.split(" ");
					for (int i = 0; i < lableStr.length; i++) {
						// Each label becomes a white, centred TextView appended to the lltxt row,
						// so a second successful load would add the labels again.
						LinearLayout linearLayout = (LinearLayout)findViewById(R.id.lltxt);
						TextView tv1 = new TextView(RentCarDetailActivity.this);
						tv1.setBackgroundResource(R.drawable.eat_biaoqian_bg);
						tv1.setTextColor(Color.WHITE);
						tv1.setGravity(Gravity.CENTER);
						tv1.setText(lableStr[i]);
						linearLayout.addView(tv1);

		        }
				}}
			}

			@Override
			public void onFailure(Throwable throwable, String content) {
				super.onFailure(throwable, content);
			}
		});
	}
	private void fetchData(int start) {
		String url = "";
		final RequestParams params = new RequestParams();
		// The comment list request is sent only for the comment tab; the callback checks index
		// again because the user may switch tabs before the reply arrives.
		if (index == 2) {
			url = "http://www.carshop.example/Api.php/Lease/Api/comment_list";
			params.put("lease_id", lease_id);
			params.put("page", String.valueOf(start));
			// Ten comments per page.
			params.put("pagesize", "10");
			Log.i("TAG", url + "?" + params.toString());
			mClient.post(url,params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.e("TAG", StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					if (index == 1) {
					
					}else if (index == 2) {
						CommentBean bean = JSON.parseObject(response,
								CommentBean.class);
						// A reply that is not ok is dropped without a message, while a network
						// failure shows the failure toast.
						if (bean.ok()) {
							bindData(bean.getData());
						}
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					dismissRefreshImg();
					Tools.toastFailure(getApplicationContext());
				}
			});
		}else if (index == 2) {
			url = "http://www.carshop.example/Api.php/Lease/Api/reply_list";
			params.put("lease_id", lease_id);
			params.put("page", String.valueOf(start));
			params.put("pagesize", "10");
			Log.i("TAG", url + "?" + params.toString());
			mClient.post(url,params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					Log.e("TAG", StringUtil.unicodeToUtf8(response));
					dismissRefreshImg();
					if (index == 1) {
						CommentBean bean = JSON.parseObject(response,
								CommentBean.class);
						if (bean.ok()) {
							bindData(bean.getData());
						}
					}else if (index == 2) {
						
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
		// On the first page the old rows are cleared, so a pull-down refresh replaces the list,
		// while later pages are appended after inc records how many rows arrived.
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
	    	  // Tools.isFastDoubleClick filters repeated taps, so one tap on the dialog's OK
	    	  // button sends at most one comment.
	    	  if (!Tools.isFastDoubleClick()) {
				String content = evaluation_edit.getText().toString().trim();
				// With no star chosen num is 0, whose text is "0.0", so the user is asked to rate;
				// a 3.5-star pick sends the star value "3.5".
				if (StringUtil.isBlank(String.valueOf(num))||String.valueOf(num).equals("0.0")) {
					Tools.toast(this, "请评分");
				}else {
					submitComment(content,String.valueOf(num));
				// The dialog is dismissed right after the request starts, while its widgets stay
				// referenced so the success callback can lock them.
				dialogComment.dismiss();}
			}
			break;
	case R.id.park_evlation_btn:
		// Rating requires a login; otherwise the login screen opens and no dialog is built.
		if (SharedPrefUtil.checkLogin()) {
			
			dialogComment = DialogUtil.evaluationPark(this);
			//获取对话框上的组件
			evaluation_ratinbar =  (RatingBar)dialogComment.findViewById(R.id.park_detail_ratingbar);
			evaluation_edit =  (EditText) dialogComment.findViewById(R.id.etComment);
			btnOk  = (Button) dialogComment.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(this);
			ivCancel  = ( ImageView)dialogComment.findViewById(R.id.ivCancel);
			ivCancel.setOnClickListener(this);
			evaluation_ratinbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,
                        boolean fromUser) {
					// Only records the value; nothing is sent until OK is pressed.
					num = evaluation_ratinbar.getRating();
					
                    }
			});
		}else {
			Intent intent1 = new Intent(this,CustomLoginActivity.class);
			startActivity(intent1);
		}
			break;
			
	case R.id.park_call_btn:
		if (SharedPrefUtil.checkLogin()) {
			 // Dials the listing's own phone number when the detail has loaded with a non-blank
			 // tel, and otherwise dials a fixed number; ACTION_CALL places the call directly and
			 // needs the CALL_PHONE permission.
			 if (parkBean != null && parkBean.data != null && !StringUtil.isBlank(parkBean.data.tel)) {
				 Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ parkBean.data.tel));
				 startActivity(intent1);
			}else {
				 Intent intent1 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+"13800000000"));
				 startActivity(intent1);
			}
			 
		}else {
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
	private void submitComment(String content, String star) {
	    final RequestParams params = new RequestParams();
	    // The user id and phone number come from the stored login bean, which exists because this
	    // path is reached only after the login check when the dialog was opened.
	    params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
	    params.put("lease_id", lease_id);
	    params.put("content", content);
	    params.put("tel", SharedPrefUtil.getLoginBean().tel);
	    params.put("star", star);
	    // Message 1 shows the loading dialog; every result path later sends 2 to hide it.
	    handler.sendMessage(handler.obtainMessage(1));
	    YueDriverHelper.post("Lease/Api/add_comment", params, new AsyncHttpResponseHandler() {

	      @Override
	      public void onSuccess(String response) {
	        Log.e("TAG", "评论: = "+StringUtil.unicodeToUtf8(response));
	        handler.sendMessage(handler.obtainMessage(2));
	        HistoryOrderDitailActivity.Common common = JSON.parseObject(response, HistoryOrderDitailActivity.Common.class);
	        if (common.ok()) {
	          //评论成功
	        	handler.sendMessage(handler.obtainMessage(3));
	          //设置只读属性
	           evaluation_ratinbar.setIsIndicator(true);
	           evaluation_ratinbar.setFocusable(false);
	           evaluation_edit.setEnabled(false);
	           evaluation_edit.setFocusable(false);
	          	           
	        } else {
	          // 评论失败，提示服务器返回的信息
	          Tools.toast(getApplicationContext(), common.msg);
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
	 * 弹出分享选项
	 */
	private void popOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The item position chosen in the dialog maps to a share platform: 0 and 2 both use the
		// WeChat share params, for friends and moments, and 1 uses the Sina Weibo params.
		final CharSequence[] OPTIONS = { "微信", "微博", "朋友圈" };
		builder.setItems(OPTIONS, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Platform.ShareParams sps = ShareUtil.shareWX(getResources());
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
					Platform weixin = ShareSDK.getPlatform(getApplicationContext(), WechatMoments.NAME);
					weixin.share(sp);
				// Case 2 has no break and runs on into default, which does nothing.
				default:
					break;
				}

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Built on the main thread, so these messages run on the UI thread even when they are sent
	 * from HTTP callbacks.
	 */
	private Handler handler = new Handler(){
		public void handleMessage (Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// show and dismiss can throw if the activity window is already gone, for example
				// after finish, and those errors are swallowed here.
				try {
					proDialog.show();
				} catch (Exception e) {
					
				}
				
			}else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
					
				}
			}else if (msg.what== 3){
				onPullDown();
				Tools.toast(RentCarDetailActivity.this, "评论成功");
			}
	};
	};

	/**
	 * Shows one tag string per grid cell, reusing cells through the ViewHolder; getCount throws if
	 * it is built with a null array.
	 */
	class LableGridAdapter extends BaseAdapter{
		private Context mContext;
		private String[] lableStr;
		public LableGridAdapter(Context context,String[] str){
			this.mContext =context;
			this.lableStr=str;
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
			// A recycled row keeps its holder in the tag, which saves a findViewById call on each
			// bind.
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.park_detail_pager_item, null);
				viewHolder.tvLable = (TextView) convertView.findViewById(R.id.tvLable);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvLable.setText(lableStr[position]);
			
			return convertView;
		}
		class ViewHolder{
			private TextView tvLable;
		}
		
	}
	
	/**
	 * Holds the comment rows for the list; clear and add only change the backing list, so callers
	 * must call notifyDataSetChanged afterwards, as bindData does.
	 */
	class CommentAdapters extends BaseAdapter {
		private Context mContext;
		private List<CommentBean.Data> commentBeans;

		public CommentAdapters(Context context) {
			this.mContext = context;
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
			CommentBean.Data commentBean =  commentBeans.get(position);
			ViewHolder viewHolder;
			if (null == convertView) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.evaluatio_detail_item, null);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.park_tvTime);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.park_tvContent);
				viewHolder.tvMobile = (TextView) convertView.findViewById(R.id.park_tvMobile);
				viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.park_ratingbar);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			String ranks = commentBean.star;
			// A blank star value is shown as zero stars; otherwise the text is parsed, so "4"
			// shows four stars and text that is not a number throws NumberFormatException.
			if (StringUtil.isBlank(ranks)) {
		    	// 没有评分时显示0分
		    	float rank = Float.parseFloat("0");
		    	viewHolder.ratingBar.setRating(rank);
		    } else {
		    	float rank = Float.parseFloat(ranks);
		    	viewHolder.ratingBar.setRating(rank);
		    }
			// List ratings are display-only and cannot be changed by touch.
			viewHolder.ratingBar.setFocusable(false);
			viewHolder.ratingBar.setIsIndicator(true);
			viewHolder.tvMobile.setText(StringUtil.telConvert(commentBean.tel));
			// Keeps the first ten characters of the timestamp, and throws
			// StringIndexOutOfBoundsException if create_time is shorter than ten characters.
			viewHolder.tvTime.setText(commentBean.create_time.substring(0, 10));
			viewHolder.tvContent.setText(commentBean.content);
			return convertView;
		}
		class ViewHolder{
			private TextView tvTime,tvContent,tvMobile;
			private RatingBar ratingBar;
		}
		
	}
	private void fillBannerData(List<ParkDetailBean.Common.image> imagesBeans) {
		
		// The page list is rebuilt from scratch, so each call shows exactly the images in this
		// response.
		views.clear();
		int count = imagesBeans.size();

		for (int i = 0; i < count; i++) {
			ParkDetailBean.Common.image bean = imagesBeans.get(i);
			View homeBanner = getLayoutInflater().inflate(
					R.layout.park_detail_viewpager, null);
			ImageView ivImg = (ImageView) homeBanner.findViewById(R.id.ivbigImg);
			ProgressBar progress = (ProgressBar) homeBanner
					.findViewById(R.id.progress);
			String imgUrl;
			if (null != bean.image)
				imgUrl = YueDriverHelper.IMAGE_URL + bean.image;
			else
				imgUrl = "drawable://" + R.drawable.detail_banner_default;
			// The URL is stored as the view's tag before loading starts, so the loader can check
			// which URL a view belongs to.
			ivImg.setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl,ivImg, progress);

			views.add(homeBanner);
		}

		// A fresh adapter over the same views list is attached, so the pager reads the new page
		// count at once.
		pagerAdapter = new ViewPagerAdapter(views);

		vpImage.setAdapter(pagerAdapter);
	}


	//viewpager的适配器
		public class ViewPagerAdapter extends PagerAdapter {

			// 界面列表
			public List<View> mListViews;

			public ViewPagerAdapter(List<View> mListViews) {
				// Holds the same list object as the activity's views field, so getCount and
				// instantiateItem see the same pages.
				this.mListViews = mListViews;
			}

			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
			}
			private void clear() {

				// Empties the shared page list and then asks the pager to re-read its count.
				if (views != null) {
					views.clear();
				}
				notifyDataSetChanged();
			}

			// 获得当前界面数
			@Override
			public int getCount() {
				return mListViews.size();
			}
			@Override
			public Object instantiateItem(View arg0, int arg1) {
				try {
					((ViewPager) arg0).addView(views.get(arg1 % views.size()), 0);
				} catch (Exception e) {
				}
				return views.get(arg1 % views.size());
			}
			// 判断是否由对象生成界面
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// Pages are their own keys, so a page matches its view only when they are the same
				// object.
				return (arg0 == arg1);
			}
		
			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1) {
			}
			@Override
			public Parcelable saveState() {
				// No pager state is saved, so the pages are rebuilt from the next detail response
				// rather than restored.
				return null;
			}
			@Override
			public void startUpdate(View arg0) {
			}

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
}
