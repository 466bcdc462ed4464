/*
 * Lets the user pick a city in two steps. Provinces from AddressDBHelper fill the left list, and
 * tapping one loads that province's cities into the right list. Tapping a city returns its id and
 * name to the caller and closes the screen. The click listener writes the shared citylist field,
 * then posts message 1, and the handler builds a new city adapter from that field. Scroll
 * listeners record the first visible row of each list in prTop and cityTop, which messages 3 and 4
 * use to set the list position.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.db.AddressDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProvinceAndCityActivity extends Activity {
	private Context context;
	private Button back;
	private TextView title;
	private ListView proListView;
	private ListView cityListView;
	/**
	 * Index of the first visible province row, overwritten on every scroll callback and read by
	 * message 4.
	 */
	private int prTop = 0;
	private AddressDBHelper dbHelper;
	private List<Map<String, String>> prolist;
	private List<Map<String, String>> citylist;

	
	private MyAdapter proAdapter;
	private MyAdapter cityAdapter = null;
	/**
	 * Makes the first message-1 pass highlight province 0 once, so the cities loaded at startup
	 * match a highlighted row.
	 */
	private boolean isFirstSelect= true;

	/**
	 * Index of the first visible city row, overwritten on every scroll callback and read by
	 * message 3.
	 */
	private int cityTop;
	private int role_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_and_city_layout);
		context = this;
		// Defaults to 0 when the extra is absent; 0 picks the custom_titlebar background and any
		// other value picks title_driver.
		role_type = getIntent().getIntExtra("role_type", 0);
		findView();
	}

	private void findView() {

		back = (Button) findViewById(R.id.btnLeft);
		title = (TextView) findViewById(R.id.tvTitle);
		title.setText("选择城市");
		
		RelativeLayout llTitle = (RelativeLayout) findViewById(R.id.llTitle);
		if (role_type == 0) {
			llTitle.setBackgroundResource(R.drawable.custom_titlebar);
		} else {
			llTitle.setBackgroundResource(R.drawable.title_driver);
		}
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		proListView = (ListView) findViewById(R.id.provice_list);
		cityListView = (ListView) findViewById(R.id.city_list);

		dbHelper = AddressDBHelper.getInstance(this);
		prolist = new ArrayList<Map<String, String>>();
		citylist = new ArrayList<Map<String, String>>();

		prolist = dbHelper.getProvince();

		// Requires getProvince to return at least one row; an empty list makes get(0) throw here.
		String proid = prolist.get(0).get("pro_id");
		citylist = dbHelper.getCitys(proid);

		handler.sendMessage(handler.obtainMessage(1));

		proAdapter = new MyAdapter(context, prolist, false);
		proListView.setAdapter(proAdapter);
		

		proListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				proAdapter.setSelectedPosition(position);  
				// Invalidating forces every visible row back through getView, so the old highlight
				// is cleared and the new one is drawn.
				proAdapter.notifyDataSetInvalidated();
				String proid = (String) ((Map) parent.getItemAtPosition(position)).get("pro_id");
				// Replaces the shared field rather than mutating it; the handler wraps the new
				// list in a fresh adapter.
				citylist = dbHelper.getCitys(proid);
				handler.sendMessage(handler.obtainMessage(1));
			}
		});
		proListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				prTop = firstVisibleItem;
			}
		});

		cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView currentMenuInfo, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				cityTop = firstVisibleItem;
			}
		});

		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's own map via getItem, so the keys match
				// those read by getDBHelper rows.
				Map<String, String> map = (Map<String, String>) parent.getItemAtPosition(position);

				String cityid = map.get("city_id");
				String cityname = map.get("city_name");

				Intent intent = new Intent();
				intent.putExtra("cityid", cityid);
				intent.putExtra("cityname", cityname);

				// The caller receives the extras "cityid" and "cityname" with RESULT_OK; the back
				// button finishes without setting a result.
				setResult(RESULT_OK, intent);

				finish();
			}
		});
	}

	/**
	 * Message 1 rebuilds the city list from citylist, and messages 3 and 4 scroll the city and
	 * province lists; other codes are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (citylist != null) {
					// Detaches the old adapter before the new one is attached, so the list does
					// not keep drawing the previous province's cities.
					cityListView.setAdapter(null);
					cityAdapter = new MyAdapter(context, citylist, true);
					cityListView.setAdapter(cityAdapter);
					if (isFirstSelect) {
						isFirstSelect =false;
						proAdapter.setSelectedPosition(0); 
						proAdapter.notifyDataSetInvalidated();
					}
				}
			} else if (msg.what == 3) {
				if (cityTop == 0) {
					// A top of 0 stays at 0; otherwise one row further is shown, for example
					// cityTop 5 gives setSelection(6).
					cityListView.setSelection(cityTop);
				} else {
					cityListView.setSelection(cityTop + 1);
				}
			} else if (msg.what == 4) {
				if (prTop != 0) {
					proListView.setSelection(prTop + 1);
				} else {
					proListView.setSelection(prTop);
				}
			}
		}
	};

	/**
	 * Serves both lists; isCity picks the text key, arrow visibility and background style.
	 */
	class MyAdapter extends BaseAdapter {

		Context mContext = null;
		List<Map<String, String>> data = null;
		boolean isCity = false;
		/**
		 * -1 means no row is highlighted until setSelectedPosition is called.
		 */
		private int selectedPosition = -1;

		public MyAdapter(Context context, List<Map<String, String>> data, boolean isCity) {
			this.mContext = context;
			this.data = data;
			this.isCity = isCity;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		public void setSelectedPosition(int position) {  
	        selectedPosition = position;  
	    }  
		
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they change when a new list is loaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row layout is inflated only when no recycled view is passed in; its child views
			// are cached in the tag so reuse skips the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.province_and_city_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.city_list_item_text);
				holder.img = (ImageView) convertView.findViewById(R.id.arr_img);
				holder.layout = (RelativeLayout)convertView.findViewById(R.id.city_item_relayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> item = data.get(position);

			// Province rows show the arrow and pro_name; city rows hide the arrow and show
			// city_name.
			if (!isCity) {
				holder.img.setVisibility(View.VISIBLE);
				holder.name.setText(item.get("pro_name"));
			} else {
				holder.img.setVisibility(View.GONE);
				holder.name.setText(item.get("city_name"));
			}
			if (!isCity) {
			 // Because recycled rows keep their old background, each row is explicitly set to
			 // highlighted or normal here.
			 if (selectedPosition ==position){//如果当前的行就是ListView中选中的一行，就更改显示样式
				 holder.layout.setBackgroundResource(R.drawable.city_item_pre_bg);
			 }else{//否则，就用原来的背景ID
			 		holder.layout.setBackgroundResource(R.drawable.city_item_bg_normal);
			 		}
			}else{
				// City rows never track a selection; the selector drawable gives touch feedback
				// only.
				holder.layout.setBackgroundResource(R.drawable.city_layout_selector);
			}
			return convertView;
		}

		class ViewHolder {
			TextView name;
			ImageView img;
			RelativeLayout layout;
		}
	}

}
