/*
 * Shows the logged-in user's finished orders in a pull-to-refresh list, fetched from the server
 * ten at a time. onCreateView builds the views, the adapter and the listeners, then loads page 1.
 * Pulling down resets mPageRecorder and reloads from the start, pulling up asks for the next page,
 * and onResume also triggers a pull-down. Every request goes through the shared mClient and
 * params, tagged with mContext so cancelOldRequest can drop the previous one first. Replies are
 * parsed with fastjson into Res and handed to bindData, and tapping a row opens
 * HistoryOrderDitailActivity for that order.
 */
package com.brinedor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.HistoryOrderDitailActivity;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HistoryOrderListFrgment extends Fragment {
	private Context mContext;
	private HistoryOrderAdapter mAdapter;

	private View progress;

	/**
	 * Shared by every LoadData call; cancelOldRequest cancels the requests posted on it with
	 * mContext.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * Reused across requests; each LoadData puts the same three keys again, replacing the earlier
	 * values before posting.
	 */
	RequestParams params = new RequestParams();
	private PullToRefreshListView mPListView;
	private ListView mListView;

	/**
	 * Tracks the page to ask for next and whether a reply belongs to the first page; onPullDown,
	 * onPullUp and bindData all read it.
	 */
	PageRecorder mPageRecorder = new PageRecorder();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.myorder_history_order, container,
				false);

		// Order matters: fillView must find mListView before initAdapter sets the adapter on it,
		// and the click listener reads mAdapter.
		fillView(v);
		initAdapter();
		initListener();
		LoadData(1);
		return v;
	}

	private void fillView(View view) {
		progress = view.findViewById(R.id.progress);

		mPListView = (PullToRefreshListView) view
				.findViewById(R.id.mPListView);
		// The adapter goes on this inner ListView, while the wrapper handles the pull gestures.
		mListView = mPListView.getRefreshableView();
	}

	private void initAdapter() {
		mAdapter = new HistoryOrderAdapter(mContext);
		mListView.setAdapter(mAdapter);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void initListener() {
		mPListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						onPullDown();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						onPullUp();
					}
				});

		mPListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Subtracting 1 maps the click position back to an adapter index, because
						// positions reaching this listener are one ahead of the adapter's; the
						// first order arrives as position 1 and reads hisOrders index 0.
						Res.Data data = (Res.Data) mAdapter
								.getItem(position - 1);
						Intent intent = new Intent(mContext,
								HistoryOrderDitailActivity.class);

						intent.putExtra("order_id", data.order_id);
						intent.putExtra("type", 0);
						startActivity(intent);

					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt from the first page every time the fragment comes back to the
		// foreground.
		onPullDown();
	}

	private void onPullDown() {
		// Cancelling first keeps an older reply from arriving after this one and being bound out
		// of order.
		cancelOldRequest();
		// reset comes before nextPage, so the request and the later isFirstPage check in bindData
		// both refer to the start of the list.
		mPageRecorder.reset();
		LoadData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		cancelOldRequest();
		LoadData(mPageRecorder.nextPage());
	}

	private void cancelOldRequest() {
		mClient.cancelRequests(mContext, true);
	}

	private void dismissRefreshImg() {
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}

	protected void LoadData(int page) {
		String url = "http://www.service.example/Api.php/User/Api/user_history_order";
		// getLoginBean must return a logged-in user here, since its user_id is read directly.
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("page", String.valueOf(page));

		params.put("pagesize", "10");

		// Posted with mContext, so that cancelOldRequest can drop it.
		mClient.post(mContext, url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The spinner and the pull indicator are cleared before parsing, so they stop even
				// when the status is not ok and nothing is bound.
				progress.setVisibility(View.GONE);
				dismissRefreshImg();
				Res r = JSON.parseObject(response, Res.class);
				if (r.ok()) {
					bindData(r.data);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				progress.setVisibility(View.GONE);
				// On failure the list keeps its current rows; only a toast is shown.
				Tools.toastFailure(mContext);
				dismissRefreshImg();
			}

		});

	}

	private void bindData(List<Res.Data> data) {
		// isFirstPage is checked before inc, so a first page replaces the old rows while a later
		// page of, say, 10 rows is appended after them.
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		// Records how many rows this page brought, for mPageRecorder's next page.
		mPageRecorder.inc(data.size());

		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * clear and add change only hisOrders, so callers must call notifyDataSetChanged afterwards,
	 * as bindData does.
	 */
	class HistoryOrderAdapter extends BaseAdapter {

		private Context mContext;
		private List<Res.Data> hisOrders;

		public HistoryOrderAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			this.hisOrders = new ArrayList<Res.Data>();
		}

		public void clear() {
			hisOrders.clear();
		}

		public void add(List<Res.Data> data) {
			hisOrders.addAll(data);
		}

		@Override
		public int getCount() {
			return hisOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return hisOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the click handler looks items up by position, not by
			// this id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Res.Data hisOrder = (Res.Data) getItem(position);

			ViewHolder viewHolder = null;

			// Rows are recycled: a new row inflates the layout and finds its views once into a
			// ViewHolder stored as its tag, while a reused row takes the holder back from the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.myorder_history_order_item, null);
				viewHolder.orderId = (TextView) convertView
						.findViewById(R.id.orderId);
				viewHolder.driverName = (TextView) convertView
						.findViewById(R.id.driverName);
				viewHolder.destination = (TextView) convertView
						.findViewById(R.id.destination);

				viewHolder.distance = (TextView) convertView
						.findViewById(R.id.distance);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
				viewHolder.fee = (TextView) convertView.findViewById(R.id.fee);
				viewHolder.back_money = (TextView) convertView
						.findViewById(R.id.back_money);
				viewHolder.tvComment = (TextView) convertView
						.findViewById(R.id.tvComment);

				viewHolder.tvOrderStauts = (TextView) convertView
						.findViewById(R.id.tvOrderStauts);

				viewHolder.tvUnit = (TextView) convertView
						.findViewById(R.id.tvUnit);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Shows the 1-based row number, not order_id; the third row shows 3.
			viewHolder.orderId.setText(position + 1 + "");
			viewHolder.driverName.setText(hisOrder.driver_name);
			viewHolder.destination.setText(hisOrder.departure);
			viewHolder.distance.setText(hisOrder.mileage);
			viewHolder.time.setText(hisOrder.end_time);
			viewHolder.fee.setText(hisOrder.total_price);

			viewHolder.back_money.setText("返利"+hisOrder.rebete_money);

			// Both branches set visibility because a recycled row may still carry the state of an
			// earlier order.
			if(hisOrder.is_comment.equals("1")){
				viewHolder.tvComment.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.tvComment.setVisibility(View.VISIBLE);
			}
			//订单状态 4-已结算 5-已取消 8-系统取消
			if(hisOrder.order_status.equals("4")){
				viewHolder.tvOrderStauts.setText("已结算");
			}else if(hisOrder.order_status.equals("5")){
				viewHolder.tvOrderStauts.setText("已取消");
				// Cancelled orders hide the comment view, overriding the is_comment check above;
				// settled orders keep that setting.
				viewHolder.tvComment.setVisibility(View.INVISIBLE);
			}else if(hisOrder.order_status.equals("8")){
				viewHolder.tvOrderStauts.setText("系统取消");
				viewHolder.tvComment.setVisibility(View.INVISIBLE);
			}

			//订单类型 4 以点计费，其余以元计费
			if(hisOrder.order_type.equals("4")){
				viewHolder.tvUnit.setText("点");
			}else{
				viewHolder.tvUnit.setText("元");
			}


			return convertView;
		}

	}

	/**
	 * Caches one row's views so getView skips findViewById on recycled rows.
	 */
	class ViewHolder {
		public TextView orderId;// 序号
		public TextView driverName;// 司机名称
		public TextView destination;
		public TextView distance; // 距离
		public TextView time; // 时间
		public TextView fee;
		public TextView back_money;// 返利
		public TextView tvComment; // 评论

		public TextView tvOrderStauts;// 订单状态

		public TextView tvUnit;

	}

	/**
	 * Matches the JSON reply that fastjson maps by field name: status, msg and the list of orders
	 * in data.
	 */
	public static class Res {
		public String status;
		public String msg;
		public List<Data> data;

		public boolean ok() {
			// Success is the string "1"; any other status makes LoadData skip bindData.
			return status.equals("1");
		}

		/**
		 * Serializable, which lets an order be stored as an Intent or Bundle extra.
		 */
		public static class Data implements Serializable {
			public String status;
			public String msg;
			public String order_id;
			public String order_type;
			public String driver_id;
			public String driver_name;
			public String departure;
			public String destination;
			public String mileage;
			public String end_time;
			public String total_price;
			public String order_status;
			public String is_comment;
			public String star ;
			public String comment_id;
			public String content;
			public String actMoney;
			public String rebeteOrMoney;


			public String is_coupon;
			public String rebete_money;

			public boolean ok() {
				return status.equals("1");
			}
		}
	}
}
