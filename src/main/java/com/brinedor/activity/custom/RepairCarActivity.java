/*
 * Shows a paged list of repair shops fetched from the Repair/Api/repair_list endpoint, topped by
 * an ad banner that rotates on its own, loaded from Ad/Api/ads_list. onCreate builds the views,
 * requests the first list page and starts the ad request. Network callbacks talk to the UI through
 * the handler's message codes: 1 shows the loading dialog, 2 dismisses it, 4 builds the banner and
 * 5 advances it. A single RequestParams object is shared by both requests. PageRecorder decides
 * the page number and whether a response replaces or extends the adapter's rows.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.activity.custom.OneKeyOrderActivity.OrderAD;
import com.brinedor.activity.custom.RepairCarActivity.RepairCarInfo.Data;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.IXListViewListener;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.XListView.XListView;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 汽车修理厂列表页面
 */
@SuppressWarnings("deprecation")
public class RepairCarActivity extends Activity implements View.OnClickListener {

	private MyXListviewListener xlistviewListener;
	private ListItemClickListener itemClickListener;
	private XListView xlv_repair;
	private Dialog proDialog;
	private RepairCarAdapter mAdapter;
	/**
	 * Reset before a pull-down and advanced by inc() after each bind; isFirstPage() decides
	 * whether the adapter is cleared first.
	 */
	PageRecorder mPageRecorder;
	/**
	 * The first fetchData clears this before any response can arrive, so the callbacks'
	 * !isFirstLoading checks always pass and message 2 is sent after every response.
	 */
	private boolean isFirstLoading = true;

	// 广告位所用
	private ViewPager rotationView;
	private ArrayList<View> pageViews;
	private List<OrderAD.Data> imgStr;
	private LinearLayout layout;
	/**
	 * Set by the timer tick (message 5) and by onPageSelected, so automatic rotation continues
	 * from a page the user swiped to.
	 */
	private int index = 0; // 当前显示的页码
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Holds the last non-blank list response; it is only assigned here.
	 */
	private String datastr; // 缓存下来的json数据

	/**
	 * Shared by the ad request and the list requests, and no key is ever removed, so keys put for
	 * one request are still present when the other is sent.
	 */
	RequestParams params;

	private ListView mListView;
	private PullToRefreshListView mPListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// fillView must run before onPullDown, because fetchData's callbacks use xlv_repair and
		// mAdapter.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repaircar);
		proDialog = ProDialog.getLoadingDialog(this);
		params = new RequestParams();
		mPageRecorder = new PageRecorder();
		fillView();
		onPullDown();
		lastchangetime = System.currentTimeMillis();

