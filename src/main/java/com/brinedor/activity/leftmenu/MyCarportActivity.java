/*
 * Lists parking spots fetched for the stored user and location. onCreate wires the title bar and
 * the add row in fillView, then fetchData posts the user id, coordinates and page to the park-list
 * endpoint. A successful reply is parsed with fastjson into ParkActivity.ParkInfo, and its data
 * list goes to initData, which binds it to the ListView through ParkInfoListAdapter. The back
 * button closes the screen, and the add row opens CarportDetailActivity in add mode.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.custom.ParkActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class MyCarportActivity extends Activity implements View.OnClickListener{

	
	
	private View progress;
	private ListView mListView;
	/**
	 * The client and the request params are fields, so each fetchData call reuses and refills the
	 * same RequestParams object.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	PageRecorder mPageRecorder = new PageRecorder();
	RequestParams params = new RequestParams();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_carport);
		// fillView must run before fetchData because the response callback uses progress and
		// mListView, which fillView assigns.
		fillView();
		fetchData(1);
	}

	private void fillView() {
		progress = findViewById(R.id.progress);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText("我的车位");
		
		mListView =  (ListView) findViewById(R.id.lvCarport);
		LinearLayout llAdd = (LinearLayout) findViewById(R.id.llAdd);
		llAdd.setOnClickListener(this);
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
		case R.id.llAdd:{
			// The isAdd extra is set to true, and nothing in this activity reloads the list when
			// that screen returns.
			Intent intent = new Intent(getApplicationContext(), CarportDetailActivity.class);
			intent.putExtra("isAdd", true);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
	
	
	
	/**
	 * A new adapter is built and set on every call, so the list shows exactly the given data with
	 * no merging of earlier pages.
	 */
	private void initData(List<ParkActivity.ParkInfo.Data> data){
		
		ParkInfoListAdapter adapter = new ParkInfoListAdapter(getApplicationContext(), data);
		mListView.setAdapter(adapter);
	}
	
	/**
	 * Requests the given page of parking spots near the stored location, and
	 * pages hold 10 items. Only page 1 is requested here, from onCreate.
	 */
	private void fetchData(int page) {
		
		LocInfo locInfo = SharedPrefUtil.getLocInfo();
		
		String url = "http://www.api-host.example/Api.php/Park/Api/park_list"; 
		
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		// The server's x_point carries the longitude and y_point carries the latitude.
		params.put("x_point", locInfo.lon);
		params.put("y_point", locInfo.lat);
		params.put("page", String.valueOf(page));
		params.put("pagesize", "10");
		
		mClient.post(url, params, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(String content) {
				// A blank body is ignored, so the progress view stays visible and the list is left
				// untouched.
				if(StringUtil.isBlank(content)){
					return;
				}
				progress.setVisibility(View.GONE);
				ParkActivity.ParkInfo parkInfo = JSON.parseObject(content, ParkActivity.ParkInfo.class);
				// ok() decides between binding the data and toasting the server's msg text.
				if(parkInfo.ok()){
					initData(parkInfo.data);
				}else{
					Tools.toast(MyCarportActivity.this, parkInfo.msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A transport failure only shows the generic failure toast, and the progress view
				// keeps its state.
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
	
	
	/**
	 * Read-only adapter over the list it is given; each item's id is simply its position.
	 */
	private class ParkInfoListAdapter extends BaseAdapter{

		private Context mContext;
		private List<ParkActivity.ParkInfo.Data> parkInfos;

		public ParkInfoListAdapter(Context mContext,List<ParkActivity.ParkInfo.Data> parkInfos){
			this.mContext = mContext;
			this.parkInfos = parkInfos;
		}

		@Override
		public int getCount() {
			return parkInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return parkInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ParkActivity.ParkInfo.Data parkInfo = parkInfos.get(position);
			ViewHolder viewHolder;
			// Each row is inflated once and its child views are cached in a ViewHolder stored as
			// the tag. A recycled row reuses that holder, so every field below must be set again
			// on each call.
			if(convertView==null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.park_list_item_delete, null);
				viewHolder.tv_park = (TextView)convertView.findViewById(R.id.tv_park);
				viewHolder.tv_parkType= (TextView)convertView.findViewById(R.id.tv_parkType);
				viewHolder.tv_distance= (TextView)convertView.findViewById(R.id.tv_distance);
				viewHolder.tv_parkPrice = (TextView)convertView.findViewById(R.id.tv_parkPrice);
				viewHolder.iv_picture = (ImageView)convertView.findViewById(R.id.iv_picture);
				viewHolder.tv_parkAddr = (TextView)convertView.findViewById(R.id.tv_parkAddr);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.tv_park.setText(parkInfo.park_name);
			viewHolder.tv_parkType.setText(parkInfo.label_name);
			// The distance string is shown as is, with the unit appended, e.g. "1.5" becomes
			// "1.5KM".
			viewHolder.tv_distance.setText(parkInfo.distance + "KM");
			
			// The price check is a string comparison: exactly "0.00" shows the conditional-free
			// label and a blank price shows the not-published label. Any other string, including
			// "0" or "0.0", is shown unchanged.
			if("0.00".equals(parkInfo.price)){
				viewHolder.tv_parkPrice.setText("有条件免费");
			}else if((StringUtil.isBlank(parkInfo.price))){
				viewHolder.tv_parkPrice.setText("未发布");
			}else{
				viewHolder.tv_parkPrice.setText(parkInfo.price);
			}
			
			viewHolder.tv_parkAddr.setText(parkInfo.park_address);
			
			if (!StringUtil.isBlank(parkInfo.image)) {
				// The stored image value is a path that is appended to YueDriverHelper.IMAGE_URL
				// to build the full address.
				String imgUrl = YueDriverHelper.IMAGE_URL + parkInfo.image;
				ImageUtil.mSmallImageFetcher.loadImage(imgUrl,
						viewHolder.iv_picture);
			} else {
				// A recycled row must not keep the picture of the spot it showed before.
				viewHolder.iv_picture.setImageDrawable(null);
			}
			
			return convertView;
		}
		
		
		class ViewHolder{
			private TextView tv_park;
			private TextView tv_parkType;
			private TextView tv_parkAddr;
			private TextView tv_distance;
			private TextView tv_parkPrice;
			private ImageView iv_picture;
		}
	}
}
