/*
 * Shows a paged, pull-to-refresh list of parks with an auto-rotating ad banner above it, and opens
 * a detail screen when a row is tapped. onCreate builds the views, starts the first page load and
 * fetches the banner list in an AsyncTask. The banner response and a Timer both reach the UI
 * through one Handler whose message codes show or hide the loading dialog, build the banner pager
 * and advance it. Page requests go through fetchData, whose results flow into bindData and the
 * inner adapter, while PageRecorder tracks which page comes next. Both request paths write into
 * the one shared RequestParams, so keys put by one stay in place for the other.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.AlwaysMarqueeTextView;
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

public class ParkActivity extends Activity implements View.OnClickListener{
	protected static final String TAG = "ParkActivity";
	RequestParams params;
	
	private Dialog proDialog;
	
	private ParkInfoListAdapter mAdapter;
	
	private XListView xlv_park;
	PageRecorder mPageRecorder;
	/**
	 * True only until the first fetchData call, so the loading dialog is shown at most once, for
	 * the first page.
	 */
	private boolean isFirstLoading = true;
	
	String search_park, keywords;
	
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set on every banner page change, both swiped and timed.
	 */
	private long lastchangetime;
	private long nowtime;
	
	private ViewPager rotationView;
	private LinearLayout layout;
	/**
	 * Position of the banner page currently shown, kept in step with the pager so timed advances
	 * continue from a swiped page.
	 */
	private int index = 0;
	private ArrayList<View> pageViews;
	/**
	 * Banner entries from the ads response; filled before message 4 is sent and read by codes 4
	 * and 5.
	 */
	private List<OneKeyOrderActivity.OrderAD.Data> imgStr;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * its cases may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Code 1 shows the loading dialog; any exception from showing it is swallowed.
			case 1:
				try {
					proDialog.show();
				} catch (Exception e) {
				}
				break;
			case 2:
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
				break;
				
			// Code 4 runs once banner data is in imgStr. The pager is sized from the screen, so on
			// a 1080x1920 display it is 1060 wide and 240 high.
			case 4:
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				rotationView
						.setLayoutParams(new ViewGroup.LayoutParams(
								dm.widthPixels - 20,
								dm.heightPixels * 1 / 8));

				layout.addView(rotationView);

				pageViews = new ArrayList<View>();

				// One page per banner entry; an entry with a blank image keeps its ImageView
				// empty.
				for (int i = 0; i < imgStr.size(); i++) {
					View view = LayoutInflater.from(ParkActivity.this).inflate(
							R.layout.page_item_layout, null);

					ImageView img = (ImageView) view
							.findViewById(R.id.rotation_page_item);

					if (!StringUtil.isBlank(imgStr.get(i).image)) {
						try {
							ImageUtil.loadNetImg(imgStr.get(i).image, img);
						} catch (Exception e) {
						}
					}

					pageViews.add(view);

				}

				rotationView.setAdapter(new RotationAdapter(pageViews));

				rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageSelected(int position) {
						lastchangetime = System.currentTimeMillis();

						index = position;

						// Keeps index inside the adapter's range, so code 5 never starts from a
						// position past the last page.
						if (index == rotationView.getAdapter().getCount()) {
							index = rotationView.getAdapter().getCount() - 1;
						}

					}

					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					public void onPageScrollStateChanged(int status) {
					}
				});

				// Stops any timer from an earlier code 4 before making a new one; on the first run
				// timer is null and the caught exception skips the step.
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
						// The Timer runs this on its own thread; posting code 5 moves the page
						// change onto the main thread.
						handler.sendMessage(handler.obtainMessage(5));
					}
				};

				// Auto-rotate only when there is more than one banner
				if (imgStr != null && imgStr.size() > 1) {
					// The first tick fires at once, then one every 4000 ms.
					timer.schedule(timerTask, 0, 4000);
				}
				break;

			case 5:
				nowtime = System.currentTimeMillis();

				// Code 5 wraps around: with 3 banners index goes 0, 1, 2, 0.
				if (index == imgStr.size() - 1) {
					index = 0;
				} else {
					index++;
				}

				rotationView.setCurrentItem(index);

				lastchangetime = System.currentTimeMillis();
				break;

			default:
				break;
			}
		}

	};
	
	/**
	 * proDialog, layout and rotationView are created before any load starts, because the handler
	 * cases sent by the loads use them.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.park);
		
		proDialog = ProDialog.getLoadingDialog(this);
		layout = (LinearLayout) findViewById(R.id.park_coupon_layout);
		rotationView = new ViewPager(this);
		
		params = new RequestParams();
		mPageRecorder = new PageRecorder();
		fillView();
		onPullDown();
		
		lastchangetime = System.currentTimeMillis();
		
		// getData is called from the AsyncTask's background thread rather than the main thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
					getData();
				return null;
			}

		}.execute();
		
	}
	
	private void fillView() {
		
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(ParkActivity.this);
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(this);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.phone1);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("\u9910\u996e");
		
		xlv_park = (XListView)findViewById(R.id.xlv_park);
		
		// Runs after xlv_park is found, since both calls configure it.
		initData();
	    initListener();
	}
	
	/**
	 * Requests the ad list with type 5, the stored coordinates and city. Only an ok response with
	 * a non-empty list sets imgStr and sends code 4; on failure nothing happens and no banner is
	 * built.
	 */
	private void getData() {
		params.put("type", "5");
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		params.put("city_id", SharedPrefUtil.getCityId());
		
		Log.e(TAG, "http://api.example/Api.php/Ad/Api/ads_list?" + params.toString());
		
		YueDriverHelper.post("Ad/Api/ads_list", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {

						OneKeyOrderActivity.OrderAD data = JSON.parseObject(response,
								OneKeyOrderActivity.OrderAD.class);

						if (data.ok() && data.getData() != null && data
								.getData().size() > 0) {

							imgStr = data.getData();

							handler.sendMessage(handler.obtainMessage(4));
						} 
					}

					@Override
					public void onFailure(Throwable error, String content) {
					}
				});
	}
	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
			
		case R.id.btnRight:
			Intent intent = new Intent(ParkActivity.this, SearchActivity.class);
			intent.putExtra("search_park", "search_park");
			// Request code 100 is the one handled in onActivityResult.
			startActivityForResult(intent, 100);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Only RESULT_OK results are read, and super is called only in that branch. For code 100 the
	 * returned search_park and keywords extras are kept in fields.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (RESULT_OK == resultCode) {
				switch (requestCode) {
				case 100:
					search_park = data.getStringExtra("search_park");
					keywords = data.getStringExtra("keywords");
					
					break;

				default:
					break;
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
	}
	
	/**
	 * The adapter is made once, with the application context, and both pull-to-refresh and
	 * pull-to-load-more are turned on.
	 */
	private void initData() {
		 if(mAdapter==null) {
			 mAdapter = new ParkInfoListAdapter(getApplicationContext());
		}
		 xlv_park.setPullLoadEnable(true,true);
		 xlv_park.setPullRefreshEnable(true);
		 xlv_park.setAdapter(mAdapter);
	}
	
	private void initListener() {
		xlv_park.setXListViewListener(new IXListViewListener() {

			// Refresh restarts from the first page; load more asks for the next one.
			public void onRefresh() {
				onPullDown();
			}
			
			public void onLoadMore() {
				onPullUp();
			}
			
			@Override
			public void onScroll() {
			}
		});
		xlv_park.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The row's ParkInfo.Data; its park_id is passed to the detail screen.
				ParkInfo.Data parkInfo = (ParkInfo.Data) parent.getItemAtPosition(position);
				if(parkInfo != null ) {
					Intent intent = new Intent(getApplicationContext(), ParkDetailActivity.class);
					intent.putExtra("park_id", parkInfo.park_id);
					startActivity(intent);
				}
			}
		});
	}
	
    /**
     * Cancels every request of the shared client tied to the application context, interrupting
     * running ones, before a new page request starts.
     */
    private void cancelOldRequest() {
    	YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(), true);
    }
    
    /**
     * The reset makes nextPage yield the first page again; type 0 marks this as a refresh.
     */
    private void onPullDown() {
    	cancelOldRequest();
    	mPageRecorder.reset();
        fetchData(mPageRecorder.nextPage(), 0);
    }
    
    /**
     * No reset, so nextPage continues after the pages already loaded; type 1 marks a load-more.
     */
    private void onPullUp() {
    	cancelOldRequest();
    	fetchData(mPageRecorder.nextPage(), 1);
    }

    
    /**
     * start is the page number and type picks which list indicator a success stops; each request
     * asks for 10 rows.
     */
    private void fetchData(final int start, final int type) {
    	
        LocInfo locInfo = SharedPrefUtil.getLocInfo();
        params.put("x_point",locInfo.lon);
        params.put("y_point", locInfo.lat);
        params.put("page", String.valueOf(start));
        params.put("pagesize", "10");
        params.put("city_id", SharedPrefUtil.getCityId());
        
        // The flag is cleared before the request is sent, so every response, the first included,
        // passes the isFirstLoading checks below and sends dismiss code 2.
        if (isFirstLoading) {
			isFirstLoading = false;
			handler.sendMessage(handler.obtainMessage(1));
		}
        
        Log.e(TAG,  "http://api.example/Api.php//Park/Api/park_list?" + params.toString()); 
        
        YueDriverHelper.post("Park/Api/park_list", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String response) {
            	if (type == 0) {
            		xlv_park.stopRefresh();
            	} else {
            		xlv_park.stopLoadMore();
            	}
            	
            	if (!isFirstLoading) {
        			handler.sendMessage(handler.obtainMessage(2));
        		}
               
                // A blank response binds nothing and shows no message; the indicator has already
                // been stopped.
                if(!StringUtil.isBlank(response) ) {
                	ParkInfo r = JSON.parseObject(response, ParkInfo.class);
                	if(r.ok()) {
                		if(mAdapter!=null) {
                			bindData(r.data);
                		}
                	} else {
                		// A response whose status is not ok shows the server's msg instead of
                		// binding rows.
                		Tools.toast(ParkActivity.this, r.msg);
                	}
                	
                }
            }
            
            @Override
            public void onFailure(Throwable error, String content) {
                // On failure both indicators are stopped, whichever kind of load it was.
                if(xlv_park != null) {
                	xlv_park.stopLoadMore();
                	xlv_park.stopRefresh();
                }
                
                if (!isFirstLoading) {
					handler.sendMessage(handler.obtainMessage(2));
				}
                Tools.toastFailure(getApplicationContext());
            }
        });
        
    }
    
    /**
     * A refresh clears the old rows before adding; a load-more appends. For example, a refresh
     * returning 10 rows leaves 10 in the list and advances the recorder by 10, and a next page of
     * 4 makes 14.
     */
    private void bindData(List<ParkInfo.Data> data){
        if(mPageRecorder.isFirstPage()) {
            mAdapter.clear();
        }
        mPageRecorder.inc(data.size());
        mAdapter.add(data);
        mAdapter.notifyDataSetChanged();
    }
    