		// doInBackground only calls getData, which posts asynchronously; its results reach the UI
		// through the handler.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				getData();
				return null;
			}

		}.execute();
	}

	private void fillView() {

		layout = (LinearLayout) findViewById(R.id.repaircar_ad_viewpager);
		// Created here but attached to layout only when message 4 builds the banner.
		rotationView = new ViewPager(this);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setBackgroundResource(R.drawable.phone1);
		btnRight.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("娱乐");

		xlv_repair = (XListView) findViewById(R.id.xlv_repair);

		initData();
		initListener();

		ImageUtil.loadInitImage(getApplicationContext());
	}

	/**
	 * On a successful response with a non-empty list, stores the ads in imgStr and posts message 4
	 * to build the banner on the UI thread. A failure or an empty list leaves no banner.
	 */
	private void getData() {
		params.put("type", "5");
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		YueDriverHelper.post("Ad/Api/ads_list", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						OrderAD data = JSON.parseObject(response, OrderAD.class);
						if (data.ok()) {
							if (data.getData() != null
									&& data.getData().size() > 0) {
								imgStr = data.getData();
								handler.sendMessage(handler.obtainMessage(4));
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			Intent intent = new Intent(this, SearchHotelActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void initData() {
		// Created only once, so rows survive repeated calls.
		if (mAdapter == null) {
			mAdapter = new RepairCarAdapter(getApplicationContext());
		}
		xlv_repair.setPullLoadEnable(true, true);
		xlv_repair.setPullRefreshEnable(true);
		xlv_repair.setAdapter(mAdapter);
	}

	private void initListener() {
		xlistviewListener = new MyXListviewListener();
		itemClickListener = new ListItemClickListener();
		xlv_repair.setXListViewListener(xlistviewListener);
		xlv_repair.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void onDestroy() {
		// Pending messages 1, 2, 4 and 5 are removed and the timer is cancelled, so no handler
		// work touches this activity's views after it is destroyed.
		rotationView.setAdapter(null);
		rotationView.setOnPageChangeListener(null);
		xlistviewListener = null;
		itemClickListener = null;
		xlv_repair.setXListViewListener(null);
		xlv_repair.setOnItemClickListener(null);
		mAdapter = null;
		xlv_repair.setAdapter(null);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(4);
		handler.removeMessages(5);
		// Ends the banner rotation's Timer thread.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void cancelOldRequest() {
		// Cancels requests registered with the shared client under the application context,
		// interrupting any that are running.
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(),
				true);
	}

	private void onPullDown() {
		cancelOldRequest();
		// After reset, nextPage supplies the first page number; type 0 makes the callback stop the
		// refresh header.
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage(), 0);
	}

	private void onPullUp() {
		cancelOldRequest();
		// Type 1 makes the callback stop the load-more footer instead.
		fetchData(mPageRecorder.nextPage(), 1);
	}

	private void fetchData(int start, final int type) {
		LocInfo locInfo = SharedPrefUtil.getLocInfo();
		// Overwrites the x_point/y_point that getData may have put from
		// SharedPrefUtil.getLng/getLat.
		params.put("x_point", locInfo.lon);
		params.put("y_point", locInfo.lat);
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");
		params.put("city_id", SharedPrefUtil.getCityId());

		// The loading dialog is shown only for the very first request.
		if (isFirstLoading) {
			isFirstLoading = false;
			handler.sendMessage(handler.obtainMessage(1));
		}
		
		Log.e("TAG", "http://api.example/Api.php//Repair/Api/repair_list?"+params.toString());

		YueDriverHelper.post("Repair/Api/repair_list", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						if (!isFirstLoading) {
							handler.sendMessage(handler.obtainMessage(2));
						}
						if (type == 0) {
							// The refresh header or load-more footer is stopped even if the
							// response turns out to be blank.
							xlv_repair.stopRefresh();
						} else {
							xlv_repair.stopLoadMore();
						}
						if (!StringUtil.isBlank(response)) {
							datastr = response;
							RepairCarInfo r = JSON.parseObject(response,
									RepairCarInfo.class);
							// Status "1" means success; otherwise the server's msg is shown as a
							// toast.
							if (r.ok()) {
								// mAdapter is null after onDestroy, so a late response is dropped.
								if (mAdapter != null)
									bindData(r.data);
							} else {
								Tools.toast(RepairCarActivity.this, r.msg);
							}
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						if (!isFirstLoading) {
							handler.sendMessage(handler.obtainMessage(2));
						}
						Tools.toastFailure(getApplicationContext());
					}
				});
	}

	private void bindData(List<Data> data) {
		// A page arriving right after reset replaces the rows; later pages are appended. For
		// example, a pull-down returning 10 rows clears the list, passes 10 to inc and shows 10
		// rows; a pull-up returning 10 more shows 20.
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Every case runs on the main thread; the ad callback and the Timer thread only post codes
	 * here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					// show and dismiss are wrapped in try, so an exception from a window that is
					// no longer valid is ignored.
					proDialog.show();
				} catch (Exception e) {}

			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {}
			} else if (msg.what == 3) {

			} else if (msg.what == 4) {// 广告位相关方法

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The banner is the screen width minus 20 px wide and one eighth of the screen
				// height tall; on a 1080x1920 screen that is 1060x240.
				rotationView.setLayoutParams(new ViewGroup.LayoutParams(
						dm.widthPixels - 20, dm.heightPixels * 1 / 8));
				layout.addView(rotationView);
				pageViews = new ArrayList<View>();
				View mView;
				for (int i = 0; i < imgStr.size(); i++) {
					mView = LayoutInflater.from(RepairCarActivity.this)
							.inflate(R.layout.page_item_layout, null);
					ImageView img = (ImageView) mView
							.findViewById(R.id.rotation_page_item);
					// An ad with a blank image URL gets an empty page, and image-loading
					// exceptions are swallowed.
					if (!StringUtil.isBlank(imgStr.get(i).image)) {
						try {
							ImageUtil.loadNetImg(imgStr.get(i).image, img);
						} catch (Exception e) {

						}
					}
					pageViews.add(mView);
				}
				rotationView.setAdapter(new RotationAdapter(pageViews));
				rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int position) {
						lastchangetime = System.currentTimeMillis();
						index = position;
						// If position equals the page count, index is clamped to the last page.
						if (index == rotationView.getAdapter().getCount()) {
							index = rotationView.getAdapter().getCount() - 1;
						}
					}
				});

				// On the first build timer and timerTask are null, so the NullPointerException is
				// caught and ignored. On a rebuild, the old timer is stopped here.
				try {
					timer.cancel();
					timer = null;
				} catch (Exception e) {
				}
				try {
					timerTask.cancel();
					timerTask = null;
				} catch (Exception e) {
				}
				timer = new Timer();
				// The task runs on the Timer thread and only posts message 5, so the page change
				// itself happens on the main thread.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						handler.sendMessage(handler.obtainMessage(5));
					}
				};

				// Rotation starts only with two or more ads: the first tick fires at once, then
				// one every 4000 ms.
				if (imgStr != null && imgStr.size() > 1) {
					timer.schedule(timerTask, 0, 4 * 1000);
				}

			} else if (msg.what == 5) {// 广告位定时器任务
				nowtime = System.currentTimeMillis();
				// Wraps around after the last ad; with 3 ads the index runs 0, 1, 2, 0.
				if (index == imgStr.size() - 1) {
					index = 0;
				} else {
					index = index + 1;
				}
				rotationView.setCurrentItem(index);
				lastchangetime = System.currentTimeMillis();
			}
		};
	};

	/**
	 * XListview的监听器
	 */
	private class MyXListviewListener implements IXListViewListener {

		@Override
		public void onRefresh() {
			onPullDown();
		}

		@Override
		public void onLoadMore() {
			onPullUp();
		}

		@Override
		public void onScroll() {

		}

	}

	/**
	 * ListView的监听器
	 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are RepairCarInfo.Data items; a non-null row opens RepairDetailActivity with
			// its repair_id.
			Data repairCarInfo = (Data) parent.getItemAtPosition(position);
			if (repairCarInfo != null) {
				Intent intent = new Intent(getApplicationContext(),
						RepairDetailActivity.class);
				intent.putExtra("repair_id", repairCarInfo.repair_id);
				startActivity(intent);
			}
		}
	}

	private long nowtime;
	private long lastchangetime;

	/**
	 * Holds every row loaded since the last reset; bindData decides whether rows are cleared or
	 * appended.
	 */
	private class RepairCarAdapter extends BaseAdapter {
		private List<Data> repairInfos;
		private Context mContext;

		public RepairCarAdapter(Context mContext) {
			this.mContext = mContext;
			repairInfos = new ArrayList<Data>();
		}

		public void clear() {
			repairInfos.clear();
		}

		public void add(List<Data> more) {
			repairInfos.addAll(more);
		}

		@Override
		public int getCount() {
			return repairInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return repairInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Data info = repairInfos.get(position);
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored as the view's tag, so findViewById runs
			// only for newly inflated rows.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.repaircar_list_item, null);
				viewHolder.tv_park = (TextView) convertView
						.findViewById(R.id.tv_park);
				viewHolder.tv_parkType = (TextView) convertView
						.findViewById(R.id.tv_parkType);
				viewHolder.tv_distance = (TextView) convertView
						.findViewById(R.id.tv_distance);
				viewHolder.iv = (ImageView) convertView
						.findViewById(R.id.iv_picture);
				// Wraps the same ImageView that iv holds strongly, so get() stays non-null while
				// the holder lives.
				viewHolder.iv_picture = new SoftReference<ImageView>(
						viewHolder.iv);
				viewHolder.tv_parkAddr = (TextView) convertView
						.findViewById(R.id.tv_parkAddr);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tv_park.setText(info.repair_name);
			viewHolder.tv_parkType.setText(info.label);
			// A distance of "2.5" is shown as "2.5KM"; a null distance renders as "nullKM".
			viewHolder.tv_distance.setText(new StringBuilder(String
					.valueOf(info.distance)).append("KM").toString());
			viewHolder.tv_parkAddr.setText(info.repair_address);
			String imgUrl = null;
			if (!StringUtil.isBlank(info.image))
				imgUrl = new StringBuilder(String
						.valueOf(YueDriverHelper.IMAGE_URL)).append(info.image)
						.toString();
			else
				imgUrl = "drawable://" + R.drawable.default_list_img;
			viewHolder.iv_picture.get().setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl, viewHolder.iv_picture.get(), null);

			return convertView;
		}

		class ViewHolder {
			private TextView tv_park;
			private TextView tv_parkType;
			private TextView tv_distance;
			private SoftReference<ImageView> iv_picture;
			private TextView tv_parkAddr;
			private ImageView iv;
		}

	}
	
	/**
	 * Matches the JSON of the list response. The status field must be present, since ok() calls
	 * equals on it and "1" means success.
	 */
	public static class RepairCarInfo {
		public String msg;

		public List<Data> data;

		public String status;

		public boolean ok() {
			return status.equals("1");
		}

		/**
		 * Serializable, and every field is a string as parsed from JSON, including distance and
		 * the coordinates.
		 */
		public static class Data implements Serializable {
			public String repair_address;

			public String label;

			public String repair_id;

			public String repair_name;

			public String image;

			public String distance;
			public String x_point;
			public String y_point;
			public String tel;

		}
	}


}
