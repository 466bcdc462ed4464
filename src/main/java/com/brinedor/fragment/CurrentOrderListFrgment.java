/*
 * Shows the logged-in user's current orders in an expandable list under a map that marks the
 * user's position and, once an order is opened, its driver's position. onCreateView sets up the
 * map and location client, then posts the user id to the server; a reply with status "1" is parsed
 * into Res and bound to the list. The location listener and the group click listener do not draw
 * on the map themselves. They send numbered messages to one Handler: 1 draws markers, 2 centres on
 * ll, 3 clears and redraws markers, and 4 zooms to 17. The fields ll, driver_lat and driver_lng
 * carry positions from those listeners to initOverlay.
 */
package com.brinedor.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.brinedor.R;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class CurrentOrderListFrgment extends Fragment {

	private Context mContext;
	private ExpandableListView lv;
	private LinearLayout progress;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LatLng ll;
	private BitmapDescriptor mCurrentMarker;
	private LocationClientOption option;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	boolean isFirstLoc = true;
	BDLocation mCurLoc = null;
	/**
	 * Both markers are recycled in onDestroy, along with
	 * mCurrentMarker.
	 */
	BitmapDescriptor userMarker = BitmapDescriptorFactory.fromResource(R.drawable.my_location);
	BitmapDescriptor driverMarker = BitmapDescriptorFactory.fromResource(R.drawable.driver_location);
	//司机经纬度
	private double driver_lat = 0;
	/**
	 * A driver marker is drawn only while both values are non-zero; the group click handler resets
	 * them to 0 and fills them from an order's y_point and x_point.
	 */
	private double driver_lng = 0;
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			if (m.what == 1) {
				if (mMapView != null) {
					// mMapView is set to null in onDestroy, so a message that arrives after
					// teardown draws nothing.
					initOverlay();
				}
			} else if (m.what == 2) {
				// ll is set just before the location listener sends this message, so it is not
				// null here.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				if (mMapView != null) {
					mBaiduMap.animateMapStatus(u);
				}
			} else if (m.what == 3) {
				resetOverlay();
			} else if (m.what == 4) {
				if (mMapView != null) {
					//缩放地图
					MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(17);
					mBaiduMap.animateMapStatus(u);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.myorder_current_order, container, false);
		fillView(v);
		fillData();
		return v;
	}

	private void fillView(View v) {
		mMapView = (MapView) v.findViewById(R.id.my_order_map);
		// The listener is registered and the options set before start() is called, so the first
		// fix reaches myListener.
		mLocClient = new LocationClient(getActivity());
		mBaiduMap = mMapView.getMap();
		MapStatusUpdate mapStatus = MapStatusUpdateFactory.zoomTo(15);
		mBaiduMap.setMapStatus(mapStatus);
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient.registerLocationListener(myListener); 
		ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);
		zoomControls.hide();
		// Removing index 1 shifts the later children down by one. With children 0 to 3, the next
		// call at index 2 removes the child that was at index 3. The zoom controls, first at index
		// 2, stay in place but hidden.
		mMapView.removeViewAt(1);
		mMapView.removeViewAt(2);
		option = new LocationClientOption();
		option.setOpenGps(true); 
		// bd09ll coordinates match the map's own coordinate system, so the fix can be plotted as
		// received.
		option.setCoorType("bd09ll"); 
		option.setScanSpan(0); 
		mLocClient.setLocOption(option);
		mLocClient.start();
		mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.weizhicaiji_over);
		progress = (LinearLayout) v.findViewById(R.id.progress);
		lv = (ExpandableListView) v.findViewById(R.id.lvCurrentOrder);
		//取消默认显示箭头图片
		lv.setGroupIndicator(null);
	}

	private void fillData() {
		// With no network, no request is sent and the progress view stays visible.
		if (NetUtil.checkNet(mContext)) {
			getCurrentOrder();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onDestroy() {
		myListener = null;
		// Stopping the client and nulling mMapView turns later location callbacks and handler
		// messages 1, 2 and 4 into no-ops. The bitmaps are recycled only after clear() has removed
		// the overlays that use them.
		mLocClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mBaiduMap.clear();

		mMapView.onDestroy();
		mMapView = null;

		userMarker.recycle();
		driverMarker.recycle();
		mCurrentMarker.recycle();
		super.onDestroy();
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			try {
				// A zero latitude or longitude counts as no fix, so the cached position in
				// SharedPrefUtil is kept. Any exception from storing it is ignored, and the map is
				// still updated.
				if (location.getLatitude() != 0 && location.getLongitude() != 0) {
					SharedPrefUtil.setLng((float) location.getLongitude());
					SharedPrefUtil.setLat((float) location.getLatitude());
				}
			} catch (Exception e) {

			}

			//加载定位图层
			if (location != null && mMapView != null) {
				MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息,顺时针0-360
				.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				isFirstLoc = false;
				ll = new LatLng(location.getLatitude(), location.getLongitude());
				// The messages are handled in order, so markers are drawn at the new ll before the
				// camera moves there.
				handler.sendMessage(handler.obtainMessage(1));
				handler.sendMessage(handler.obtainMessage(2));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

	/**
	 * 加载覆盖物
	 */
	public void initOverlay() {
		// ll is set by the first location fix; until then the user's marker is left out.
		LatLng llA = ll;
		//定义Maker坐标点
		if (driver_lat != 0 && driver_lng != 0) {
			//如果输入的是百度坐标
			LatLng llB = new LatLng(driver_lat, driver_lng);
			//构建MarkerOption，用于在地图上添加Marker
			OverlayOptions ooB = new MarkerOptions().position(llB).icon(driverMarker).zIndex(5);
			//在地图上添加Marker，并显示
			mBaiduMap.addOverlay(ooB);
		}
		// add 我的位置 marker 
		if (llA != null) {
			// A zIndex of 9 against the driver's 5 draws the user marker above the driver marker
			// where they overlap. Markers are added on top of the existing overlays; resetOverlay
			// clears the map first.
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(userMarker).zIndex(9);
			mBaiduMap.addOverlay(ooA);
		}

		// Each call starts its own task, so several redraws in a row each trigger a zoom about a
		// second later.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... arg0) {
				try {
					SystemClock.sleep(1000);
				} catch (Exception e) {
				}
				handler.sendMessage(handler.obtainMessage(4));
				return null;
			}
		}.execute();
	}

	/**
	 * 清除所有覆盖物
	 */
	public void clearOverlay() {
		mBaiduMap.clear();
	}

	/**
	 * 重新添加覆盖物
	 */
	public void resetOverlay() {
		clearOverlay();
		initOverlay();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * One params object is shared by all requests; putting user_id again replaces the previous
	 * value.
	 */
	RequestParams params = new RequestParams();
	private int expandedGroup = -1;

	private void getCurrentOrder() {
		// The server decides which orders count as current; the reply is a status string plus a
		// list of orders.
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		YueDriverHelper.post("Driver_order/Api/user_now_order", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				Log.e("TAG", "当前订单 : = " + StringUtil.unicodeToUtf8(content));
				progress.setVisibility(View.GONE);
				Res r = JSON.parseObject(content, Res.class);
				// A reply whose status is not "1" only hides the progress view and leaves the list
				// empty.
				if (r.ok()) {
					bindData(r.data);
				}
			}

			@Override
			public void onFailure(Throwable arg0, String content) {
				progress.setVisibility(View.GONE);
				Tools.toastFailure(mContext);
			}
		});
	}

	private static class Res {
		public String msg;
		public String status;
		public List<Data> data;

		public boolean ok() {
			// Only the exact string "1" counts as success.
			return status.equals("1");
		}

		public static class Data {

			public String create_time;

			public String order_status;

			public String driver_id;

			public String driver_name;

			public String image;

			public String distance;
			
			public String x_point;
			
			public String y_point;
			
			public String star;
		}
	}

	/**
	 * The first group is opened at once, but driver_lat and driver_lng stay at 0, so its driver
	 * marker appears only after the user clicks an order.
	 */
	private void bindData(List<Res.Data> datas) {
		final CurrentListAdapter adapter = new CurrentListAdapter(mContext, datas);
		lv.setAdapter(adapter);
		lv.expandGroup(0);
		// expandedGroup holds the index of the single expanded group, or -1 when none is expanded. It
		// starts at 0 to match expandGroup(0).
		expandedGroup = 0;
		lv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning true consumes the click, so the list's built-in toggle never runs. This
			// handler keeps at most one group open itself.
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (expandedGroup == groupPosition) {
					//做司机位置放回处理
					driver_lat = 0;
					driver_lng = 0;
					// The driver position is cleared and redrawn first, so the old driver marker
					// disappears even when the new order has no coordinates.
					handler.sendMessage(handler.obtainMessage(3));
					lv.collapseGroup(expandedGroup);
					expandedGroup = -1;
				} else {
					driver_lat = 0;
					driver_lng = 0;
					handler.sendMessage(handler.obtainMessage(3));
					//判断经纬度
					lv.collapseGroup(expandedGroup);
					Res.Data item = adapter.getGroup(groupPosition);
					if (item != null && !StringUtil.isBlank(item.x_point) && !StringUtil.isBlank(item.y_point)) {
						// y_point is the latitude and x_point the longitude. For example, x_point
						// "116.40" and y_point "39.90" give driver_lat 39.90 and driver_lng
						// 116.40. This second redraw is handled after the clearing one, so the map
						// ends up showing the new driver.
						driver_lat = Double.parseDouble(item.y_point);
						driver_lng = Double.parseDouble(item.x_point);
						handler.sendMessage(handler.obtainMessage(3));
					}
					lv.expandGroup(groupPosition);
					lv.setSelectedGroup(groupPosition);
					expandedGroup = groupPosition;
				}
				return true;
			}
		});
	}

	/**
	 * Each order is one group with exactly one child. The child is a nested ListView that shows
	 * the same order's progress through ChildAdapter.
	 */
	class CurrentListAdapter extends BaseExpandableListAdapter {
		private Context mContext;
		private List<Res.Data> datas;

		public CurrentListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		public CurrentListAdapter(Context mContext, List<Res.Data> datas) {
			super();

			this.mContext = mContext;
			this.datas = datas;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}

		@Override
		public int getGroupCount() {
			return datas.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Res.Data getGroup(int groupPosition) {
			return datas.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The child object is just its index; getChildView reads the order from datas by group
			// position.
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		//设置组视图的显示文件
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final Res.Data data = datas.get(groupPosition);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.myorder_current_order_item, null);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
				viewHolder.ivPicture = (ImageView) convertView.findViewById(R.id.ivPicture);
				viewHolder.ratingbar = (RatingBar) convertView.findViewById(R.id.ratingbar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvName.setText(data.driver_name);
			viewHolder.tvDistance.setText(data.distance);
			viewHolder.tvTime.setText(data.create_time);
			
			// Status "2" means accepted, "3" means the driver has arrived, and any other value is
			// shown as the driver being on the way.
			if (data.order_status.equals("2")) {
				viewHolder.tvStatus.setText("司机已接受您的订单");
			}else if (data.order_status.equals("3")) {
				viewHolder.tvStatus.setText("司机已到达您的所在地");
			}else {
				viewHolder.tvStatus.setText("司机正在向您的所在地飞奔");
			}
			String star = data.star;
			if (StringUtil.isBlank(star)) {
				// A blank star value shows zero stars; any other value must parse as a float.
				viewHolder.ratingbar.setRating(Float.parseFloat("0"));
			}else {
				viewHolder.ratingbar.setRating(Float.parseFloat(star));
			}
			
			// 星星RatingBar是可以拖动的 拖动后星星会变成黄色 所以要设置他不可点击的
			viewHolder.ratingbar.setFocusable(false);
			viewHolder.ratingbar.setIsIndicator(true);
			
			if (!StringUtil.isBlank(data.image)) {
				ImageUtil.loadNetImg(data.image, viewHolder.ivPicture);
			}
			
			return convertView;
		}

		//设置子视图的显示文件
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.recommend_child_list, null);
				viewHolder.lvChild = (ListView) convertView.findViewById(R.id.lvChild);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			//初始化一个专门的适配器
			ChildAdapter adapter = new ChildAdapter(mContext, datas.subList(groupPosition, groupPosition + 1));
			//设置进去
			viewHolder.lvChild.setAdapter(adapter);
			return convertView;
		}

	}

	/**
	 * The group rows, the child rows and the ChildAdapter rows share this holder, and each fills
	 * only the fields its own layout uses.
	 */
	class ViewHolder {
		public TextView tvName;
		public TextView tvDistance;
		public TextView tvTime;
		public TextView tvStatus;
		public ImageView ivPicture;
		
		
		public LinearLayout llState;
		public TextView state0;
		public TextView state1;
		public TextView state2;
		public ImageView line1;
		
		
		public ListView lvChild;
		private RatingBar ratingbar;
	}

	/**
	 * Adapts the one order passed in to a row of three state views, one of which is highlighted.
	 */
	class ChildAdapter extends BaseAdapter {
		private Context mContext;
		private List<Res.Data> passBeans;

		public ChildAdapter(Context mContext) {
			super();
			this.mContext = mContext;
		}

		public ChildAdapter(Context mContext, List<Res.Data> passBeans) {
			super();
			this.mContext = mContext;
			this.passBeans = passBeans;
		}

		@Override
		public int getCount() {
			// With a fixed count of 1, getView only asks for position 0, which is this group's
			// order.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return passBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final Res.Data data = (Res.Data) getItem(position);

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.myorder_current_order_item_child, null);
				viewHolder.state0 = (TextView) convertView.findViewById(R.id.state0);
				viewHolder.state1 = (TextView) convertView.findViewById(R.id.state1);
				viewHolder.state2 = (TextView) convertView.findViewById(R.id.state2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// The order status picks the highlighted view: "2" highlights state0, "3" highlights
			// state2, and any other status highlights state1, the middle stage.
			if (data.order_status.equals("2")) {
				viewHolder.state0.setBackgroundResource(R.drawable.order_current_state);
			}else if (data.order_status.equals("3")) {
				viewHolder.state2.setBackgroundResource(R.drawable.order_current_state);
			}else {
				viewHolder.state1.setBackgroundResource(R.drawable.order_current_state);
			}
			
			
			return convertView;
		}
	}

}