/**
 * Holds the rows in one list that bindData clears or extends; getItemId is just the position.
 */
private class ParkInfoListAdapter extends BaseAdapter {
	    private Context mContext;
	    private List<ParkInfo.Data> parkInfos;
 
	    public ParkInfoListAdapter(Context context) {
	    	mContext = context;
	    	parkInfos = new ArrayList<ParkInfo.Data>();
	    }

		public void clear() {
			parkInfos.clear();
		}

		public void add(List<ParkInfo.Data> more) {
			parkInfos.addAll(more);
		}

		@Override
		public int getCount() {
			return parkInfos.size();
		}

		@Override
		public Object getItem(int index) {
			return parkInfos.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
	    public View getView(int i, View view, ViewGroup viewGroup) {
	        ViewHolder viewHolder;
	        ParkInfo.Data parkInfo = parkInfos.get(i);
	        
	        if (view == null) {
	        	viewHolder = new ViewHolder();
	        	view = LayoutInflater.from(mContext).inflate(R.layout.park_list_item, null);
	        	viewHolder.tv_park = (AlwaysMarqueeTextView)view.findViewById(R.id.tv_park);
	        	viewHolder.tv_parkType = (TextView)view.findViewById(R.id.tv_parkType);
	        	viewHolder.tv_distance = (TextView)view.findViewById(R.id.tv_distance);
	        	viewHolder.iv = (ImageView)view.findViewById(R.id.iv_picture);
	        	// The soft reference wraps the same ImageView kept in iv, which holds it strongly
	        	// while the holder lives.
	        	viewHolder.iv_picture = new SoftReference<ImageView>(viewHolder.iv);
	        	viewHolder.tv_parkAddr = (AlwaysMarqueeTextView)view.findViewById(R.id.tv_parkAddr);
	        				
				view.setTag(viewHolder);
	        } else {
				viewHolder = (ViewHolder) view.getTag();
			}
	        
	        viewHolder.tv_park.setText(parkInfo.park_name);
	        viewHolder.tv_parkType.setText(parkInfo.label);
			// distance is shown as sent, with KM appended.
			viewHolder.tv_distance.setText(parkInfo.distance + "KM");
			viewHolder.tv_parkAddr.setText(parkInfo.park_address);

			String imgUrl = "";
			if (!StringUtil.isBlank(parkInfo.image)) {
				imgUrl = YueDriverHelper.IMAGE_URL + parkInfo.image;
			} else {
				imgUrl = "drawable://" + R.drawable.default_list_img;
			}
			
			// The target view is tagged with the URL before loading starts.
			viewHolder.iv_picture.get().setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl, viewHolder.iv_picture.get(), null);
			
	        return view;
	    }

	    class ViewHolder {
	    	private AlwaysMarqueeTextView tv_park;
	    	private TextView tv_parkType, tv_distance;
	    	private AlwaysMarqueeTextView tv_parkAddr;
	        private ImageView iv;
	        private SoftReference<ImageView> iv_picture;
	    }
 
	}

	/**
	 * fastjson fills these public fields by name from the list response; ok() is true only when
	 * status is exactly "1".
	 */
	public static class ParkInfo {
		public String status;
		public String msg;
		
		public List<Data> data;
		
		public boolean ok() {
			return status.equals("1");
		}
		
		public static class Data implements Serializable{
			public String park_id;
			public String park_name;
			public String label;
			public String label_id;
			public String label_name;
			public String park_address;
			public String tel;
			public String x_point;
			public String y_point;
			public String distance;
			public String price;
			public String image;
			
		}
	}
	
	
    /**
     * Pending handler messages are removed so no dialog or banner case runs after destroy, and
     * cancelling the timer stops further code 5 posts.
     */
    @Override
	protected void onDestroy() {
		mAdapter = null;
		xlv_park.setXListViewListener(null);
		xlv_park.setOnItemClickListener(null);
		xlv_park.setAdapter(null);
		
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

}
