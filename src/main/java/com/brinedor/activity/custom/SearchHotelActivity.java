/*
 * Searches repair listings by keyword near the user's saved location and shows the results in a
 * list that can be pulled down to refresh and pulled up to load more. The search button checks the
 * trimmed keyword, sets up the adapter and list listeners, then asks for the first page. Pulling
 * down starts the paging over and pulling up continues it, both going through one PageRecorder.
 * Each fetch posts the keyword, coordinates and paging values to the repair search endpoint, and
 * bindData either replaces or extends the adapter rows. Tapping a row opens the repair detail
 * screen for that row's repair_id.
 */
package com.brinedor.activity.custom;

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
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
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

public class SearchHotelActivity extends Activity implements View.OnClickListener{
	
	private String TAG = "SearchActivity";
	private Button btnLeft;
	private Context context;
	private Button btnSearch;
	private EditText etSearch;
	private String keywords;
	private XListView xlv_park;
	private Dialog proDialog;
	/**
	 * True until the first fetch starts; it limits the loading dialog to the first request made by
	 * this activity instance.
	 */
	private boolean isFirstLoading = true;
	private String search_park;
	private RepairCarAdapter mAdapter;
	/**
	 * One params object serves every fetch, and each fetch puts the same keys again, overwriting
	 * the last request's values.
	 */
	RequestParams params;
	/**
	 * Paging state shared by onPullDown, onPullUp and bindData: it is reset when the user pulls
	 * down and advanced by the number of rows bound.
	 */
	PageRecorder mPageRecorder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		proDialog = com.brinedor.util.ProDialog.getLoadingDialog(this);
		context=this;
		search_park=getIntent().getStringExtra("search_park");
		params = new RequestParams();
		mPageRecorder = new PageRecorder();
		fillView();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}
	
	private void fillView() {
		btnLeft=(Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		btnSearch=(Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		etSearch=(EditText) findViewById(R.id.etSearch);
		xlv_park=(XListView) findViewById(R.id.xlv_park);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.btnSearch:
			// Input made only of spaces becomes empty after the trim, so it gets the toast and
			// starts no request.
			keywords= etSearch.getText().toString().trim();
			if (TextUtils.isEmpty(keywords)) {
				Toast.makeText(context, "请输入关键字", Toast.LENGTH_LONG).show();
			}else {
				// This runs on every valid search click, so adapter and listeners are set again,
				// and onPullDown makes the new results replace the old ones.
				initData();
				initListener();
				onPullDown();
			}
			break;
		}
	}

	private void initData() {
		// The adapter is built only once; its rows are cleared by bindData when a first page
		// arrives for a later search.
		if(mAdapter == null)
			mAdapter = new RepairCarAdapter(getApplicationContext());
		xlv_park.setPullLoadEnable(true, true);
		xlv_park.setPullRefreshEnable(true);
		xlv_park.setAdapter(mAdapter);
	}
	private void initListener() {
		// Refresh and load-more both use the keywords field as it stood at the last search click,
		// not the current text in the box.
		xlv_park.setXListViewListener(new IXListViewListener() {
			@Override
			public void onScroll() {
			
			}
			
			@Override
			public void onRefresh() {
				onPullDown();
			}
			
			@Override
			public void onLoadMore() {
				onPullUp();
			}
		});
		xlv_park.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				RepairCarActivity.RepairCarInfo.Data entity = (RepairCarActivity.RepairCarInfo.Data) parent.getItemAtPosition(position);
				// Positions that yield no data item are ignored instead of opening the detail
				// screen.
				if(entity != null){
					Intent intent = new Intent(getApplicationContext(), RepairDetailActivity.class);
					intent.putExtra("repair_id", entity.repair_id);
					startActivity(intent);
				}
			}
		});
	}
	private void onPullDown() {
		cancelOldRequest();
		// The reset comes before nextPage so that the page number starts over.
		mPageRecorder.reset();
		fetchData(keywords, mPageRecorder.nextPage(), 0);
	}
	private void onPullUp() {
		cancelOldRequest();
		// There is no reset here, so paging continues from the recorder state that bindData
		// advanced.
		fetchData(keywords, mPageRecorder.nextPage(), 1);
	}
	/**
	 * The start value becomes the page parameter; type 0 marks a refresh and 1 a load-more, and on
	 * success it only decides which list indicator to stop.
	 */
	private void fetchData(String keywords, int start, final int type) {
		LocInfo locInfo = SharedPrefUtil.getLocInfo();
		params.put("keywords", keywords);
		// The saved longitude is sent as x_point and the latitude as y_point.
		params.put("x_point", locInfo.lon);
		params.put("y_point", locInfo.lat);
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");
		// The flag is already false by the time any response arrives, so message 2 is sent for
		// every response, while message 1 is sent only by the first fetch.
		if (isFirstLoading) {
			isFirstLoading = false;
			handler.sendMessage(handler.obtainMessage(1));
		}
		
		Log.e(TAG, "http://www.appserver.example/Api.php//Repair/Api/search_repair?"+params.toString());
		YueDriverHelper.post("Repair/Api/search_repair", params, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
				// Here the dialog is dismissed before the list indicator is stopped.
				if (!isFirstLoading) {
					handler.sendMessage(handler.obtainMessage(2));
				}
				if (type == 0) {
					xlv_park.stopRefresh();	
				} else {
					xlv_park.stopLoadMore();
				}

				// A blank response leaves the list as it was and shows no message.
				if (!StringUtil.isBlank(response)) {
					RepairCarActivity.RepairCarInfo r = JSON.parseObject(response, RepairCarActivity.RepairCarInfo.class);
					// If the server reports a failure, its msg is shown as a toast and the current
					// rows stay in place.
					if (r.ok()) {
						if (mAdapter != null) {
							bindData(r.data);
						}
					} else {
						Tools.toast(context, r.msg);
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// The failure callback cannot tell whether this was a refresh or a load-more, so
				// it stops both indicators.
				if (xlv_park != null) {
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
	private void bindData(List<RepairCarActivity.RepairCarInfo.Data> data) {
		// On the first page the old rows are cleared so a new search or refresh replaces them;
		// later pages are appended, and inc moves the recorder forward by the number of rows
		// received.
		if(mPageRecorder.isFirstPage()){
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	private void cancelOldRequest() {
		// Cancels the requests the client tracks for the application context, interrupting running
		// ones because of the true flag.
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(), true);
	}
	
	/**
	 * Keeps the rows in the order they arrived, so a list position indexes straight into
	 * repairInfos and getItemId simply returns the position.
	 */
	private class RepairCarAdapter extends BaseAdapter{
		private Context mContext;
		private List<RepairCarActivity.RepairCarInfo.Data> repairInfos;

		public RepairCarAdapter(Context mContext) {
			this.mContext = mContext;
			repairInfos = new ArrayList<RepairCarActivity.RepairCarInfo.Data>();
		}
		
		public void clear(){
			repairInfos.clear();
		}
		public void add(List<RepairCarActivity.RepairCarInfo.Data> more){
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
			RepairCarActivity.RepairCarInfo.Data repairInfo = repairInfos.get(position);
			final ViewHolder viewHolder;
			// A row view is inflated only when there is no view to recycle; recycled views get
			// their holder back from the tag.
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.repaircar_list_item, null);
				viewHolder.tv_park=(TextView) convertView.findViewById(R.id.tv_park);
				viewHolder.tv_parkType=(TextView) convertView.findViewById(R.id.tv_parkType);
				viewHolder.tv_distance=(TextView) convertView.findViewById(R.id.tv_distance);
				viewHolder.iv=(ImageView) convertView.findViewById(R.id.iv_picture);
				viewHolder.iv_picture = new SoftReference<ImageView>(viewHolder.iv);
				viewHolder.tv_parkAddr=(TextView) convertView.findViewById(R.id.tv_parkAddr);
				
				convertView.setTag(viewHolder);
			}else {
				viewHolder=(ViewHolder) convertView.getTag();
			}
			viewHolder.tv_park.setText(repairInfo.repair_name);
			viewHolder.tv_parkType.setText(repairInfo.label);
			// A distance of 0.8, for example, is shown as "0.8KM".
			viewHolder.tv_distance.setText(new StringBuilder().append(repairInfo.distance).append("KM").toString());
			viewHolder.tv_parkAddr.setText(repairInfo.repair_address);
			String imgUrl;
			if (!StringUtil.isBlank(repairInfo.image)) {
				imgUrl = new StringBuilder().append(YueDriverHelper.IMAGE_URL).append(repairInfo.image).toString();
			} else {
				imgUrl = "drawable://" + R.drawable.default_list_img;
			}
			viewHolder.iv_picture.get().setTag(imgUrl);
			ImageUtil.imageLoader(imgUrl,viewHolder.iv_picture.get(), null);
			return convertView;
		}

		class ViewHolder {
			private TextView tv_park,tv_parkAddr;
			private TextView tv_parkType,tv_distance;
			private ImageView iv;
			/**
			 * The strong reference in iv keeps the view alive, so get() on this soft reference
			 * returns it while the holder exists.
			 */
			private SoftReference<ImageView> iv_picture;
		}
	}
	
	// 1 shows the progress dialog, 2 dismisses it
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is created while the activity is constructed on the main thread, so
			// dialog calls run on the UI thread; exceptions from show or dismiss are swallowed so
			// handling a message never throws.
			switch (msg.what) {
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
			}
		}
	};
}
