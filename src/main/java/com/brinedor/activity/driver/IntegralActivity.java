/*
 * Shows the driver's current score, the revenue share that score earns, and a table of score
 * thresholds with their share. All of it comes from one POST to driver_score_scale with the
 * driver's id. fillDate starts that request from onCreate only when the network is up, and
 * loadData fills the header texts and installs a fresh adapter over the returned rows. The GPS
 * provider status is checked again on every resume. LoadIntegralTask is a separate paged loader
 * that builds up rows in informBeans and drives the footer's progress bar and message.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.IntegeralBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.MyListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONObject;

public class IntegralActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private MyListView lvIntegral;
	private InformAdapter informAdapter;
	/**
	 * isLoad is true while LoadIntegralTask runs, and fillDate starts nothing while it is set.
	 */
	boolean isLoad = false;
	/**
	 * Set once a page comes back short or empty, marking that no further page remains.
	 */
	boolean isLoadDone = false;
	private List<IntegeralBean> informBeans;
	private View progress;
	private Button btnLeft;
	private TextView tvTitle;
	private TextView tvLoadMsg;
	private View footerView;
	private ProgressBar progressBar;
	private TextView tvMore;
	/**
	 * Row offset for LoadIntegralTask: reset to 0 on refresh and raised by 10 after each non-empty
	 * page.
	 */
	private Integer first = 0;

	private String reflush = "-1";
	/**
	 * When this is true and first is 0, the next non-empty result replaces informBeans instead of
	 * being appended to it.
	 */
	private boolean isReflush;
	private TextView tvUsername;
	private TextView tvGps;
	private TextView tvScore;
	private TextView tvscale;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.integral);
		fillView();
		fillDate();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	private void fillView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("积分等级对应表");
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		lvIntegral = (MyListView) findViewById(R.id.lvIntegral);
		lvIntegral.setVisibility(View.VISIBLE);
		progress = findViewById(R.id.progress);
		// The load message sits inside the progress view, so fillDate can show offline text there
		// without touching the list.
		tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
		// The footer views are inflated here so that LoadIntegralTask can update its progress bar
		// and text.
		footerView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		progressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		lvIntegral.setOnItemClickListener(this);
		tvUsername = (TextView) findViewById(R.id.tvUsername);
		tvUsername.setText(SharedPrefUtil.getLoginBean().user_name);
		tvGps = (TextView) findViewById(R.id.tvGps);
		tvScore = (TextView) findViewById(R.id.tvScore);
		tvscale = (TextView) findViewById(R.id.tvscale);
	}

	private void fillDate() {
		// Progress is shown before the checks; when offline it stays visible with the no-signal
		// message while the list is hidden.
		progress.setVisibility(View.VISIBLE);
		if (!isLoad) {
			if (NetUtil.checkNet(this)) {
				isReflush = true;
				first = 0;
				loadData();
			} else {
				tvLoadMsg.setText(R.string.NoSignalException);
				tvMore.setText("");
				lvIntegral.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			this.finish();
			break;
		default:
			break;
		}
	}

	protected void loadData() {

		// A new client is made for each call, so nothing cancels an earlier request when this runs
		// again.
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "http://www.api-host.example/Api.php/Driver/Api/driver_score_scale";
		RequestParams params = new RequestParams();
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				Log.i("历史订单", "司机历史订单：" + response);
				progress.setVisibility(View.GONE);
				IntegeralBean r = JSON
						.parseObject(response, IntegeralBean.class);
				// The score is shown only for status "1"; the scale and the table are still filled
				// whenever data is present, whatever the status.
				if (r.status.equals("1")) {
					tvScore.setText("目前积分：" + r.data.score + "分");
				}
				if (r.data == null)
					return;
				tvscale.setText("您的对应收益分成比例为每单总价的" + r.data.scale);
				// Each reply installs a new adapter over r.data.list, replacing the previous rows
				// rather than adding to them.
				lvIntegral.setAdapter(new InformAdapter(IntegralActivity.this,
						r.data.list));
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On failure only the progress view is hidden; the header texts keep their layout
				// values.
				progress.setVisibility(View.GONE);
			}

		});
	}

	class LoadIntegralTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			isLoad = true;
			progressBar.setVisibility(View.VISIBLE);
			tvMore.setText(R.string.loading);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				// Any exception is swallowed and null is returned, which onPostExecute reports
				// with a 数据加载失败 toast.
				object = new YueDriverHelper().getIntegral(SharedPrefUtil
						.getLoginBean().user_id);
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			Log.i("Integral", "积分：" + result);
			progress.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			// The progress views and the list's refresh state are cleared before the status is
			// read, so they end on every outcome.
			lvIntegral.onRefreshComplete();
			if (result != null) {
				try {
					String result_code = result.getString("status");
					String msg = result.getString("msg");
					// Status "2" hides the footer text, "1" carries rows, and "0" shows the
					// server's msg.
					if (result_code.equals("2")) {
						tvMore.setVisibility(View.INVISIBLE);
					}
					if (result_code.equals("1")) {
						List<IntegeralBean> mbList = IntegeralBean
								.constractList(result.getJSONArray("data"));
						boolean isLastPage = false;
						// An empty or missing array means the previous page was the last one.
						if (mbList != null && mbList.size() > 0) {
							int size = mbList.size();
							if (size < 0) {
								tvMore.setText("亲，没有数据哦！");
							}
							if (isReflush && first == 0) {
								informBeans.clear();
								isReflush = false;
							}
							informBeans.addAll(mbList);
							informAdapter.notifyDataSetChanged();
							// Example: a first page of 10 rows leaves first at 10 and, since 10 is
							// not below 10, a blank footer ready for more. A following page of 0
							// rows then marks the load as done.
							first += 10;
						} else {
							isLastPage = true;
						}
						if (isLastPage) {
							progressBar.setVisibility(View.GONE);
							tvMore.setText(R.string.load_done);
							isLoadDone = true;
							tvMore.setVisibility(View.GONE);
						} else {
							// The size test counts all rows gathered so far, so fewer than 10
							// after this page means the data ended within the first page.
							if (informBeans.size() <= 0) {
								tvMore.setText("亲，没有数据哦！");
							} else if (informBeans.size() < 10) {
								progressBar.setVisibility(View.GONE);
								tvMore.setText(R.string.load_done);
								isLoadDone = true;
								tvMore.setVisibility(View.GONE);
							} else {
								progressBar.setVisibility(View.GONE);
								tvMore.setText("");
							}
						}

					} else if (result_code.equals("0")) {
						Toast.makeText(IntegralActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {

				}
			} else
				Toast.makeText(IntegralActivity.this, "数据加载失败",
						Toast.LENGTH_LONG).show();
			// Cleared on every outcome, including swallowed parse errors, so a later fillDate can
			// load again.
			isLoad = false;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManager status = (LocationManager) (this
				.getSystemService(Context.LOCATION_SERVICE));
		// Only whether the GPS provider is enabled is checked, not whether a fix exists. It is
		// checked again on each resume, so switching GPS elsewhere shows when the user returns.
		if (status.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			tvGps.setText("GPS连接正常");
		} else {
			tvGps.setText("GPS连接异常");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Shows the list it is given by reference; loadData replaces the whole adapter rather than
	 * changing this list.
	 */
	private class InformAdapter extends BaseAdapter {

		private Context mContext;
		private List<IntegeralBean.data.list> informBeans;

		public InformAdapter(Context context,
				List<IntegeralBean.data.list> list) {
			this.mContext = context;
			this.informBeans = list;
		}

		@Override
		public int getCount() {
			return informBeans.size();
		}

		class ViewHolder {
			private TextView tvNeedIntegral;
			private TextView tvTicheng;
			private LinearLayout llItem;

		}

		@Override
		public Object getItem(int position) {
			return informBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IntegeralBean.data.list informBean = informBeans.get(position);
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.integral_item, null);
				viewHolder.tvNeedIntegral = (TextView) convertView
						.findViewById(R.id.tvNeedIntegral);
				viewHolder.tvTicheng = (TextView) convertView
						.findViewById(R.id.tvTicheng);
				viewHolder.llItem = (LinearLayout) convertView
						.findViewById(R.id.llItem);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// score is passed as it is; scale + "" makes the argument a String whatever its type,
			// so setText treats it as text.
			viewHolder.tvNeedIntegral.setText(informBean.score);
			viewHolder.tvTicheng.setText(informBean.scale + "");
			// alternate row backgrounds
			if (position % 2 == 0) {
				// Even positions (0, 2, 4…) get integral_color_item and odd ones get
				// integral_nocolor_item. Both branches set a background because a recycled row
				// keeps its old one.
				viewHolder.llItem.setBackgroundResource(R.drawable.integral_color_item);
			} else {
				viewHolder.llItem.setBackgroundResource(R.drawable.integral_nocolor_item);
			}
			return convertView;
		}

	}
}
