/*
 * Shows the logged-in driver's order history in a pull-to-refresh list, loaded page by page from a
 * server, and lets the driver file a report for each order not yet reported. Pull-down, onStart
 * and onResume all go through onPullDown, which resets the page recorder; pull-up only advances
 * it, and both end in loadData, whose response bindData merges into the adapter. A row's report
 * button opens a form dialog whose radio groups write sex and is_give_bill through
 * onCheckedChanged, and reportSubmit sends them. A successful report opens a confirmation dialog
 * whose buttons reload the list from the first page.
 */
package com.brinedor.activity.driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.bean.ChargeBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing OnCheckedChangeListener lets both radio groups in the report dialog share one
 * callback, which writes the sex and is_give_bill fields.
 */
public class OrderHistoryActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener {
	private static final String TAG = "OrderHistoryFragment";
	private ProgressDialog pd;
	ListView mListView;
	/**
	 * Reused by every loadData call; each call puts the same three keys again, replacing the
	 * previous page's values.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Shared by all list loads only; report submissions go through YueDriverHelper, so
	 * cancelOldRequest never cancels them.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	View view;
	private OrderAdapter mAdapter;
	private PullToRefreshListView mPListView;
	/**
	 * Holds the page to request next; onPullDown resets it, and bindData advances it by the number
	 * of rows each response returns.
	 */
	PageRecorder mPageRecorder = new PageRecorder();
	private Context context;

	View progress;

	/**
	 * Either "0" or "1", set by onCheckedChanged, reset to "0" each time the report dialog opens,
	 * and sent as the sex parameter.
	 */
	String sex = "0";// 报单窗口
	private EditText etName;
	private EditText etContent;
	private EditText etTotalMoney;
	private EditText etCouponCode;
	private EditText etMile;
	/**
	 * Holds the most recently opened report dialog, which the report success handler dismisses.
	 */
	private Dialog reportDialog;
	TextView tvKim;
	TextView tvMoney;
	TextView tvCarModel;

	/**
	 * findView must run before initData, because initData sets the adapter on mListView and
	 * initListener registers on mPListView, both of which findView looks up.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_history);
		// The application context is used to check the network, tag list requests for cancellation
		// and inflate list rows.
		context = getApplicationContext();
		findView();
		initData();
		initListener();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a network nothing is requested, and the list keeps whatever it already shows.
		if (NetUtil.checkNet(context)) {
			onPullDown();
		}
	}

	private void findView() {
		progress = findViewById(R.id.progress); // 进度圈

		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("历史订单");
		mPListView = (PullToRefreshListView) findViewById(R.id.lvOrderHistory);

		// The adapter and visibility are set on this inner ListView, while refresh listeners go on
		// the pull-to-refresh wrapper.
		mListView = mPListView.getRefreshableView();
	}

	public void onResume() {
		super.onResume();
		// On a fresh start both onStart and onResume call onPullDown, so the second call cancels
		// the first request before sending its own.
		if (NetUtil.checkNet(context)) {
			onPullDown();

		}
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
		mPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int postion,
					long id) {
			}
		});

	}

	/**
	 * Cancels every in-flight request tagged with context, so a slow reply to an older page is
	 * never bound after a newer load has started.
	 */
	private void cancelOldRequest() {
		mClient.cancelRequests(context, true);
	}

	private void dismissRefreshImg() {
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}

	/**
	 * Only the recorder is reset here; the adapter is cleared in bindData once the first page
	 * arrives, so old rows stay visible until then.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		loadData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		cancelOldRequest();
		loadData(mPageRecorder.nextPage());
	}

	/**
	 * start is the page number from mPageRecorder; the page size is fixed at 10 and the driver id
	 * comes from the stored login.
	 */
	protected void loadData(int start) {

		String url = "http://www.driverapp.example/Api.php/Driver/Api/history_order";
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);

