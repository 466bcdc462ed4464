/*
 * Shows an order screen that hosts two child activities as tabs, switched by a radio group, above
 * an ad banner that is filled from a server response and auto-rotated. onCreate starts a
 * background task whose getData posts the request; its callbacks parse the reply into OrderAD and
 * post message 3 to hide the banner or message 4 to build it. Message 4 inflates one page per ad,
 * sets up the ViewPager and starts a Timer that posts message 5 every 4000 ms to advance the page.
 * The page listener and message 5 share index, so a manual swipe and the timer continue from the
 * same page.
 */
package com.brinedor.activity.custom;

import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 一键下单
 */
public class OneKeyOrderActivity extends TabActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{

	/**
	 * Checked button picks the visible tab through onCheckedChanged.
	 */
	RadioGroup mTabs;
	/**
	 * Static and assigned in setupIntent; buildTabSpec reads it, so it must be set before any tab
	 * spec is built.
	 */
	public static TabHost mTabHost;
	private Intent mAIntent;
	private Intent mBIntent;
	private RadioButton rbDrinkDriver,rbAppoOrder;
	private LinearLayout layout;
	private ViewPager rotationView;
	/**
	 * Millisecond timestamps from System.currentTimeMillis, updated on page selection and on each
	 * timer tick.
	 */
	private long lastchangetime,nowtime;
	/**
	 * Current banner page; written by the page listener and by message 5, always on the handler's
	 * thread.
	 */
	private int index =0;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Ads from the last successful response; set in the HTTP callback just before message 4 is
	 * posted.
	 */
	private List<OrderAD.Data> imgStr;
	private ArrayList<View> pageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyorder);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnLeft.setBackgroundResource(R.drawable.ic_back);
		((TextView) findViewById(R.id.tvTitle)).setText("一键下单");
		mTabs = (RadioGroup) findViewById(R.id.rd_group);
		mTabs.setOnCheckedChangeListener(this);
		rbDrinkDriver = (RadioButton) findViewById(R.id.key_order_rad1);
		rbAppoOrder = (RadioButton) findViewById(R.id.key_order_rad2);
		rotationView = new ViewPager(OneKeyOrderActivity.this);
		layout = (LinearLayout) findViewById(R.id.order_ad_viewpager);
		lastchangetime = System.currentTimeMillis();
		// The task's only work is to start the HTTP request away from the main thread.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				getData();
				return null;
			}
		}.execute();
		// Intents are built before setupIntent because they become the content of the two tabs.
		mAIntent = new Intent(getApplicationContext(), DrinkDriverActivity.class);
		mBIntent = new Intent(getApplicationContext(), AppoOrderActivity.class);
		setupIntent();
	}
	@SuppressWarnings("deprecation")
	private void setupIntent() {
		mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec("A_TAB", "酒后代驾", R.drawable.main_driver_icon, mAIntent));
		mTabHost.addTab(buildTabSpec("B_TAB", "预约代驾", R.drawable.main_driver_icon, mBIntent));
		// Shows the first tab on start.
		mTabHost.setCurrentTabByTag("A_TAB");
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel, int resIcon, final Intent content) {
		return mTabHost.newTabSpec(tag).setIndicator(resLabel, getResources().getDrawable(resIcon)).setContent(content);
	}

	//下单的活动显示
	private void getData(){
		String url = "http://api.example/Api.php/Ad/Api/ads_list";
		AsyncHttpClient mClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Request sends type "2", the stored city id, longitude as x_point and latitude as
		// y_point.
		params.put("type", "2");
		params.put("city_id",SharedPrefUtil.getCityId());
		params.put("x_point",String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		mClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				// fastjson fills the public status, msg and data fields by name.
				OrderAD data = JSON.parseObject( response,
						OrderAD.class);
				if (data.ok()) {
					// A successful reply with null or empty data posts nothing, so the banner is
					// neither built nor hidden.
					if (data.getData() != null&&data.getData().size()>0) {
						imgStr=data.getData();
						handler.sendMessage(handler.obtainMessage(4));
					} 
				}
				else{
					// Both a non-ok status and a network failure end in message 3, which hides the
					// banner.
					handler.sendMessage(handler.obtainMessage(3));
				}
			}
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(3));
			}
		});
	}
	
	
	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity and
	 * runs all view updates there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				rbDrinkDriver.setTextColor(getResources().getColor(R.color.text_blue));
				rbAppoOrder.setTextColor(getResources().getColor(android.R.color.darker_gray));
			}
			else if (msg.what == 2) {
				rbAppoOrder.setTextColor(getResources().getColor(R.color.text_blue));
				rbDrinkDriver.setTextColor(getResources().getColor(android.R.color.darker_gray));
				}
			else if (msg.what == 3) {
						layout.setVisibility(View.GONE);
				}
			else if(msg.what==4){
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Banner is the screen width minus 10 px by one eighth of its height; a 1080x1920
				// screen gives 1070x240.
				rotationView.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels - 10,
						dm.heightPixels * 1 / 8));
				layout.addView(rotationView);
				pageViews = new ArrayList<View>();
				for (int i = 0; i < imgStr.size(); i++) {
					View view = LayoutInflater.from(OneKeyOrderActivity.this)
							.inflate(R.layout.page_item_layout, null);
					ImageView img = (ImageView) view
							.findViewById(R.id.rotation_page_item);
					// Entries with a blank image keep an empty page, and load exceptions are
					// swallowed so one bad image does not stop the rest.
					if (!StringUtil.isBlank(imgStr.get(i).image)) {
						try {
							ImageUtil
									.loadNetImg(imgStr.get(i).image, img);
						} catch (Exception exception) {
						}
					}
					pageViews.add(view);
				}
				rotationView.setAdapter(new RotationAdapter(pageViews));
				rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							@Override
							public void onPageSelected(int position) {
								lastchangetime = System.currentTimeMillis();
								index = position;
								// Keeps index within the adapter's range: if position equals the
								// count, index becomes count minus 1.
								if (index == rotationView.getAdapter().getCount()) {
									index = rotationView.getAdapter().getCount() - 1;
								}
							}
							@Override
							public void onPageScrolled(int arg0, float arg1,
									int arg2) {
							}
							@Override
							public void onPageScrollStateChanged(int arg0) {
							}
						});
				// Cancels any earlier timer and task before making new ones; on the first build
				// both are null and the exception is caught.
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
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's thread, so it only posts message 5 and the paging
						// happens on the handler's thread.
						handler.sendMessage(handler.obtainMessage(5));
					}
				};
				if (imgStr != null && imgStr.size() > 1){
					// Only more than one ad starts rotation; with delay 0 the first tick fires at
					// once, moving from page 0 to 1.
					timer.schedule(timerTask, 0, 4000);
				}
			}
			else if (msg.what == 5) {
				nowtime = System.currentTimeMillis();
				// Wraps around: with 3 ads, index 2 goes to 0, otherwise it goes up by one.
				if (index == imgStr.size() - 1) {
					index = 0;
				} else {
					index++;
				}
				rotationView.setCurrentItem(index);
				lastchangetime = System.currentTimeMillis();
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:// 返回
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// 停止滚动图片定时器
		if (timer != null) {
			// Stopping the timer ends the ticks, so no message 5 arrives after the activity is
			// gone.
			timer.cancel();
		}
		super.onDestroy();
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each radio button to its tab tag.
		switch (checkedId) {
		case R.id.key_order_rad1:
			mTabHost.setCurrentTabByTag("A_TAB");
			break;
		case R.id.key_order_rad2:
			mTabHost.setCurrentTabByTag("B_TAB");
			break;
		}
	}
	/**
	 * Reply model for the ad list: a status string, a message and a list of ad entries.
	 */
	public static class OrderAD {
		public String status;
		public String msg;
		public List<Data> data;

		public boolean ok() {
			// Expects status to be present; only the value "1" counts as success.
			return status.equals("1");
		}
		public List<Data> getData() {
			return data;
		}

		/**
		 * One ad; image is the address passed to ImageUtil.loadNetImg.
		 */
		public static class Data implements Serializable {
			public String id;
			public String image;
		}
	}
}
