/*
 * Searches rental-car listings by keyword near the stored location and shows them in a paged
 * pull-to-refresh list. Pressing search checks the keyword, then attaches the adapter, wires
 * refresh, load-more and item-click listeners, and fetches the first page. fetchData posts the
 * shared params, stops the matching list indicator on reply, parses a RentCarInfo and hands its
 * data to bindData. bindData clears the adapter on the first page and appends otherwise. keywords,
 * params and mPageRecorder are fields shared across these calls, and a Handler shows and hides the
 * loading dialog.
 */
package com.brinedor.activity.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.custom.RentCarActivity.RentCarInfo;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.IXListViewListener;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.XListView.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SearchShopActivity extends Activity implements View.OnClickListener{
	private String TAG = "SearchActivity";
	private Context context;
	private Button btnSearch,btnLeft;
	private String keywords;
	private EditText etSearch;
	private XListView xlv_park;
	private String search_park;
    private RentCarAdapter mAdapter;
    /**
     * Paging state shared by the fetch path: onPullDown resets it, both pull handlers ask nextPage
     * for the page to request, and bindData checks isFirstPage and adds the received item count.
     */
    PageRecorder mPageRecorder;
    /**
     * One RequestParams object is reused for every request; each fetchData overwrites the same
     * five keys before posting.
     */
    RequestParams params; //请求参数
    /**
     * fetchData sets this to false the first time it runs, so the loading dialog is shown only for
     * the first request of this activity.
     */
    private boolean isFirstLoading= true; //第一次加载显示加载进度条
    private Dialog proDialog;
    private final static int MSG_WHAT_SHOW = 1;
    private final static int MSG_WHAT_DISMISS = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		proDialog = com.brinedor.util.ProDialog.getLoadingDialog(this);
		context = this;
		search_park = getIntent().getStringExtra("search_park");
		params = new RequestParams();
		mPageRecorder = new PageRecorder();

		fillView();
		
		((YueDriverApplication) this.getApplicationContext()).addActivity(this);
	}
	
    /**
     * 填充视图
     */
    private void fillView(){
		btnLeft=(Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnSearch = (Button)findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		etSearch =(EditText)findViewById(R.id.etSearch);
		xlv_park = (XListView)findViewById(R.id.xlv_park);
    	
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnSearch:
			// The trimmed term is kept in a field, so later refresh and load-more gestures search
			// the last submitted term, not whatever is typed now.
			keywords = etSearch.getText().toString().trim();
			if(TextUtils.isEmpty(keywords)){
				Toast.makeText(context, "请输入关键字", Toast.LENGTH_LONG).show();
			}else{
				// Each accepted search rebinds the adapter and listeners, then starts again from a
				// reset page counter.
				initData();
				initListener();
				onPullDown();
			}
			break;
		}
	}
	

    /**
     * 初始化数据
     */
    private void initData(){
    	// The adapter is created once and kept across searches; old rows are removed only when the
    	// first page of a new search arrives.
    	if (mAdapter == null) {
			mAdapter = new RentCarAdapter(getApplicationContext());
		}	

		xlv_park.setPullLoadEnable(true,true);
		xlv_park.setPullRefreshEnable(true);
		xlv_park.setAdapter(mAdapter);

    }
    /**
     * 初始化事件
     */
    private void initListener(){
		xlv_park.setXListViewListener(new IXListViewListener() {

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
		});
		xlv_park.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// The list row is cast to RentCarInfo.Data, and its lease_id is passed to the
					// detail screen; a null item opens nothing.
					RentCarInfo.Data rentcar = (RentCarInfo.Data) parent.getItemAtPosition(position);
				if (rentcar != null) {
					Intent intent = new Intent(getApplicationContext(), RentCarDetailActivity.class);
					intent.putExtra("lease_id", rentcar.lease_id);
					startActivity(intent);
				}
			}
			
		});
	
    }
    /**
     * 下拉刷新
     */
    private void onPullDown(){
    	
		// Pending requests for this context are cancelled before the reset, so a late reply from
		// an earlier page or search is not appended to the new list.
		cancelOldRequest();
		mPageRecorder.reset();
		// Type 0 makes the reply stop the refresh indicator; onPullUp passes 1 to stop load-more
		// instead.
		fetchData(keywords, mPageRecorder.nextPage(), 0);
		
    }
    /**
     * 上拉加载更多
     */
    private void onPullUp(){
		cancelOldRequest();
		fetchData(keywords, mPageRecorder.nextPage(), 1);
	
    }
    /**
     * Dialog show and dismiss go through this Handler; exceptions, such as the window no longer
     * being attached, are ignored.
     */
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_WHAT_SHOW://显示进度条
				try{
					proDialog.show();
				}catch(Exception e){
					
				}
				break;
			case MSG_WHAT_DISMISS://隐藏进度条
				try{
					proDialog.dismiss();
				}catch(Exception e){
					
				}
				break;
			}
		}
	};
    /**
     * 请求数据
     * @param keywords 关键字搜索
     * @param start 起始页
     * @param type 0 下拉刷新，1 上拉加载更多
     */
	private void fetchData(final String keywords, final int start, final int type) {
    	// Location is read again on each request; longitude is sent as x_point and latitude as
    	// y_point.
    	LocInfo locInfo = SharedPrefUtil.getLocInfo();
    		params.put("keywords", keywords);
    		params.put("x_point", locInfo.lon);
    		params.put("y_point", locInfo.lat);
		params.put("page", String.valueOf(start));
		// Page size is fixed at 10 rows.
		params.put("pagesize", "10");
		if(isFirstLoading){
			isFirstLoading = false;
			handler.sendMessage(handler.obtainMessage(MSG_WHAT_SHOW));
		}
        Log.e(TAG, "http://www.carapp.example/Api.php//Lease/Api/search_lease?"+params.toString());
		YueDriverHelper.post("Lease/Api/search_lease", params,new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String response){
						// fetchData has already set isFirstLoading to false before any reply can
						// arrive, so this check passes and dismiss is posted on every reply.
						if(!isFirstLoading){
							handler.sendMessage(handler.obtainMessage(MSG_WHAT_DISMISS));
						}
						if (type == 0) {
							xlv_park.stopRefresh();
						} else {
							xlv_park.stopLoadMore();
						}
						try {
							// A parse failure or a null field lands in the empty catch, leaving
							// the list as it was with no message shown.
							RentCarInfo r = JSON.parseObject(response, RentCarInfo.class);
							if (r.ok()) {
								if (mAdapter != null ) {
									bindData(r.data);
								}
								System.out.println("解析："+DateUtil.getTime("HH:mm:ss"));

							} else {
								Tools.toast(context, r.msg);
							}

						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(Throwable e, String response){
						// Both indicators are stopped here, whatever the request type was.
						if (xlv_park != null) {
							xlv_park.stopLoadMore();
							xlv_park.stopRefresh();
						}
						if(!isFirstLoading){
							handler.sendMessage(handler.obtainMessage(MSG_WHAT_DISMISS));
						}
						Tools.toastFailure(getApplicationContext());
					}
				});
	
		
    }
	/**
	 * Example: a new search returns 10 items, so the first page clears the adapter, the recorder
	 * counts 10 and the rows replace the old list; a load-more reply of 4 skips the clear and
	 * appends, giving 14 rows.
	 */
	private void bindData(List<RentCarInfo.Data> data) {
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
			// An empty reply counts 0 and adds nothing, but the adapter is still notified, so a
			// first empty page shows an empty list.
			mPageRecorder.inc(data.size());
			mAdapter.add(data);
			mAdapter.notifyDataSetChanged();
		
	}
	/**
	 * 取消之前未完成的请求
	 */
	private void cancelOldRequest() {
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(), true);
	}
		/**
		 *  加载适配器
		 *
		 */
	    private class RentCarAdapter extends BaseAdapter{
	    	/**
	    	 * Backing list owned by the adapter: add appends, clear empties it, and the accessors
	    	 * below read it by position.
	    	 */
	    	private List<RentCarInfo.Data> rentCarInfos;
	    	private Context mContext;
	    	public RentCarAdapter(Context mContext) {
	    		this.mContext = mContext;
	    		this.rentCarInfos = new ArrayList<RentCarInfo.Data>();
			}
	    	public void clear() {
	    		rentCarInfos.clear();
	    	}
	    	
	    	public void add(List<RentCarInfo.Data> more) {
	    		this.rentCarInfos.addAll(more);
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
				// The row id is just the position, so ids change when rows are cleared or
				// reordered.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {		
				RentCarInfo.Data info = rentCarInfos.get(position);
				ViewHolder viewHolder;
				// A new row inflates the layout once and caches its child views in a ViewHolder
				// tag; recycled rows reuse that holder.
				if(convertView == null){
					viewHolder = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(R.layout.rentcar_list_item, null);
					viewHolder.tv_rentcar_name = (TextView)convertView.findViewById(R.id.tv_rentcar_name);
					viewHolder.tv_rentcar_type = (TextView)convertView.findViewById(R.id.tv_rentcar_type);
					viewHolder.tv_distance = (TextView)convertView.findViewById(R.id.tv_distance);
					viewHolder.iv = (ImageView) convertView.findViewById(R.id.iv_rent_picture);
					// The same ImageView is also held strongly in iv, so get() on this reference
					// returns it for as long as the holder lives.
					viewHolder.iv_rent_picture = new SoftReference<ImageView>(viewHolder.iv);
					viewHolder.tv_rent_price = (TextView)convertView.findViewById(R.id.tv_rent_price);
					viewHolder.tv_rent_addr = (TextView)convertView.findViewById(R.id.tv_rent_addr);
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				viewHolder.tv_rentcar_name.setText(info.lease_name);
				viewHolder.tv_rentcar_type.setText(info.label_name);
				// Distance is shown as the raw server value with "KM" appended.
				viewHolder.tv_distance.setText(info.distance+"KM");
				viewHolder.tv_rent_price.setText(info.price);
				viewHolder.tv_rent_addr.setText(info.lease_address);
				String imgUrl;
				if(!StringUtil.isBlank(info.image)){
					imgUrl = YueDriverHelper.IMAGE_URL+info.image;
				}else {
					imgUrl = "drawable://" + R.drawable.default_list_img;
				}
			 
		        viewHolder.iv_rent_picture.get().setTag(imgUrl);
		        ImageUtil.imageLoader(imgUrl, viewHolder.iv_rent_picture.get(), null);
				return convertView;
			}
			
		    class ViewHolder{
		    	private TextView tv_rentcar_name,tv_rentcar_type,tv_distance,tv_rent_price,tv_rent_addr;
		        private ImageView iv;
		    	private SoftReference<ImageView> iv_rent_picture;
		    }
	    }
}
