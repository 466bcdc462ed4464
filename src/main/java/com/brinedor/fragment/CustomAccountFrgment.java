/*
 * Shows the logged-in user's balance, their rebates and the sum of the two, with a paged list of
 * account records below, all loaded from the user_account endpoint. Opening the screen, resuming
 * it and pulling down all go through onPullDown, which cancels pending requests, resets
 * mPageRecorder and fetches a page. Pulling up fetches the next page without a reset.
 * getUserAccount parses each response into UserAccount, fills the header TextViews and passes the
 * rows to bindData, which replaces or extends what MyAccountAdapter holds. The shared params
 * object and mPageRecorder are the state that every request reads.
 */
package com.brinedor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.ChargeMoneyActivity;
import com.brinedor.activity.leftmenu.ExchangeActivity;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.brinedor.view.plistview.PullToRefreshBase;
import com.brinedor.view.plistview.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class CustomAccountFrgment extends Activity implements View.OnClickListener{
	
	/**我的余额控件*/
	private TextView tvCharge, tvMyMoney;
	/**兑换优惠金额*/
	private TextView tvExchange, tvBackMoney;
	/**总金额*/
	private TextView tvTotalMoney;
	
	/**
	 * Requests are posted with mContext, so cancelRequests with the same context in
	 * cancelOldRequest can find and stop them.
	 */
	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * One RequestParams serves every request; each call overwrites user_id, page and pagesize in
	 * it instead of building a new set.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Decides which page to ask for; onPullDown resets it, getUserAccount reads nextPage from it,
	 * and bindData checks isFirstPage and calls inc on it.
	 */
	PageRecorder mPageRecorder = new PageRecorder();
	
	private ListView mListView;
	
	private PullToRefreshListView mPListView;
	
	private MyAccountAdapter mAdapter;
	/**进度条*/
	private View progress;
	
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_myaccount);		
		mContext = getApplicationContext();
	    fillView();
	}
	
	private void fillView() {
		
		progress = findViewById(R.id.progress);
		tvCharge = (TextView) findViewById(R.id.tvCharge);
		tvTotalMoney = (TextView) findViewById(R.id.tvTotalMoney);
		tvMyMoney = (TextView) findViewById(R.id.tvMyMoney);
		tvCharge.setOnClickListener(this);
		tvExchange = (TextView) findViewById(R.id.tvExchange);
		tvBackMoney = (TextView) findViewById(R.id.tvBackMoney);
		tvExchange.setOnClickListener(this);
		
		mPListView = (PullToRefreshListView) findViewById(R.id.lvMapList);
		// The adapter goes on the inner ListView; the pull wrapper only supplies the refresh
		// gestures and the refresh indicator.
		mListView = mPListView.getRefreshableView();
		// The first load starts before initData builds the adapter; this order works because the
		// response is handled asynchronously, after fillView has returned.
		onPullDown();
		initData();
		initListener();
	}

	private void initData() {
		mAdapter = new MyAccountAdapter(mContext);
		mListView.setAdapter(mAdapter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// This also runs right after onCreate, so opening the screen starts a second onPullDown
		// that cancels the one started in fillView; coming back from the charge or exchange screen
		// reloads the balance the same way.
		onPullDown();
	}

	private void initListener() {
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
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
	 * 清除所有请求
	 */
	private void cancelOldRequest() {
		// The true flag lets running requests be interrupted, so a slow response for an older page
		// is not bound after a reset.
		mClient.cancelRequests(mContext, true);
	}
	
	private void dismissRefreshImg() {
		if (mPListView != null) {
			mPListView.onRefreshComplete();
		}
	}
	
	/**下拉刷新数据*/
	private void onPullDown() {
		cancelOldRequest();
		// The reset comes first so the page requested is the first one again, and bindData will
		// clear the old rows.
		mPageRecorder.reset();
		getUserAccount(mPageRecorder.nextPage());
	}
	/**翻页加载数据*/
	private void onPullUp() {
		cancelOldRequest();
		getUserAccount(mPageRecorder.nextPage());
	}
	
	/**
	 * Asks for the given page; pagesize is fixed at 20.
	 */
	private void getUserAccount(final int page) {
		String url = "https://www.service.example/Api.php/User/Api/user_account";
		
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("page", String.valueOf(page));
		params.put("pagesize", "20");
		mClient.post(mContext, url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					dismissRefreshImg();
					UserAccount r = null;
					try {
						// parseObject assigns r before the log line runs, so if logging throws
						// because data or list is null, r keeps the parsed value and the checks
						// below decide what happens.
						r = JSON.parseObject(response, UserAccount.class);
						Log.i("TAG", page + "页" + r.data.list.length);
					} catch (Exception e) {
						
					}
					if (r == null || r.data == null) return;
					if (r.ok()) {
						progress.setVisibility(View.GONE);
						// Both strings must parse as numbers; for example, money "10.5" and
						// rebates "2" give 12.5, shown as ￥12.5悦点.
						Double totalmoney = Double.parseDouble(r.data.money) + Double.parseDouble(r.data.rebates);
						tvTotalMoney.setText("￥" + totalmoney + "悦点");
						tvMyMoney.setText("￥" + r.data.money + "悦点");
						// Stores the raw balance string through SharedPrefUtil on every successful
						// load.
						SharedPrefUtil.setDriverAccount(r.data.money);
						tvBackMoney.setText("￥" + r.data.rebates + "悦点");
						// A user without records may get no list; that is an empty page.
						bindData(r.data.list == null ? new UserAccount.Data.list[0] : r.data.list);
					} else {
						// A status other than "1" shows the server's own msg, and the list is left
						// unchanged.
						Tools.toast(mContext, r.msg);
					}
				}
				
				@Override
				public void onFailure(Throwable e, String response) {
					dismissRefreshImg();
					Tools.toastFailure(mContext);
				}
			});
	}
	
	/**
	 * The list is cleared only for the first page. add appends the page just received. inc
	 * advances the recorder by the number of rows that came back.
	 */
	private void bindData(UserAccount.Data.list[] list) {
		if (mPageRecorder.isFirstPage()) {
			// This must run before add so that a first page replaces the rows on screen instead of
			// being appended to them.
			mAdapter.clear();
		}
		mPageRecorder.inc(list.length);
		mAdapter.add(list);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// This intent is only a placeholder; each handled case replaces it, and any other id
		// starts nothing.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tvCharge: //充值
			intent = new Intent(mContext, ChargeMoneyActivity.class);
			startActivity(intent);
			break;
		case R.id.tvExchange:
			intent = new Intent(mContext, ExchangeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		
		
	}
	
	/**----------------------------------------Adapter-------------------------------------------*/
	private class MyAccountAdapter extends BaseAdapter {
		private Context mContext;
		private UserAccount.Data.list[] accounts;

		public MyAccountAdapter(Context mContext) {			
			this.mContext = mContext;
			// It starts as an empty array so getCount returns 0 and the list can draw before the
			// first response arrives.
			accounts = new UserAccount.Data.list[0];
		}
		
		public void clear() {
			// Null marks the array as empty; in bindData, add follows straight away, before the
			// list redraws.
			accounts = null;
		}
		
		public void add(UserAccount.Data.list[] list) {
			int n = accounts == null ? 0 : accounts.length;
			// After clear, the incoming array is used as it is; otherwise the old array is grown.
			// For example, with 20 rows held and 5 received, copyOf gives length 25 and arraycopy
			// puts the new rows at indexes 20 to 24. When accounts was null, the copy writes list
			// onto itself and changes nothing.
			accounts = accounts == null ? list : java.util.Arrays.copyOf(accounts, n + list.length);
			System.arraycopy(list, 0, accounts, n, list.length);
		}
		

		@Override
		public int getCount() {
			return accounts.length;
		}

		@Override
		public Object getItem(int position) {
			return accounts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserAccount.Data.list account = accounts[position];
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.account_item, null);				
				viewHolder.accountTime = (TextView) convertView.findViewById(R.id.accountTime);
				viewHolder.changeReason = (TextView) convertView.findViewById(R.id.changeReason);			
				viewHolder.tvChanges = (TextView) convertView.findViewById(R.id.tvChanges);
				viewHolder.accountBalance = (TextView) convertView.findViewById(R.id.accountBalance);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A blank time is shown as empty text.
			viewHolder.accountTime.setText(StringUtil.isBlank(account.create_time) ? "": account.create_time);
			viewHolder.changeReason.setText(account.remark);
			// Type "1" counts as income and gets a plus sign; every other type is shown as a
			// deduction, so type "2" with price "30" shows -30.
			if (account.type.equals("1")) {
				viewHolder.tvChanges.setText("+" + account.account_price);
			} else {
				viewHolder.tvChanges.setText("-" + account.account_price);
			}
			viewHolder.accountBalance.setText(account.money);
			return convertView;
		}
		
		class ViewHolder {
			private TextView accountTime;
			private TextView changeReason;	
			private TextView tvChanges;
			private TextView accountBalance;
		}
		
	}
	/**---------------------------------------model----------------------------------------------*/
	public static class UserAccount {
		public String msg, status;
		
		public Data data;
		public boolean ok() {
			// status is compared as a string, so success means exactly "1".
			return status.equals("1");
		}
		public static class Data implements Serializable {

			public String money;
			public String rebates;
			public String user_id;
			
			public list[] list;
			
			/**
			 * One account record; all fields stay strings, and the adapter puts account_price and
			 * money on screen as they arrive.
			 */
			public static class list implements Serializable {
				public String account_price;
				public String money;
				public String remark;
				public String type;
				public String create_time;
			}
		}
	}
}
