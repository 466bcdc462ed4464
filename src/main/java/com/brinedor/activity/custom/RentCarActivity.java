/*
 * Shows a paged, pull-to-refresh list of rental-car shops fetched from the server, with a banner
 * of ad images above it that rotates on a timer. onCreate wires the views, loads the first list
 * page and then requests the banner ads from an AsyncTask. Both requests write into the one shared
 * RequestParams field, so keys put by one request stay in place for the next. Results and timer
 * ticks reach the UI through the handler's message codes: 1 shows and 2 hides the loading dialog,
 * 3 is ignored, 4 builds the banner and 5 advances it.
 */
package com.brinedor.activity.custom;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.IXListViewListener;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.XListView.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RentCarActivity extends Activity implements View.OnClickListener{
	private ListItemClickListener itemClickListener;
	private MyXListviewListener xlistviewListener;
	
	private RentCarAdapter mAdapter;
	private XListView xlv_rent;
	PageRecorder mPageRecorder;
	RequestParams params;
	
	private Dialog proDialog;
	/**
	 * True until the first list request is sent; only that request shows the loading dialog.
	 */
	private boolean isFirstLoading = true;
	private List<OneKeyOrderActivity.OrderAD.Data>imgStr;
	private ViewPager rotationView;
	private LinearLayout layout;
	private ArrayList<View> pageViews;
	private Timer timer;
	private TimerTask timerTask;
	private long lastchangetime;
	private long nowtime;
	/**
	 * Banner page currently shown. Swipes (onPageSelected) and timer ticks (message 5) both write
	 * it, and both run on the main thread.
	 */
	private int index = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rentcar);
		proDialog = ProDialog.getLoadingDialog(this);
		params = new RequestParams();
		mPageRecorder = new PageRecorder();
		fillView();
		// The list request is sent before the ad request, so its params are put into the shared
		// object first.
		onPullDown();
		lastchangetime = System.currentTimeMillis();
    	// Runs getData off the main thread; the banner itself is built later, when message 4
    	// arrives.
    	new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				getData();
				return null ;
			}
		}.execute() ;
	}

	private void fillView() {
		layout = (LinearLayout) findViewById(R.id.rentcar_ad_viewpager);
    	rotationView = new ViewPager(this);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setBackgroundResource(R.drawable.phone1);
		btnRight.setVisibility(View.VISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("车辆服务");
		xlv_rent = (XListView) findViewById(R.id.xlv_rent);
		initData();
		initListener();
	}
	/**
	 * Asks the ads endpoint for type 4 ads near the saved city and coordinates. An ok result with
	 * ads is stored in imgStr and posts message 4, and an ok result with no ads posts nothing. A
	 * not-ok status or a network failure posts message 3, which the handler ignores.
	 */
	private void getData() {
    	params.put("type", "4");
    	params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		YueDriverHelper.post("Ad/Api/ads_list", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String arg0) {
				OneKeyOrderActivity.OrderAD data = JSON.parseObject(arg0, OneKeyOrderActivity.OrderAD.class);
				if (data.ok()) {
					if(data.getData() != null && data.getData().size() > 0){
						imgStr = data.getData();
						handler.sendMessage(handler.obtainMessage(4));
					}
				}else{
					handler.sendMessage(handler.obtainMessage(3));
				}
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				handler.sendMessage(handler.obtainMessage(3));
			}
		});
    }
	@Override
	public void onClick(View v) {
		// The left button closes the screen; the right one, given the phone icon in fillView,
		// opens SearchShopActivity.
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnRight:
			Intent intent = new Intent(RentCarActivity.this,SearchShopActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	private void initData() {
		// An existing adapter is kept, so a repeat call does not drop rows already loaded.
		if (mAdapter == null)
			mAdapter = new RentCarAdapter(getApplicationContext());
		xlv_rent.setPullLoadEnable(true, true);
		xlv_rent.setPullRefreshEnable(true);
		xlv_rent.setAdapter(mAdapter);
	}
	private void initListener(){
		xlistviewListener = new MyXListviewListener();
		itemClickListener = new ListItemClickListener();
		
		xlv_rent.setXListViewListener(xlistviewListener);
		xlv_rent.setOnItemClickListener(itemClickListener);
	}
	/**
	 * Cancels pending requests on the shared client that are tied to the application context, so a
	 * late response from an earlier pull is not bound after a newer one.
	 */
	private void cancelOldRequest() {
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(), true);
	}
	/**
	 * Refresh: resetting the recorder makes nextPage return the first page, and type 0 makes the
	 * response stop the refresh indicator.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage(), 0);
	}
	/**
	 * Load more: the recorder continues from the rows already counted, and type 1 makes the
	 * response stop the load-more indicator.
	 */
	private void onPullUp(){
		cancelOldRequest();
		System.out.println("请求：" + DateUtil.getTime("HH:mm:ss"));
		fetchData(mPageRecorder.nextPage(), 1);
	}
	/**
	 * start is the page number sent with a fixed page size of 10. type picks which XListView
	 * indicator the response stops: 0 for refresh, anything else for load more.
	 */
	private void fetchData(final int start,final int type) {
		LocInfo locInfo = SharedPrefUtil.getLocInfo();
		params.put("x_point", locInfo.lon);
		params.put("y_point", locInfo.lat);
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10"); 
		params.put("city_id", SharedPrefUtil.getCityId()); 
		// The flag is cleared before the request is sent, so it is already false when any response
		// arrives, and every response sends message 2.
		if(isFirstLoading){
			isFirstLoading = false;
			 handler.sendMessage(handler.obtainMessage(1));
		}
		Log.e("TAG", "http://api.example/Api.php/Lease/Api/lease_list?"+params.toString());
		YueDriverHelper.post("Lease/Api/lease_list", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String arg0) {
				if(!isFirstLoading){
					handler.sendMessage(handler.obtainMessage(2));
				}
				if(type==0){
					xlv_rent.stopRefresh();
				}else{
					xlv_rent.stopLoadMore();
				}
				// A body that fails to parse is dropped, and the list stays as it was; the
				// indicators and dialog have already been stopped above.
				try {
					RentCarInfo r = JSON.parseObject(arg0, RentCarInfo.class);
					if (r.ok()) {
						if (mAdapter != null)
							bindData(r.data);
						System.out.println("解析：" + DateUtil.getTime("HH:mm:ss"));
					} else {
						Tools.toast(RentCarActivity.this, r.msg);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) { 
				if(!isFirstLoading){
					handler.sendMessage(handler.obtainMessage(2));
				}
				if(type==0){
					xlv_rent.stopRefresh();
				}else{
					xlv_rent.stopLoadMore();
				}
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
	
	/**
	 * A first-page result replaces the rows and any other page is appended. isFirstPage is checked
	 * before inc, so it still describes the page that was just requested.
	 */
	private void bindData(List<RentCarInfo.Data> data) {

		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds the rows in the order they arrived; item ids are just positions.
	 */
	private class RentCarAdapter extends BaseAdapter {

		private Context mContext;
		private List<RentCarInfo.Data> rentCarInfos;


		public RentCarAdapter(Context context ) {
			mContext = context;  
			rentCarInfos = new ArrayList<RentCarInfo.Data>();
		}
		
		public void clear() {
			rentCarInfos.clear();
		}

		public void add(List<RentCarInfo.Data> more) {
			rentCarInfos.addAll(more);
		}

		@Override
		public int getCount() {
			return rentCarInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return rentCarInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			private TextView tv_rentcar_name;
			private TextView tv_rentcar_type;
			private TextView tv_distance;
			private TextView tv_rent_price;
			private TextView tv_rent_addr;
			private ImageView iv;
			private SoftReference<ImageView> iv_rent_picture;			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RentCarInfo.Data info = rentCarInfos.get(position);
			ViewHolder viewHolder;
			// Rows are inflated from rentcar_list_item only when no recycled view is passed in.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.rentcar_list_item, null);
				viewHolder.tv_rentcar_name = (TextView) convertView.findViewById(R.id.tv_rentcar_name); 
				viewHolder.tv_rentcar_type = (TextView) convertView.findViewById(R.id.tv_rentcar_type); 
				viewHolder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance); 
				viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_rent_picture);
				viewHolder.iv_rent_picture = new SoftReference<ImageView>(viewHolder.iv);
				viewHolder.tv_rent_price  = (TextView) convertView.findViewById(R.id.tv_rent_price); 
				viewHolder.tv_rent_addr = (TextView) convertView.findViewById(R.id.tv_rent_addr);  
				convertView.setTag(viewHolder);
			} else { 
				viewHolder    = (ViewHolder) convertView.getTag();
			}
			viewHolder.tv_rentcar_name.setText(info.lease_name); 
			viewHolder.tv_rentcar_type.setText(info.label_name); 
			viewHolder.tv_distance.setText(info.distance+"KM"); 
			viewHolder.tv_rent_price.setText(info.price); 
			viewHolder.tv_rent_addr.setText(info.lease_address);
			String imgUrl = "drawable://" + R.drawable.default_list_img;
			if (!StringUtil.isBlank(info.image)) {
				imgUrl = YueDriverHelper.IMAGE_URL+info.image;
			}
			ImageView iv = viewHolder.iv_rent_picture.get();
			iv.setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl, iv, null);
			return convertView;
		}

	}

	/**
	 * Forwards XListView gestures: pulling down refreshes from the first page, pulling up loads
	 * the next page, and scrolling is ignored.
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
	 * Opens RentCarDetailActivity for the tapped shop and passes only its lease_id, under the key
	 * lease_id.
	 */
	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RentCarInfo.Data rentcar = (RentCarInfo.Data) parent.getItemAtPosition(position);

			if (rentcar != null) {
				Intent intent = new Intent(getApplicationContext(), RentCarDetailActivity.class);
				intent.putExtra("lease_id", rentcar.lease_id);
				startActivity(intent);  
			}
		}
	}
	/**
	 * fastjson binds the list response onto these public fields by name. ok is true only when
	 * status is the string 1, and data holds the rows of the page.
	 */
	public static class RentCarInfo {
		public String msg;
		public String status;
		public List<Data> data;

		public boolean ok() {
			return status.equals("1");
		}

		public static class Data implements Serializable {
			public String lease_id;
			public String brand_id;
			public String lease_name;
			public String image;
			public String lease_address;
			public String label_name;
			public String brand_name;
			public String distance;
			public String x_point;
			public String y_point;
			public String tel;
			public String price;
		}
	}
	 /**
	  * Created on the main thread along with the activity, so every message is handled there,
	  * including those sent from the timer thread.
	  */
	 @SuppressLint("HandlerLeak")
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// Exceptions from showing or dismissing the dialog are swallowed.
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

				} else if (msg.what == 4) {
					// The banner is sized from the screen: 20 px narrower than its width and an
					// eighth of its height. For example, a 1080×1920 screen gives 1060×240 px.
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					rotationView.setLayoutParams(new ViewGroup.LayoutParams(dm.widthPixels - 20, dm.heightPixels * 1 / 8));
					layout.addView(rotationView);
					pageViews = new ArrayList<View>();
					// One page view per ad. An ad with a blank image keeps the layout's default
					// image, and errors from loading an image are swallowed.
					for (int i = 0; i < imgStr.size(); i++) {
						// 装入图片
						View view = LayoutInflater.from(RentCarActivity.this).inflate(R.layout.page_item_layout, null);
						final ImageView img = (ImageView) view.findViewById(R.id.rotation_page_item);
						// 为图片设置图片资源
						if (!StringUtil.isBlank(imgStr.get(i).image)) {
						 
							try {
								ImageUtil.loadNetImg(imgStr.get(i).image, img);
							} catch (Exception e) { 
							}
						}
						// 为容器添加图片
						pageViews.add(view);
					}
					rotationView.setAdapter(new RotationAdapter(pageViews));
					rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() { 
						@Override
						public void onPageSelected(int arg0) {
							// A swipe records the time and moves index to the page shown, so the
							// next tick continues from there. index is clamped to the last page.
							lastchangetime = System.currentTimeMillis();
							index = arg0;
							if (index == rotationView.getAdapter().getCount()) {
								index = rotationView.getAdapter().getCount() - 1;
							}
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}
					}); 
					// Any timer left from an earlier message 4 is cancelled first. On the first
					// run both fields are null, and the resulting exception is swallowed.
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
						public void run() {
							handler.sendMessage(handler.obtainMessage(5));
						}
					};
					// Rotation runs only when there are two or more ads: the first tick fires at
					// once, then one fires every 4000 ms.
					if (imgStr != null && imgStr.size() > 1) {
						timer.schedule(timerTask, 0, 4000);
					}
				} else if (msg.what == 5) {
					nowtime = System.currentTimeMillis();
					// Advances index and wraps around: with 3 ads the pages go 0, 1, 2, 0.
					// Starting from 0, the immediate first tick moves the banner to page 1 right
					// away.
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
    @Override
	protected void onDestroy() {
    	rotationView.setAdapter(null);
    	rotationView.setOnPageChangeListener(null);
		xlistviewListener = null;
		itemClickListener = null;
		xlv_rent.setXListViewListener(null);
		xlv_rent.setOnItemClickListener(null);
		mAdapter = null;
		xlv_rent.setAdapter(null);
		// Ends the banner rotation's Timer thread.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
