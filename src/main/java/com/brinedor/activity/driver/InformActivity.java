/*
 * Shows a paged list of company notices for the logged-in user, fetched by POST from notice_list
 * ten rows at a time. A pull-down resets mPageRecorder and reloads from the first page, and a
 * pull-up asks for the next page. Both go through fetchData, which first cancels any request still
 * pending on the shared client. Replies are parsed into CompanyNoticeActivity.InformBean and
 * handed to bindData, which replaces or extends the adapter's rows. Tapping a row opens
 * InformDetailActivity with that row's news_id.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.CompanyNoticeActivity;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class InformActivity extends Activity implements View.OnClickListener {

	private PullToRefreshListView mPListView;
	private ListView mListView;
	private InformAdapter mAdapter;
	/**
	 * One client serves all list requests, so cancelOldRequest can drop whatever page request is
	 * still pending before a new one starts.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	PageRecorder mPageRecorder = new PageRecorder();
	/**
	 * Reused by every fetchData call; each call overwrites the same four keys, so no value from an
	 * earlier page is left behind.
	 */
	RequestParams params = new RequestParams();
	private View progress;
	
	private CompanyNoticeActivity.InformBean r;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inform);
		fillView();
		// Offline, no request starts here, but onResume runs right after onCreate and calls
		// onPullDown without this check. When online, that later call cancels the one made here
		// and starts the first page again.
		if(NetUtil.checkNet(getApplicationContext())){
			onPullDown();
		}
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}
	
	private void fillView() {
		progress = findViewById(R.id.progress);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("公司公告");
		mPListView = (PullToRefreshListView) findViewById(R.id.lvInform);
		// The adapter and the row clicks are wired only after mListView is taken from the wrapper,
		// because initData sets the adapter on that inner list.
		mListView = mPListView.getRefreshableView();
		initData();
		initListener();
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
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// position counts the pull-to-refresh header row
				CompanyNoticeActivity.InformBean.Data notice = (CompanyNoticeActivity.InformBean.Data) mAdapter.getItem(position - 1);
				Intent intent = new Intent(getApplicationContext(), InformDetailActivity.class);
				intent.putExtra("news_id", notice.news_id);
				startActivity(intent);
			}
		});
	}

	private void cancelOldRequest() {
		// Requests are posted with the application context, so cancelling by that same context
		// reaches them; true lets a running request be interrupted. This keeps a late reply for an
		// old page from landing after a reset.
		mClient.cancelRequests(getApplicationContext(), true);
	}

	private void dismissRefreshImg() {
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}

	private void onPullDown() {
		cancelOldRequest();
		// The reset comes before nextPage so the page counter starts over; bindData checks the
		// same recorder to decide whether to clear the old rows.
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}

	private void onPullUp() {
		cancelOldRequest();
		// There is no reset here, so the count built up by earlier bindData calls decides which
		// page comes next, and the new rows are appended.
		fetchData(mPageRecorder.nextPage());
	}

	private void fetchData(final int start) {
		final String url = "http://www.api-host.example/Api.php/User/Api/notice_list";
		// Page size is fixed at 10 and type at 1; user_id comes from the stored login.
		params.put("page", String.valueOf(start));
		params.put("pagesize", "10");
		params.put("type", "1");
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		mClient.post(getApplicationContext(), url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Progress and the refresh header are cleared before parsing, so they end even
				// when the server reports an error.
				progress.setVisibility(View.GONE);
				dismissRefreshImg();
				r = JSON.parseObject(response,
						CompanyNoticeActivity.InformBean.class);
				// When ok() is false, only msg is shown and the rows already on screen stay as
				// they are.
				if (r.ok()) {
					bindData(r.data);
				} else {
					Tools.toast(InformActivity.this, r.msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				dismissRefreshImg();
				progress.setVisibility(View.GONE);
				Tools.toastFailure(getApplicationContext());
			}
		});
	}

	private void bindData(List<CompanyNoticeActivity.InformBean.Data> data) {
		// The first page replaces the list; later pages are added after the rows already shown.
		if (mPageRecorder.isFirstPage()) {
			mAdapter.clear();
		}
		// Counts the rows received so the recorder can work out the next page for a pull-up.
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}

	private void initData() {
		mAdapter = new InformAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Keeps notice rows in its own list. clear and add change only that list, so callers must call
	 * notifyDataSetChanged afterwards, as bindData does.
	 */
	public class InformAdapter extends BaseAdapter {
		private Context mContext;
		private List<CompanyNoticeActivity.InformBean.Data> informBeans;

		public InformAdapter(Context context) {
			this.mContext = context;
			informBeans = new ArrayList<CompanyNoticeActivity.InformBean.Data>();
		}

		public void clear() {
			informBeans.clear();
		}

		public void add(List<CompanyNoticeActivity.InformBean.Data> data) {
			informBeans.addAll(data);
		}

		@Override
		public int getCount() {
			return informBeans.size();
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
			CompanyNoticeActivity.InformBean.Data informBean = informBeans.get(position);
			ViewHolder viewHolder;
			// Rows are recycled: a view is inflated and its TextViews cached in a ViewHolder tag
			// only the first time, and later calls reuse the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.inform_item, null);
				viewHolder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				viewHolder.tvImportance = (TextView) convertView
						.findViewById(R.id.tvImportance);
				viewHolder.tvReleaseTime = (TextView) convertView
						.findViewById(R.id.tvReleaseTime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Both branches set the colour because a recycled row may still carry the previous
			// notice's colour. Example: is_read "1" gives a DarkGray title and time, and any other
			// value gives black.
			if (informBean.is_read.equals("1")) {
				viewHolder.tvTitle.setTextColor(Color
						.parseColor(getString(R.color.DarkGray)));
				viewHolder.tvReleaseTime.setTextColor(Color
						.parseColor(getString(R.color.DarkGray)));
			} else {
				viewHolder.tvTitle.setTextColor(Color.BLACK);
				viewHolder.tvReleaseTime.setTextColor(Color.BLACK);
			}
			viewHolder.tvTitle.setText(informBean.title);
			viewHolder.tvImportance.setTextColor(Color
					.parseColor(getString(R.color.dialog_tiltle_blue)));
			// type "1" shows 普通; every other value, including unexpected ones, shows 重要.
			if (informBean.type.equals("1")) {
				viewHolder.tvImportance.setText("普通");
			} else {
				viewHolder.tvImportance.setText("重要");
			}
			viewHolder.tvReleaseTime.setText(informBean.create_time);
			return convertView;
		}

		class ViewHolder {
			private TextView tvTitle;
			private TextView tvImportance;
			private TextView tvReleaseTime;
			private Button bt;
			private EditText et;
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

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the first page every time the screen comes back, for example after leaving
		// InformDetailActivity, so the is_read state is fetched again from the server.
		onPullDown();
	}
}