		// Posted with context, so that cancelOldRequest can drop it.
		mClient.post(context, url, params, new AsyncHttpResponseHandler() {

			public void onSuccess(String response) {
				Log.i(TAG, "司机历史订单：" + response);
				// The spinner and refresh animation are stopped before parsing, whatever the
				// response says.
				progress.setVisibility(View.GONE);
				dismissRefreshImg();
				Res r = JSON.parseObject(response, Res.class);
				if (r.ok()) {
					bindData(r.data);
					mListView.setVisibility(View.VISIBLE);
				} else {
					// 第一页没数据，则隐藏ListView
					if (mPageRecorder.isFirstPage()) {
						mListView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A network failure leaves the recorder and list unchanged and only shows a
				// failure toast.
				dismissRefreshImg();
				progress.setVisibility(View.GONE);
				Tools.toastFailure(getApplicationContext());
			}
		});

	}

	/**
	 * Example: the first page returns 10 rows, so the adapter is cleared and holds 10; a pull-up
	 * returns 4 more, the recorder advances by 4 and the list shows 14.
	 */
	private void bindData(List<Res.data> data) {
		if (mPageRecorder.isFirstPage()) {
			if (mAdapter == null) {
				mAdapter = new OrderAdapter(context);
			}
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		// clear and add only change the backing list, so this notify call is what redraws the
		// rows.
		mAdapter.notifyDataSetChanged();

	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		mAdapter = new OrderAdapter(context);
		mListView.setAdapter(mAdapter);

	}

	/**
	 * Builds a new dialog on every call and points the shared EditText and TextView fields at its
	 * views; only the contact name is prefilled.
	 */
	@SuppressWarnings("deprecation")
	private void showDriverReportDialog(String name, String mileage,
			String totalMoney, String order_id, final String ordersn,
			String order_type) {
		reportDialog = DialogUtil.DriverReportDialog(this);
		// Resetting both radio values here keeps an earlier dialog's choices from being sent with
		// this order.
		sex = "0";
		is_give_bill = "0";
		Button btnCancel = (Button) reportDialog.findViewById(R.id.btnCancel);
		etName = (EditText) reportDialog.findViewById(R.id.etName);
		etName.setText(name);
		// Puts the cursor after the prefilled name.
		etName.setSelection(name.length());
		etContent = (EditText) reportDialog.findViewById(R.id.etContent);
		etMile = (EditText) reportDialog.findViewById(R.id.etMile);
		etTotalMoney = (EditText) reportDialog.findViewById(R.id.etTotalMoney);
		etCouponCode = (EditText) reportDialog.findViewById(R.id.etCouponCode);

		RadioGroup rgSex = (RadioGroup) reportDialog.findViewById(R.id.rgSex);
		RadioGroup rgFapiao = (RadioGroup) reportDialog
				.findViewById(R.id.rgFapiao);
		rgSex.setOnCheckedChangeListener(this);
		rgFapiao.setOnCheckedChangeListener(this);
		TextView tvOrderSn = (TextView) reportDialog
				.findViewById(R.id.tvOrderSn);
		tvOrderSn.setText("订单编号：" + ordersn);
		Button btnReport = (Button) reportDialog.findViewById(R.id.btnReport);
		tvKim = (TextView) reportDialog.findViewById(R.id.tvkim);
		tvMoney = (TextView) reportDialog.findViewById(R.id.tvMoney);
		tvCarModel = (TextView) reportDialog.findViewById(R.id.tvCar_model);

		// 检测order_type 4 到 9 是酒单，
		if (Integer.valueOf(order_type) >= 4 && Integer.valueOf(order_type) <= 9) {
			tvKim.setText("打酒数量");
			etMile.setHint("请输入打酒数量");
			tvMoney.setText("打酒金额");
			etTotalMoney.setHint("请输入打酒金额");
			tvCarModel.setText("酒水品牌");
			etCouponCode.setHint("请输入酒水品牌");
		} else {
			tvKim.setText("行驶里程");
			etMile.setHint("请输入真实公里");
			tvMoney.setText("代驾费用");
			etTotalMoney.setHint("请输入实际收费");
			tvCarModel.setText("优  惠  券");
			etCouponCode.setHint("请输入优惠券码");

		}

		// Mileage and total money are required; the progress dialog is created on the first submit
		// and reused afterwards.
		btnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = etName.getText().toString().trim();
				String mileage = etMile.getText().toString().trim();
				String totalMoney = etTotalMoney.getText().toString().trim();

				String remark = etContent.getText().toString().trim();
				String coupon_code = etCouponCode.getText().toString()
						.trim();
				if (StringUtil.isBlank(mileage)
						|| StringUtil.isBlank(totalMoney)) {
					Tools.toast(getApplicationContext(),
							"实际公里数和实际收费必填！");
				} else {
					if (pd == null) {
						pd = new ProgressDialog(OrderHistoryActivity.this);
						pd.setMessage("正在加载中。。。");
					}
					pd.show();
					// For wine orders the etCouponCode text is the brand, so it goes out as
					// car_model with an empty coupon_sn; for other orders it goes out as coupon_sn
					// with an empty car_model.
					if (Integer.valueOf(order_type) >= 4
							&& Integer.valueOf(order_type) <= 9) {
						reportSubmit(name, mileage, totalMoney, remark,
								order_id, ordersn, "", coupon_code);
					} else {
						reportSubmit(name, mileage, totalMoney, remark,
								order_id, ordersn, coupon_code, "");

					}

				}

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportDialog.dismiss();
			}
		});

	}

	@Override
	public void onCheckedChanged(RadioGroup radio, int checkedId) {
		switch (checkedId) {
		case R.id.rbYes:
			is_give_bill = "1";
			break;
		case R.id.rbNo:
			is_give_bill = "0";
			break;
		case R.id.rbMan:
			sex = "0";
			break;
		case R.id.tbFeman:
			sex = "1";
			break;

		default:
			break;
		}

	}

	/**
	 * "1" when rbYes is checked and "0" otherwise; it is sent as is_invoice.
	 */
	String is_give_bill = "0";// 开发票单选

	/**
	 * 提交司机报单
	 * 
	 * @param contact
	 * @param mileage
	 * @param totalMoney
	 * @param coupon_sn
	 */
	private void reportSubmit(String contact, String mileage,
			String totalMoney, String remark, String order_id,
			final String ordersn, String coupon_sn, String car_model) {

		// A local RequestParams keeps the report fields apart from the list's shared page
		// parameters.
		RequestParams params = new RequestParams();
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("contact", contact);
		params.put("sex", sex);
		params.put("mileage", mileage);
		params.put("total_price", totalMoney);
		params.put("order_id", order_id);
		params.put("remark", remark);
		params.put("coupon_sn", coupon_sn);
		params.put("is_invoice", is_give_bill);
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("car_model", car_model);
		// Both outcomes close the progress dialog; on success the form closes, the confirmation
		// opens and the returned driver_account is stored, otherwise the server's msg is shown and
		// the form stays open for correction.
		YueDriverHelper.post("Driver_order/Api/report_order", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						Log.i(TAG, "司机报单：" + result);
						if (pd != null) {
							pd.dismiss();
						}
						ChargeBean commonBean = JSON.parseObject(result,
								ChargeBean.class);
						if (commonBean.ok()) {
							reportDialog.dismiss();
							showReportSuccess(ordersn);
							SharedPrefUtil
									.setDriverAccount(commonBean.driver_account);

						} else {
							Toast.makeText(context, commonBean.msg,
									Toast.LENGTH_LONG).show();
						}
						super.onSuccess(result);
					}

					@Override
					public void onFailure(Throwable error, String errorMsg) {
						if (pd != null) {
							pd.dismiss();
						}
						Tools.toastFailure(getApplicationContext());
					}

				});
	}

	/**
	 * Either button closes the confirmation and fetches the list again from page one.
	 */
	private void showReportSuccess(String ordersn) {
		final Dialog report_success = DialogUtil.DriverInfoSuccess(this);
		ImageView iv_cancel = (ImageView) report_success
				.findViewById(R.id.iv_cancel);
		TextView tvMsg = (TextView) report_success.findViewById(R.id.tvMsg);
		Button btnReport = (Button) report_success.findViewById(R.id.btnReport);
		TextView tvContent = (TextView) report_success
				.findViewById(R.id.tvcontent);
		tvMsg.setVisibility(View.GONE);
		btnReport.setVisibility(View.VISIBLE);
		tvContent.setText("订单编号：" + ordersn + "报单成功");
		iv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report_success.dismiss();
				onPullDown();// 刷新列表
			}
		});
		btnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				report_success.dismiss();
				onPullDown();// 刷新列表

			}
		});
	}

	/**
	 * 适配器
	 */
	class OrderAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Holds every row loaded so far across pages, in arrival order.
		 */
		private List<Res.data> orderCenterBeans;

		public OrderAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			orderCenterBeans = new ArrayList<Res.data>();
		}

		public void clear() {
			orderCenterBeans.clear();
		}

		public void add(List<Res.data> data) {
			orderCenterBeans.addAll(data);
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
			// Rows have no separate id, so the position serves as one.
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The view holder pattern inflates each row layout once and keeps its lookups in the
			// view's tag for reuse.
			final Res.data data = orderCenterBeans.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.order_history_item, null);
				viewHolder.tvCustomerName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewHolder.tvMile = (TextView) convertView
						.findViewById(R.id.tvMile);
				viewHolder.tvAppointTime = (TextView) convertView
						.findViewById(R.id.tvTime);

				viewHolder.tvAppointAddr = (TextView) convertView
						.findViewById(R.id.tvAddress);
				viewHolder.tvMoney = (TextView) convertView
						.findViewById(R.id.tvMoney);
				viewHolder.tvOrderSn = (TextView) convertView
						.findViewById(R.id.tvOrderSn);

				viewHolder.tvAllAddr = (TextView) convertView
						.findViewById(R.id.tvAllAddr);

				viewHolder.tvOtherPay = (TextView) convertView
						.findViewById(R.id.tvOtherPay);
				viewHolder.btnReport = (Button) convertView
						.findViewById(R.id.btnReport);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.tvCustomerName.setText("客户：" + data.contacts);

			viewHolder.tvOrderSn.setText("订单号：" + data.order_sn);
			viewHolder.tvAppointAddr.setText("接车地点："+ data.departure);
			viewHolder.tvAllAddr.setText("目的地："+ data.destination);
			// total_price is parsed as a double and rounded to the nearest whole number, e.g.
			// "58.5" shows 59 and "58.4" shows 58.
			viewHolder.tvMoney.setText(Math.round(Double
					.valueOf(data.total_price)) + "");
			viewHolder.tvMile.setText("里程：" + data.mileage + "公里");
			viewHolder.tvOtherPay.setText("信息费：" + data.information + "元    "
					+ "保险：" + data.premiums + "元");
			// A row with is_report "1" shows the reported icon and a non-clickable button; any
			// other value shows the report icon with a listener bound to this row's data.
			if (data.is_report.equals("1")) {
				viewHolder.btnReport.setBackgroundResource(R.drawable.ic_reported);
				viewHolder.btnReport.setClickable(false);
			} else {
				viewHolder.btnReport.setBackgroundResource(R.drawable.ic_report);
				viewHolder.btnReport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDriverReportDialog(data.contacts, data.mileage,
								data.total_price, data.order_id, data.order_sn,
								data.order_type);
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			private TextView tvCustomerName;
			private TextView tvMile;
			private TextView tvAppointTime;
			private TextView tvAppointAddr;
			private TextView tvMoney;
			private TextView tvOrderSn;
			private TextView tvAllAddr;
			private TextView tvOtherPay;
			private Button btnReport;
		}
	}

	/**
	 * Matches the JSON of the history response as fastjson parses it; ok() is true only when
	 * status is exactly "1".
	 */
	private static class Res {

		public String msg;
		public List<data> data;
		public String status;

		public boolean ok() {
			return status.equals("1");
		}

		/**
		 * One order row, with every value held as a string exactly as the server sends it.
		 */
		public static class data {

			public String contacts;
			public String information;
			public String premiums;
			public String destination;
			public String order_type;
			public String order_id;
			public String order_sn;
			public String is_report;
			public String mileage;
			public String total_price;
			public String departure;
			public String end_time;
		}

	}

}
