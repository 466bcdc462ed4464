/*
 * Shows the logged-in driver's current orders in a list with pull-to-refresh and load-more, and
 * opens a screen for a tapped order based on its status. onCreate wires the views, adapter and
 * list listeners, then loads the first page. onResume, pull-down and pull-up all go through
 * LoadCurrentOrder, which posts a paged request and hands the parsed rows to bindData. One
 * PageRecorder is shared by these paths: a refresh resets it, so the adapter is cleared before the
 * new first page is added, while load-more appends. Each new request first cancels the shared HTTP
 * client's pending requests for the application context.
 */
package com.brinedor.activity.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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

public class MyOrderListFragment extends Activity {
	private String TAG = "MyOrderListFragment";
	private XListView xlv_orderList;
	/**
	 * Paging state shared by refresh, load-more and bindData. It supplies the page number to
	 * request and tells bindData whether a reply replaces the list or extends it.
	 */
	private PageRecorder mPageRecorder = new PageRecorder();
	private OrderAdapter orderAdapter;
	private View view;
	/**
	 * Loading indicator, hidden once any reply or failure arrives.
	 */
	private View progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_order_list);
		// fillView must run first because it assigns xlv_orderList and progress, which initData,
		// initListener and the first load all use.
		fillView();
		initData();
		initListener();
		// Starts the first page load. onResume repeats it, so the list is also reloaded each time
		// the screen returns to the foreground.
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

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(R.drawable.budan);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyOrderListFragment.this,
						DriverSupplyActivity.class);
				startActivity(intent);

			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("当前订单");
		progress = findViewById(R.id.progress);
		xlv_orderList = (XListView) findViewById(R.id.xlv_orderList);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	private void initData() {
		// Enables both the load-more and pull-to-refresh gestures; their callbacks are set in
		// initListener.
		xlv_orderList.setPullLoadEnable(true, false);
		xlv_orderList.setPullRefreshEnable(true);
		// The adapter is built on the application context, which getView uses to inflate each row.
		orderAdapter = new OrderAdapter(getApplicationContext());
		xlv_orderList.setAdapter(orderAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page one whenever the screen resumes, cancelling any request still pending.
		onPullDown();
	}

	private void initListener() {
		xlv_orderList.setXListViewListener(new IXListViewListener() {

			@Override
			public void onScroll() {
			}

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts paging; load-more requests the next page and appends
				// it.
				onPullDown();
			}

			@Override
			public void onLoadMore() {
				onPullUp();
			}
		});

		xlv_orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private Intent intent;

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long arg3) {
				// The tapped row's order bean; a null item is ignored.
				OrderCenterBean.Data data = (OrderCenterBean.Data) parent
						.getItemAtPosition(position);
				if (data != null) {
					// Only statuses 1, 2, 3, 6 and 7 start a screen, and any other status does
					// nothing on tap. Status "1" opens the detail screen with just the order id.
					if (data.order_status.equals("1")) {
						intent = new Intent(getApplicationContext(),
								MyOrderDetailActivity.class);
						intent.putExtra("order_id", data.order_id);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in,
								R.anim.fade_out);
					} else if (data.order_status.equals("2")
							|| data.order_status
									.equals("6")) {
						// Status "2" or "6" opens OrderRunningActivity with the tip, the order id
						// and both addresses.
						intent = new Intent(getApplicationContext(),
								OrderRunningActivity.class);
						intent.putExtra("tip", data.tip);
						intent.putExtra("order_id", data.order_id)
								.putExtra("departure", data.departure)
								.putExtra("destination",
										data.destination);
						startActivity(intent);
					} else if (data.order_status.equals("3")
							|| data.order_status
									.equals("7")) {
						// For status "3" or "7", order types "4" through "9" go to ChargeActivity3
						// with the mileage, prices, user type, money, coupon and tip. Every other
						// type goes to ChargeActivity with a fixed "charging" value of "2".
						// Example: status "7" with order_type "5" opens ChargeActivity3.
						if (data.order_type.equals("4")
								|| data.order_type.equals("5")
								|| data.order_type.equals("6")
								|| data.order_type.equals("7")
								|| data.order_type.equals("8")
								|| data.order_type.equals("9")) {
							intent = new Intent(getApplicationContext(),
									ChargeActivity3.class);
							intent.putExtra("emileage", data.emileage)
									.putExtra("order_id", data.order_id)
									.putExtra("order_type",
											data.order_type)
									.putExtra("etotal_price",
											data.etotal_price)
									.putExtra("user_type", data.user_type)
									.putExtra("money", data.money)
									.putExtra("coupon_price",
											data.coupon_price)
									.putExtra("tip", data.tip);
						} else {
							intent = new Intent(getApplicationContext(),
									ChargeActivity.class);
							intent.putExtra("order_id", data.order_id);
							intent.putExtra("tip", data.tip);
							intent.putExtra("charging",
									"2");
						}
						startActivity(intent);
					}

				}
			}
		});
	}

	/**
	 * Refresh: drops pending requests, resets the page recorder and loads the page it then
	 * reports, with type 0 so the refresh indicator is the one stopped on reply.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		LoadCurrentOrder(mPageRecorder.nextPage(), 0);
	}

	/**
	 * Load-more: the same cancellation, but the recorder is not reset, so nextPage builds on the
	 * rows bindData has already counted.
	 */
	private void onPullUp() {
		cancelOldRequest();
		LoadCurrentOrder(mPageRecorder.nextPage(), 1);
	}

	/**
	 * Cancels the requests the shared client has registered under the application context,
	 * interrupting running ones (the true flag), before a new page is requested.
	 */
	private void cancelOldRequest() {
		YueDriverHelper.asyncHttpClient.cancelRequests(getApplicationContext(),
				true);
	}

	/**
	 * isFirstPage is checked before inc, so a first-page reply replaces the adapter's rows and any
	 * later page is appended. inc then advances the recorder by the number of rows received.
	 * Example: a refresh that returns 10 rows leaves exactly those 10 in the list, and the
	 * recorder now counts 10.
	 */
	private void bindData(List<OrderCenterBean.Data> data) {
		if (mPageRecorder.isFirstPage()) {
			orderAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		orderAdapter.add(data);
		// Needed because add and clear only change the backing list.
		orderAdapter.notifyDataSetChanged();
	}

	/**
	 * type 0 is a refresh and type 1 is a load-more; it only decides which XListView indicator is
	 * stopped when the request succeeds or fails.
	 */
	private void LoadCurrentOrder(int start, final int type) {
		// Request body: the driver id from the stored login bean, a fixed type "0", the page
		// number from the recorder and a fixed page size of 10.
		RequestParams params = new RequestParams();
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("type", "0");
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");
		YueDriverHelper.post("Driver_order/Api/driver_center_order", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						Log.i("TAG",
								"司机当前订单列表" + StringUtil.unicodeToUtf8(result));
						// The indicators are stopped before the body is checked, so a blank reply
						// still ends the spinner.
						progress.setVisibility(View.GONE);
						if (type == 0) {
							xlv_orderList.stopRefresh();
						} else {
							xlv_orderList.stopLoadMore();
						}
						// A blank body leaves the list untouched and skips the parent handler.
						if (!StringUtil.isBlank(result)) {
							OrderCenterBean orderBean = JSON.parseObject(
									result, OrderCenterBean.class);
							// Status "1" means rows were returned; they are bound and the list is
							// shown.
							if (orderBean.status
									.equals("1")) {
								// orderAdapter is nulled in onDestroy, so a reply that lands after
								// the screen is destroyed does not bind rows.
								if (orderAdapter != null) {
									bindData(orderBean.data);
								}
								xlv_orderList.setVisibility(View.VISIBLE);
							} else {
								// A non-"1" status on the first page shows a toast and hides the
								// list. On a later page the existing rows stay as they are.
								if (mPageRecorder.isFirstPage()) {
									Tools.toast(getApplicationContext(),
											"暂无当前订单");
									xlv_orderList.setVisibility(View.GONE);
								}
							}
							super.onSuccess(result);
						}
					}

					@Override
					public void onFailure(Throwable arg0, String arg1) {
						// On failure the indicators are handled the same way as on success, plus a
						// generic failure toast. bindData is not called, so the recorder's row
						// count does not change.
						progress.setVisibility(View.GONE);
						if (type == 0) {
							xlv_orderList.stopRefresh();
						} else {
							xlv_orderList.stopLoadMore();
						}
						Tools.toastFailure(getApplicationContext());
						super.onFailure(arg0, arg1);
					}
				});
	}

	@Override
	public void onDestroy() {

		// Nulling the adapter makes late HTTP replies skip bindData. The list's listeners and
		// adapter are detached before the parent teardown.
		orderAdapter = null;
		xlv_orderList.setXListViewListener(null);
		xlv_orderList.setOnItemClickListener(null);
		xlv_orderList.setAdapter(null);

		super.onDestroy();
	}

	/**
	 * List adapter over an in-memory list of order rows. The activity fills it through clear and
	 * add and then calls notifyDataSetChanged itself.
	 */
	class OrderAdapter extends BaseAdapter {

		private Context mContext;
		private List<OrderCenterBean.Data> orderCenterBeans;

		public OrderAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			orderCenterBeans = new ArrayList<OrderCenterBean.Data>();
		}

		public int getCount() {
			return orderCenterBeans.size();
		}

		public Object getItem(int position) {
			return orderCenterBeans.get(position);
		}

		/**
		 * Row ids are simply positions.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Appends without notifying; bindData triggers the redraw.
		 */
		public void add(List<OrderCenterBean.Data> more) {
			orderCenterBeans.addAll(more);
		}

		public void clear() {
			orderCenterBeans.clear();
		}

		/**
		 * Builds or reuses a row, then fills it in three passes. The first sets the
		 * service-distance line by order type. The second sets the type, time and address labels
		 * by order type. The third sets the badge text and colours by order status and the type
		 * field.
		 */
		@SuppressLint("ResourceAsColor")
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderCenterBean.Data data = orderCenterBeans.get(position);
			final ViewHolder viewHolder;
			// New rows are inflated without a parent, and their child views are cached in a
			// ViewHolder stored as the tag; recycled rows take the holder back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.driver_order_list_item, null);
				viewHolder.driver_order_item = (RelativeLayout) convertView
						.findViewById(R.id.driver_order_item);
				viewHolder.llDestination = (LinearLayout) convertView
						.findViewById(R.id.llDestination);
				viewHolder.tvCustomerName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewHolder.tvTel = (TextView) convertView
						.findViewById(R.id.tvTel);
				viewHolder.addr = (TextView) convertView.findViewById(R.id.addr);
				viewHolder.addr2 = (TextView) convertView
						.findViewById(R.id.addr2);
				viewHolder.tvAppointTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				viewHolder.tvAppointAddr = (AlwaysMarqueeTextView) convertView
						.findViewById(R.id.tvAddress);
				viewHolder.tvType = (TextView) convertView
						.findViewById(R.id.tvType);
				viewHolder.tvDestination = (AlwaysMarqueeTextView) convertView
						.findViewById(R.id.tvDestination);
				viewHolder.btnAccept = (TextView) convertView
						.findViewById(R.id.btnAccept);
				viewHolder.tvTip = (TextView) convertView
						.findViewById(R.id.tvTip);
						viewHolder.llTip = (LinearLayout) convertView.findViewById(R.id.llTip);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Order types 4 through 9 show the service-distance line, using tip as kilometres, or
			// a long-distance label when tip is empty. Example: order_type "6" with tip "12" shows
			// "服务距离：12KM", while order_type "2" hides the line.
			if (!TextUtils.isEmpty(data.order_type)) {
				if (Integer.valueOf(data.order_type) >= 4
						&& Integer.valueOf(data.order_type) <= 9) {

					viewHolder.llTip.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(data.tip)) {
						viewHolder.tvTip.setText("服务距离：" + data.tip + "KM");
					} else {
						viewHolder.tvTip.setText("服务距离：长途");
					}
				} else {
					viewHolder.llTip.setVisibility(View.GONE);
				}
			}

			viewHolder.tvCustomerName.setText("服务对象：" + data.contacts);
			viewHolder.tvTel.setText("联系电话：" + data.tel);
			final String order_status = data.order_status;
			// The destination is hidden by default so a recycled row that showed it does not keep
			// it. Only type "3" and a subscribed type "1" turn it back on below.
			viewHolder.llDestination.setVisibility(View.GONE);
			// First pass: types 1 and 4 to 9 set the type, time and address labels. Types 4 to 9
			// put the destination in the address field, and type 1 uses the departure.
			if (data.order_type.equals("1")) {
				viewHolder.tvType.setText("代驾类型：酒后代驾");
				viewHolder.tvAppointTime.setText("指定时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.GONE);
				viewHolder.addr.setText("代驾地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
			} else if (data.order_type.equals("4")) {
				viewHolder.tvType.setText("服务类型：及时(生活服务)");
				viewHolder.tvAppointTime.setText("下单时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			} else if (data.order_type.equals("5")) {
				viewHolder.tvType.setText("服务类型：及时(代购缴费)");
				viewHolder.tvAppointTime.setText("指定时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			} else if (data.order_type.equals("6")) {
				viewHolder.tvType.setText("服务类型：及时(商务助理)");
				viewHolder.tvAppointTime.setText("下单时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			} else if (data.order_type.equals("7")) {
				viewHolder.tvType.setText("服务类型：预约(生活服务)");
				viewHolder.tvAppointTime.setText("下单时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			} else if (data.order_type.equals("8")) {
				viewHolder.tvType.setText("服务类型：预约(代购缴费)");
				viewHolder.tvAppointTime.setText("下单时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			} else if (data.order_type.equals("9")) {
				viewHolder.tvType.setText("服务类型：预约(商务助理)");
				viewHolder.tvAppointTime.setText("下单时间：" + data.subscribe_time);
				viewHolder.addr.setText("指定地点：");
				viewHolder.tvAppointAddr.setText(data.destination);
			}

			// Second pass, run after the first. Types 2 and 3 set appointment labels from the
			// departure, and type 3 also shows the destination. A type "1" row with is_subscribe
			// "1" overrides the first pass's labels and shows the destination. Example: type "1"
			// with is_subscribe "1" ends with the appointment labels and a visible destination,
			// while is_subscribe "0" keeps the first pass's labels.
			if (data.order_type.equals("2")) {
				viewHolder.tvType.setText("预约类型：商务代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.GONE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
			} else if (data.order_type.equals("3")) {
				viewHolder.tvType.setText("预约类型：长途代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.VISIBLE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
				viewHolder.tvDestination.setText(data.destination);
			} else if (data.is_subscribe.equals("1")
					&& data.order_type.equals("1")) {
				viewHolder.tvType.setText("预约类型：酒后代驾");
				viewHolder.tvAppointTime.setText("预约时间：" + data.subscribe_time);
				viewHolder.llDestination.setVisibility(View.VISIBLE);
				viewHolder.addr.setText("预约地点：");
				viewHolder.tvAppointAddr.setText(data.departure);
				viewHolder.tvDestination.setText(data.destination);
			}

			// Status "1" is an open order. Type "1" gets one badge on a red row with white text,
			// and type "0" gets another on a blue row with black text, both at size 35. Each
			// branch sets every text colour because rows are recycled.
			if (order_status.equals("1")
					&& data.type.equals("1")) {
				viewHolder.btnAccept.setText("接");
				viewHolder.btnAccept.setTextSize(35);
				// Colours are read from resources as strings and parsed, so these colour resources
				// must hold plain hex values.
				viewHolder.driver_order_item.setBackgroundColor(Color
						.parseColor(getString(R.color.driver_order_red)));
				viewHolder.btnAccept.setTextColor(Color
						.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
			} else if (order_status.equals("1")
					&& data.type.equals("0")) {

				viewHolder.btnAccept.setText("抢");
				viewHolder.btnAccept.setTextSize(35);
				viewHolder.driver_order_item.setBackgroundColor(Color
						.parseColor(getString(R.color.driver_order_blue)));
				viewHolder.btnAccept.setTextColor(Color
						.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.BLACK);
				viewHolder.tvTel.setTextColor(Color.BLACK);
				viewHolder.tvAppointTime.setTextColor(Color.BLACK);
				viewHolder.tvType.setTextColor(Color.BLACK);
				viewHolder.addr.setTextColor(Color.BLACK);
				viewHolder.tvAppointAddr.setTextColor(Color.BLACK);
				viewHolder.tvDestination.setTextColor(Color.BLACK);
				viewHolder.addr2.setTextColor(Color.BLACK);
			} else if ((order_status.equals("2")
					|| order_status.equals("6") || order_status
						.equals("7"))
					&& data.type.equals("1")) {
				// Statuses 2, 6 and 7 show a taken-order badge at size 20 on dark gray with white
				// text; the badge wording depends on whether the type is "1" or "0".
				viewHolder.btnAccept.setText("已接单");
				viewHolder.btnAccept.setTextSize(20);
				viewHolder.driver_order_item.setBackgroundColor(Color
						.parseColor(getString(R.color.driver_order_dark_gray)));
				viewHolder.btnAccept.setTextColor(Color
						.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
			} else if ((order_status.equals("2")
					|| order_status.equals("6") || order_status
						.equals("7"))
					&& data.type.equals("0")) {
				viewHolder.btnAccept.setText("已抢单");
				viewHolder.btnAccept.setTextSize(20);
				viewHolder.driver_order_item.setBackgroundColor(Color
						.parseColor(getString(R.color.driver_order_dark_gray)));
				viewHolder.btnAccept.setTextColor(Color
						.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
			} else if (order_status.equals("3")) {
				viewHolder.btnAccept.setText("执行中");
				viewHolder.btnAccept.setTextSize(20);
				viewHolder.driver_order_item
						.setBackgroundColor(Color
								.parseColor(getString(R.color.driver_order_dark_gray)));
				viewHolder.btnAccept.setTextColor(Color
						.parseColor(getString(R.color.blue_font_color)));
				viewHolder.tvCustomerName.setTextColor(Color.WHITE);
				viewHolder.tvTel.setTextColor(Color.WHITE);
				viewHolder.tvAppointTime.setTextColor(Color.WHITE);
				viewHolder.tvType.setTextColor(Color.WHITE);
				viewHolder.addr.setTextColor(Color.WHITE);
				viewHolder.addr2.setTextColor(Color.WHITE);
				viewHolder.tvAppointAddr.setTextColor(Color.WHITE);
				viewHolder.tvDestination.setTextColor(Color.WHITE);
			}
			return convertView;
		}

		/**
		 * Cached child views of one row, looked up once when the row is inflated.
		 */
		class ViewHolder {
			private TextView tvCustomerName;
			private TextView tvTel;
			private TextView tvAppointTime;
			private AlwaysMarqueeTextView tvAppointAddr;
			private TextView tvType;
			private AlwaysMarqueeTextView tvDestination;
			private TextView btnAccept;
			private TextView addr;
			private TextView addr2;
			private LinearLayout llDestination;
			private RelativeLayout driver_order_item;
			private TextView tvTip;
			private LinearLayout llTip;
		}
	}
}
