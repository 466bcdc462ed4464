/*
 * Shows a driver's account screen: the balance, rebate and fund totals, and a paged list of
 * account entries that can be refreshed by pulling down and extended by pulling up. Every load
 * goes through LoadData, which posts the page number and the logged-in driver's id to the account
 * endpoint. On success the totals are written into the header views and the entries go to
 * bindData, which resets or extends the adapter based on mPageRecorder. The pull handlers and
 * onResume cancel any request still running before starting a new one, so an older response never
 * lands after a newer one.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.ChargeMoneyActivity;
import com.brinedor.bean.AccountBean;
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

public class MyAccountDetailActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = "MyAccountDetailActivity";
	
	private TextView tvTitle, tvMyMoney, tvMoney, tvFanli, tvRecharge, tvBackMoney, tvFund;
	private ListView mListView;
	private View progress;
	private Button btnLeft;
	private PullToRefreshListView lvMyAccount;
	private MyAccountAdapter myAccountAdapter;
	/**
	 * Never read or written by the code in this class.
	 */
	boolean isLoad = false;
	private TextView tvLoadMsg;
	private LinearLayout llFund;
	
	AsyncHttpClient mClient = new AsyncHttpClient();
	
	PageRecorder mPageRecorder = new PageRecorder();
	
	/**
	 * Shared by every LoadData call; put overwrites the same three keys each time rather than
	 * building fresh parameters.
	 */
	RequestParams params = new RequestParams();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		fillView();
		// Starts page 1 before the adapter exists; responses arrive later on the main thread,
		// after initData has attached the adapter.
		fillDate();
		initData();
		initListener();
		
		((YueDriverApplication) getApplicationContext()).addActivity(MyAccountDetailActivity.this);
	}
	
	
	private void fillView(){
		progress = findViewById(R.id.progress);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("我的账户");
		lvMyAccount = (PullToRefreshListView) findViewById(R.id.lvMyAccount);
		mListView = lvMyAccount.getRefreshableView();
		
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft .setOnClickListener(this);
		tvMyMoney = (TextView) findViewById(R.id.tvMyMoney);
		tvMoney = (TextView) findViewById(R.id.tvMoney);
		tvRecharge = (TextView) findViewById(R.id.tvRecharge);
		tvBackMoney = (TextView) findViewById(R.id.tvBackMoney);
		llFund = (LinearLayout) findViewById(R.id.llFund);		
		llFund.setOnClickListener(this);
		tvRecharge .setOnClickListener(this);
		tvBackMoney.setOnClickListener(this);
		tvFanli = (TextView) findViewById(R.id.tvFanli);
		tvFund = (TextView) findViewById(R.id.tvFund);
	}
	
	
	private void fillDate(){
		LoadData(1);
	}
	
	
	private void initData() {
		myAccountAdapter = new MyAccountAdapter(getApplicationContext());
		mListView.setAdapter(myAccountAdapter);
	}
	
	private void initListener() {
		lvMyAccount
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
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			finish();
			break;
			
		case R.id.tvRecharge:
			Intent intent = new Intent(getApplicationContext(),ChargeMoneyActivity.class);
			startActivity(intent);
			break;
			
		case R.id.llFund:
			Intent intent1 = new Intent(getApplicationContext(),YueFundActivity.class);
			startActivity(intent1);
			break;
			
		default:
			break;
		}
		
	}
	
	
	private void cancelOldRequest() {
		mClient.cancelRequests(getApplicationContext(), true);
	}

	private void dismissRefreshImg() {
		if (lvMyAccount != null) {
			lvMyAccount.onRefreshComplete();
		}
	}
	
	/**
	 * Clears the page count first so that nextPage starts again from the beginning and bindData
	 * sees the first page and empties the list.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		LoadData(mPageRecorder.nextPage());
	}

	/**
	 * Keeps the current page count, so the next page is appended below the entries already shown.
	 */
	private void onPullUp() {
		cancelOldRequest();
		LoadData(mPageRecorder.nextPage());
	}
	
	/**
	 * page and pagesize are sent as strings, and the driver id comes from the stored login bean.
	 */
	private void LoadData(int page) {

		params.put("page", String.valueOf(page));
		params.put("pagesize", "10");
		
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		
		mClient.post(getApplicationContext(), "http://www.example-host.example/Api.php/Driver/Api/driver_account",
				params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String result) {
						// Stops the pull indicator before parsing, so it also stops when the body
						// cannot be parsed.
						dismissRefreshImg();
						AccountBean accountBean = null;
						// Any parse exception is swallowed and leaves accountBean null, so the
						// next check returns without touching the views.
						try {
							accountBean = JSON.parseObject(result, AccountBean.class);
						}catch (Exception e) {

						}
						if (null == accountBean || accountBean.data == null) {
							return;
						}
						if (accountBean.ok()) {
							// money and rebates arrive as strings and are added as doubles; for
							// example "12.5" and "3" give 15.5, shown as "15.5" in tvMyMoney.
							Double totalmoney = Double.parseDouble(accountBean.data.money)+Double.parseDouble(accountBean.data.rebates);
							progress.setVisibility(View.GONE);
							tvMoney.setText("￥"+accountBean.data.money+"悦点");
							// Stores the money string from the response through SharedPrefUtil.
							SharedPrefUtil.setDriverAccount(accountBean.data.money);
							tvMyMoney.setText("￥"+totalmoney +"悦点");
							tvFanli.setText("￥"+accountBean.data.rebates+"悦点");
							tvFund.setText("￥"+accountBean.data.fund+"悦点");
							// Only a response that is both ok() and has non-null data reaches the
							// list; otherwise its msg is shown as a toast.
							bindData(accountBean.data.list);
						} else {
							progress.setVisibility(View.GONE);
							Tools.toast(getApplicationContext(), accountBean.msg);
						}
						super.onSuccess(result);
					}
					@Override
					public void onFailure(Throwable error,
							String content) {
						// A failed or cancelled request still hides the progress view and the pull
						// indicator before the failure toast.
						Log.d(TAG, "onFailure()" + content);
						progress.setVisibility(View.GONE);
						dismissRefreshImg();
						Tools.toastFailure(getApplicationContext());
					}
				});
	}
	
	private void bindData(List<AccountBean.data.list> data) {
		// Checked before inc, so on the first page of a refresh the old rows are dropped before
		// the new ones are counted and added.
		if (mPageRecorder.isFirstPage()) {
			myAccountAdapter.clear();
		}
		// Advances the recorder by the number of rows received, which drives the page that the
		// next pull-up asks for.
		mPageRecorder.inc(data.size());
		myAccountAdapter.add(data);
		myAccountAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the screen; this runs right after onCreate too, cancelling
		// the page 1 request started there.
		onPullDown();
	}

	
	/**
	 * Holds the loaded entries in one growing list; clear and add change only the data, and
	 * bindData must call notifyDataSetChanged to redraw.
	 */
	private class MyAccountAdapter extends BaseAdapter{
		private Context mContext;
		private List<AccountBean.data.list> accountBeans;

		public MyAccountAdapter(Context mContext) {
			this.mContext = mContext;
			accountBeans = new ArrayList<AccountBean.data.list>();
		}

		public void clear() {
			accountBeans.clear();
		}

		public void add(List<AccountBean.data.list> more) {
			accountBeans.addAll(more);
		}

		@Override
		public int getCount() {
			return accountBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return accountBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable across a refresh.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			AccountBean.data.list accountBean = accountBeans.get(position);
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is given; a recycled row reuses the
			// ViewHolder kept in its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.my_account_item,null);
				viewHolder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				viewHolder.tvReson = (TextView)convertView.findViewById(R.id.tvReson);
				viewHolder.tvRemain = (TextView)convertView.findViewById(R.id.tvRemain);
				viewHolder.tvMoney = (TextView)convertView.findViewById(R.id.tvMoney);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvTime.setText(accountBean.create_time);
			viewHolder.tvMoney.setText(accountBean.money);
			// Type "1" shows the amount with a plus sign and any other type with a minus sign; for
			// example type "1" with account_price "20" shows "+20".
			if(accountBean.type.equals("1")){
				viewHolder.tvRemain.setText("+"+accountBean.account_price);
			}else{
				viewHolder.tvRemain.setText("-"+accountBean.account_price);
			}
			viewHolder.tvReson.setText(accountBean.remark);
			return convertView;
		}
		
		class ViewHolder {
			private TextView tvTime;
			private TextView tvReson;
			private TextView tvRemain;
			private TextView tvMoney;
		}
	}
}
