/*
 * An Activity that lists a driver's appointment orders. It fetches them page by page from the
 * "Driver_order/Api/driver_center_order" endpoint into a pull-to-refresh XListView. A pull-down
 * resets the shared PageRecorder and asks for the first page, while a pull-up asks for the next
 * page. Every load first cancels pending requests on the shared client. Each successful response
 * goes through bindData, which replaces the rows for a first page and appends them otherwise.
 * Tapping a row opens a detail, running or charge screen, chosen by the order's status and type.
 */
package com.brinedor.activity.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.OrderCenterBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.AlwaysMarqueeTextView;
import com.brinedor.view.XListView.IXListViewListener;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.XListView.XListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class AppointmentOrderListFragment extends Activity {
	private String TAG = "AppointmentOrderListFragment";
	private XListView xlv_orderList;
	private OrderAdapter orderAdapter;
	private View progress;
	/**
	 * Paging state shared by every load: onPullDown resets it, nextPage supplies the page number
	 * sent, inc records the rows received, and isFirstPage decides whether old rows are cleared.
	 */
	PageRecorder mPageRecorder = new PageRecorder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order_list);
		fillView();
		initData();
		initListener();
		// First load at creation; onResume runs right after and starts another first-page load,
		// which calls cancelOldRequest before posting.
		onPullDown();
	}

	private void fillView() {
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("预约订单");
		progress = findViewById(R.id.progress);
		xlv_orderList = (XListView) findViewById(R.id.xlv_orderList);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void initData() {
		xlv_orderList.setPullLoadEnable(true,false);
		xlv_orderList.setPullRefreshEnable(true);
		
		// The adapter inflates rows with the application context handed in here.
		orderAdapter = new OrderAdapter(getApplicationContext());
		xlv_orderList.setAdapter(orderAdapter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the activity returns to the foreground, the list restarts from the first page.
		onPullDown();
		
		Log.i(TAG, "onResume");
	}

	private void initListener() {
		xlv_orderList.setXListViewListener(new IXListViewListener() {
			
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
		xlv_orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// One Intent field is reused across clicks; every branch that starts an activity
			// assigns it first.
			private Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				OrderCenterBean.Data data = (OrderCenterBean.Data) parent.getItemAtPosition(position);
				if (data != null) {

					// Status "1" opens the detail screen, "2" or "6" opens the running screen, and
					// "3" or "7" opens a charge screen; any other status ignores the tap.
					if (data.order_status.equals("1")) {
						intent = new Intent(getApplicationContext(), MyOrderDetailActivity.class);
						intent.putExtra("order_id", data.order_id);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					} else if (data.order_status.equals("2") || data.order_status.equals("6")) {
						intent = new Intent(getApplicationContext(), OrderRunningActivity.class);
						intent.putExtra("order_id", data.order_id).putExtra("departure", data.departure).putExtra("destination", data.destination);
						startActivity(intent);
					} else if (data.order_status.equals("3") || data.order_status.equals("7")) {
						// Types "2" and "3" go to ChargeActivity2 with the full fare details, and
						// other types go to ChargeActivity with only the id.
						if (data.order_type.equals("2") || data.order_type.equals("3")) {
							intent = new Intent(getApplicationContext(), ChargeActivity2.class);
							intent.putExtra("order_sn", data.order_sn).putExtra("order_id", data.order_id).putExtra("order_type", data.order_type)
									.putExtra("contacts", data.contacts)
									.putExtra("departure", data.departure)
									.putExtra("destination", data.destination)
									.putExtra("subscribe_time", data.subscribe_time)
									.putExtra("end_time", data.end_time)
									.putExtra("user_type", data.user_type)
									.putExtra("money", data.money)
									.putExtra("coupon_price", data.coupon_price);
						} else {
							intent = new Intent(getApplicationContext(), ChargeActivity.class);
							intent.putExtra("order_id", data.order_id);
							// BuOrderActivity opens this same screen with charging "1"; this path
							// sends "2".
							intent.putExtra("charging", "2");
						}
						startActivity(intent);
					}

				}
			}
		});

	}

	/**
	 * Resets before calling nextPage, so the request asks for the recorder's first page; type 0
	 * tells the callback to stop the refresh indicator.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		
		LoadCurrentOrder(mPageRecorder.nextPage(),0);// 拉取当前订单列表
	}

	/**
	 * No reset here, so nextPage continues past the rows already counted by inc; type 1 tells the
	 * callback to stop the load-more indicator.
	 */
	private void onPullUp() {
		cancelOldRequest();
		
		LoadCurrentOrder(mPageRecorder.nextPage(),1); // 拉取当前订单列表
	}

	/**
	 * Called before every load, so a new request replaces any still pending on the shared client
	 * for this context; the true flag allows interrupting a running one.
	 */
	private void cancelOldRequest() {
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(),
				true);
	}

	// 绑定数据加载列表
	private void bindData(List<OrderCenterBean.Data> data) {
		// isFirstPage is read before inc records the new rows, so it describes the page just
		// received; a first page clears the old rows so a refresh replaces the list rather than
		// extending it.
		if (mPageRecorder.isFirstPage()) {
			orderAdapter.clear();
		}
		// For example, a full page of 10 rows calls inc(10) before the rows are appended and the
		// list is redrawn.
		mPageRecorder.inc(data.size());
		orderAdapter.add(data);
		orderAdapter.notifyDataSetChanged();
	}

	// 拉取当前订单列表
	private void LoadCurrentOrder(int start,final int type) {
		RequestParams params = new RequestParams();
		// Driver id comes from the stored login, type is fixed at "1", and each page holds at most
		// 10 orders.
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("type", "1");
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");


		YueDriverHelper.post("Driver_order/Api/driver_center_order", params,
				new AsyncHttpResponseHandler() {
					// The progress view is hidden and the matching pull indicator is stopped
					// before the body is checked, so a blank response still ends the loading
					// state.
					public void onSuccess(String respond) {
						Log.i("TAG", "司机当前订单列表" + StringUtil.unicodeToUtf8(respond));
						progress.setVisibility(View.GONE);
						
						
						if(type == 0 ){
							xlv_orderList.stopRefresh();
						}
						else{
							xlv_orderList.stopLoadMore();
						}
						
						if (!StringUtil.isBlank(respond)) {
							OrderCenterBean orderBean = JSON.parseObject(respond, OrderCenterBean.class);

							// Status "1" binds the rows and shows the list; any other status only
							// toasts, and a first page also hides the list.
							if (orderBean.status.equals("1")) {
								
								// orderAdapter is nulled in onDestroy, so a response arriving
								// after destruction skips binding.
								if (orderAdapter != null) {
									bindData(orderBean.data);
								}
								xlv_orderList.setVisibility(View.VISIBLE);

								
							} else {
								Tools.toast(getApplicationContext(), "暂无预约订单");
								// Only the first page hides the list; a later page keeps the rows already shown.
								if (mPageRecorder.isFirstPage()) {
									xlv_orderList.setVisibility(View.GONE);
								}
							}
							// The superclass callback is reached only for a non-blank response.
							super.onSuccess(respond);
						}
					}

					// Failure ends the same indicator as success, chosen by the same type flag,
					// then shows a generic failure toast.
					public void onFailure(Throwable error, String content) {
						progress.setVisibility(View.GONE);
						if(type == 0 ){
							xlv_orderList.stopRefresh();
						}
						else{
							xlv_orderList.stopLoadMore();
						}
						Tools.toastFailure(getApplicationContext());
						super.onFailure(error, content);
					}

				});
	}

	@Override
	public void onDestroy() {
		// Clearing the adapter reference makes late callbacks skip bindData; the list also drops
		// its listeners and adapter before the activity is destroyed.
		orderAdapter = null;
		xlv_orderList.setXListViewListener(null);
		xlv_orderList.setOnItemClickListener(null);
		xlv_orderList.setAdapter(null);

		super.onDestroy();
	}

	/**
	 * Holds every order received so far in arrival order: add appends a page, clear empties it,
	 * and positions index straight into that list.
	 */
	class OrderAdapter extends BaseAdapter {

		private Context mContext;
		private List<OrderCenterBean.Data> orderCenterBeans;

		public OrderAdapter(Context mContext) {
			this.mContext = mContext;
			orderCenterBeans = new ArrayList<OrderCenterBean.Data>();

		}

		@Override
		public int getCount() {
			return orderCenterBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return orderCenterBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position in the list.
			return position;
		}

		public void add(List<OrderCenterBean.Data> more) {
			orderCenterBeans.addAll(more);
		}

		public void clear() {
			orderCenterBeans.clear();
		}

		/**
		 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			private RelativeLayout driver_order_item;
			private TextView tvCustomerName;
			private TextView tvTel;
			private TextView tvAppointTime;
			private TextView tvType;
			private AlwaysMarqueeTextView tvAppointAddr, tvDestination;
			private LinearLayout llDestination;
			private TextView btnAccept;

			private TextView addr;
			private TextView addr2;
		}

		@Override
		@SuppressLint("ResourceAsColor")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			final OrderCenterBean.Data data = orderCenterBeans.get(position);
			
			Log.i(TAG, data.toString());

			// Recycled rows reuse the ViewHolder stored in the tag, so the fields set below
			// overwrite the previous order's values.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.driver_order_list_item, null);
				viewHolder.driver_order_item = (RelativeLayout) convertView.findViewById(R.id.driver_order_item);
				viewHolder.llDestination = (LinearLayout) convertView.findViewById(R.id.llDestination);
				viewHolder.tvCustomerName = (TextView) convertView.findViewById(R.id.tvName);
				viewHolder.tvTel = (TextView) convertView.findViewById(R.id.tvTel);
				viewHolder.addr = (TextView) convertView.findViewById(R.id.addr);
				viewHolder.addr2 = (TextView) convertView.findViewById(R.id.addr2);
				viewHolder.tvAppointTime = (TextView) convertView.findViewById(R.id.tvTime);
				viewHolder.tvAppointAddr = (AlwaysMarqueeTextView) convertView.findViewById(R.id.tvAddress);
				viewHolder.tvType = (TextView) convertView.findViewById(R.id.tvType);
				viewHolder.tvDestination = (AlwaysMarqueeTextView) convertView.findViewById(R.id.tvDestination);
				viewHolder.btnAccept = (TextView) convertView.findViewById(R.id.btnAccept);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvCustomerName.setText("服务对象：" + data.contacts);
			viewHolder.tvTel.setText("联系电话：" + data.tel);

			
			
			String order_status = data.order_status;

			// Type "2" hides the destination row, while type "3" and type "1" with is_subscribe
			// "1" show it with the destination text.
			if (data.order_type.equals("2")) {// 商务
				viewHolder.tvType.setText("预约类型：商务代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.GONE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
			} else if (data.order_type.equals("3")) {// 长途
				viewHolder.tvType.setText("预约类型：长途代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.VISIBLE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
				viewHolder.tvDestination.setText(data.destination);
			} else if (data.is_subscribe.equals("1") && data.order_type.equals("1")) {// 酒后
				viewHolder.tvType.setText("预约类型：酒后代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.VISIBLE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
				viewHolder.tvDestination.setText(data.destination);
			}
			
			
			// Status "1" with type "0" shows the grab button in large text on blue. Statuses "2",
			// "6" and "7" show it as taken, and "3" as in progress, both on dark gray. Any other
			// status shows no button text on no background.
			if(order_status.equals("1") && data.type.equals("0")){
				viewHolder.btnAccept.setText("抢");
				viewHolder.btnAccept.setTextSize(35);
				viewHolder.driver_order_item.setBackgroundColor(Color.parseColor(getString(R.color.driver_order_blue)));
				viewHolder.btnAccept.setTextColor(Color.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.BLACK);
				viewHolder.tvTel.setTextColor(Color.BLACK);
				viewHolder.tvAppointTime.setTextColor(Color.BLACK);
				viewHolder.tvType.setTextColor(Color.BLACK);
				viewHolder.addr.setTextColor(Color.BLACK);
				viewHolder.tvAppointAddr.setTextColor(Color.BLACK);
				viewHolder.tvDestination.setTextColor(Color.BLACK);
				viewHolder.addr2.setTextColor(Color.BLACK);
			}
			else if(order_status.equals("2") || order_status.equals("6") || order_status.equals("7")){
				viewHolder.btnAccept.setText("已抢单");
				viewHolder.btnAccept.setTextSize(20);
				viewHolder.driver_order_item.setBackgroundColor(Color.parseColor(getString(R.color.driver_order_dark_gray)));
				viewHolder.btnAccept.setTextColor(Color.parseColor(getString(R.color.blue_font_color)));
				// White text keeps the labels readable on the dark gray background.
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
			}
			else if(order_status.equals("3")){
				viewHolder.btnAccept.setText("执行中");
				viewHolder.btnAccept.setTextSize(20);
				viewHolder.driver_order_item.setBackgroundColor(Color.parseColor(getString(R.color.driver_order_dark_gray)));
				viewHolder.btnAccept.setTextColor(Color.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
			}
			else{
				viewHolder.btnAccept.setText("");
				viewHolder.driver_order_item.setBackgroundColor(Color.TRANSPARENT);
				// Colors are set back to black because a recycled row may still carry white text
				// from a taken or running order.
				viewHolder.tvCustomerName.setTextColor(Color.BLACK);
				viewHolder.tvTel.setTextColor(Color.BLACK);
				viewHolder.tvAppointTime.setTextColor(Color.BLACK);
				viewHolder.tvType.setTextColor(Color.BLACK);
				viewHolder.addr.setTextColor(Color.BLACK);
				viewHolder.tvAppointAddr.setTextColor(Color.BLACK);
				viewHolder.tvDestination.setTextColor(Color.BLACK);
				viewHolder.addr2.setTextColor(Color.BLACK);
			}

			return convertView;
		}
	}

}
