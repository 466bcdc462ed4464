/*
 * Shows a paged, pull-to-refresh list of notices fetched from a JSON endpoint, and opens a
 * notice's detail screen when a row is tapped. onCreate uses the intent's "type" to choose the
 * endpoint, builds the views and adapter, and then requests page 1. Pull-down and pull-up both
 * cancel any request in flight and call fetchData. fetchData shows the loading dialog through the
 * handler and posts the page request; its callback hides the dialog again and passes the parsed
 * rows to bindData. The request params, the PageRecorder and the adapter are shared fields that
 * each fetch reuses.
 */
package com.brinedor.activity.leftmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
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
import java.util.ArrayList;
import java.util.List;

public class CompanyNoticeActivity extends Activity implements View.OnClickListener{
	private Context context;	
	/**
	 * Tracks paging across fetches: onPullDown resets it, nextPage supplies the page to request,
	 * and bindData asks isFirstPage before advancing it by the number of rows received.
	 */
	PageRecorder mPageRecorder = new PageRecorder();
	AsyncHttpClient mClient = new AsyncHttpClient();
	/**
	 * One RequestParams instance serves every fetch; each call puts the same keys again, so the
	 * new values replace the previous ones.
	 */
	RequestParams params = new RequestParams();
	private PullToRefreshListView mPListView;
	private NoticeAdapter mAdapter;
	private ListView mListView;
	private Handler handler;
	private Dialog proDialog;
	private String type="";
	private String url="";
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_notice_list);
		context = getApplicationContext();
		type=this.getIntent().getStringExtra("type");
		proDialog = ProDialog.getLoadingDialog(this);
		// what 1 shows the loading dialog, what 2 dismisses it
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					try{
					proDialog.show();	
					}catch (Exception e) {
						
					}
				}
				else
					if(msg.what==2){
					   try{
					   proDialog.dismiss();	
					   }catch (Exception e) {
						  }
					}
			}
		};
		// Type "1" selects the my_message endpoint and "2" the notice_list endpoint; any other
		// value leaves url as the empty string.
		if(type.equals("1")){
			url="http://api.example/Api.php/User/Api/my_message";
		}
		else
			if(type.equals("2")){
				url="http://api.example/Api.php/User/Api/notice_list";
			}
		findView();
		
		// The first page loads only when a network is available; otherwise a failure toast is
		// shown and the list stays empty until the user pulls.
		if (NetUtil.checkNet(getApplicationContext())) {	
			fetchData(1);
		} else {
			Tools.toastFailure(getApplicationContext());
		}
	}
	public void onStart() {		
		super.onStart();		
	}
	private void findView() {
		Button btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("公司公告");
		mPListView = (PullToRefreshListView) findViewById(R.id.lvMapList);
		mListView = mPListView.getRefreshableView();
		ImageUtil.loadInitImage(getApplicationContext());
		initData();
		initListener();
	}
	private void initListener() {
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	CompanyNoticeActivity.this.onPullDown();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            	CompanyNoticeActivity.this.onPullUp();
            }
        }); 
		mPListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int postion, long arg3) {
				// The list position is lowered by one before indexing the adapter, so list
				// position 1 opens the first notice in the adapter.
				InformBean.Data d = (InformBean.Data) mAdapter.getItem(postion-1);
			    Intent intent = new Intent(getApplicationContext(), CompanyNoticeDetailActivity.class);
				// The detail screen receives the notice id together with this screen's type and a
				// fixed "way" of 0.
				intent.putExtra("news_id", d.news_id);
				intent.putExtra("type", type);
				intent.putExtra("way", 0);
				startActivity(intent);
			}	    		
    	});
	}
	
	
	private void cancelOldRequest() {
		// Cancels requests tied to the same context that fetchData posts with, so a stale page
		// cannot arrive after a newer one has been requested.
		mClient.cancelRequests(context, true);
	}
	private void dismissRefreshImg() {
		if(mPListView != null)
			mPListView.onRefreshComplete();
	}
	/**
	 * Resets the recorder before requesting, so the request starts from the first page and
	 * bindData clears the old rows.
	 */
	private void onPullDown() {
		cancelOldRequest();
		mPageRecorder.reset();
		fetchData(mPageRecorder.nextPage());
	}
	/**
	 * Does not reset the recorder, so the next page's rows are appended to those already shown.
	 */
	private void onPullUp() {
		cancelOldRequest();		
		fetchData(mPageRecorder.nextPage());
	}
	private void fetchData(int page) {
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		// The request always sends type "0", whatever type this screen was opened with.
		params.put("type", "0");
		params.put("page", String.valueOf(page));
		params.put("pagesize", "10");
		// Message 1 goes to the handler to show the dialog; both callbacks send message 2, so the
		// dialog is hidden on success and on failure alike.
		handler.sendMessage(handler.obtainMessage(1));
		mClient.post(context, url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String s) {
				handler.sendMessage(handler.obtainMessage(2));
				// Ends the pull-to-refresh animation in both callbacks, so the list does not stay
				// in its refreshing state.
				dismissRefreshImg();
				Log.d("TAG", StringUtil.unicodeToUtf8(s));
				InformBean r = JSON.parseObject(s, InformBean.class);
				// A status other than "1" leaves the list unchanged and shows the server's msg in
				// a toast instead.
				if(r.ok()){
					bindData(r.data);
				}
				else{
					Tools.toast(CompanyNoticeActivity.this, r.msg);
				}
			}

			public void onFailure(Throwable e, String s) {
				handler.sendMessage(handler.obtainMessage(2));
				dismissRefreshImg();
				Tools.toastFailure(context);
			}
		});
	}
	private void bindData(List<InformBean.Data> data){
		// Only a first-page result replaces the rows; later pages are appended, and the recorder
		// then advances by the count, for example 10 rows for a full page.
		if(mPageRecorder.isFirstPage()){
			mAdapter.clear();
		}
		mPageRecorder.inc(data.size());
		mAdapter.add(data);
		mAdapter.notifyDataSetChanged();
	}
	private void initData() {		
		mAdapter = new NoticeAdapter(context);
		mListView.setAdapter(mAdapter);
	}
	
    /**
     * Holds the notices in load order; clear and add change the list only, so callers must call
     * notifyDataSetChanged afterwards, as bindData does.
     */
    private class NoticeAdapter extends BaseAdapter {   	    	
        private Context mContext;
        private List<InformBean.Data> notices;

        public NoticeAdapter(Context mContext) {
            this.mContext = mContext;
            notices = new ArrayList<InformBean.Data>();
        }
        public void clear(){
        	notices.clear();
        }

        public void add(List<InformBean.Data> more){
        	notices.addAll(more);
        }
        
        @Override
        public int getCount() {
            return notices.size(); 
        }

        @Override
        public Object getItem(int position) {
            return notices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final InformBean.Data informBean = notices.get(position);
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.inform_item, null);
                viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                viewHolder.tvImportance= (TextView)convertView.findViewById(R.id.tvImportance);
                viewHolder.tvReleaseTime = (TextView)convertView.findViewById(R.id.tvReleaseTime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Both branches set a color because a recycled row keeps its previous color: read
			// notices ("1") are dark gray, all others black.
			if(informBean.is_read.equals("1")){
				viewHolder.tvTitle.setTextColor(Color.parseColor(getString(R.color.DarkGray)));
				viewHolder.tvReleaseTime.setTextColor(Color.parseColor(getString(R.color.DarkGray)));
			}
			else{
				viewHolder.tvTitle.setTextColor(Color.BLACK);
				viewHolder.tvReleaseTime.setTextColor(Color.BLACK);
			}
			viewHolder.tvTitle.setText(informBean.title);
			// Type "1" is labelled ordinary (普通), and every other value important (重要).
			if(informBean.type.equals("1")){
				viewHolder.tvImportance.setText("普通");
			}
			else{
				viewHolder.tvImportance.setText("重要");
			}
			viewHolder.tvReleaseTime.setText(informBean.create_time);
			return convertView;
		}
        class ViewHolder {
            private TextView tvTitle;
            private TextView tvImportance;
            private TextView tvReleaseTime;
		}
        
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnLeft:
				   finish();
				break;
		}
	}
	/**
	 * Maps the list response: status "1" means success, msg carries the server's message, and data
	 * holds the rows for one page.
	 */
	public static class InformBean {
		public String status;
		public String msg;
		public List<Data> data;
	    public static class Data implements Serializable{
			public String news_id;
			public String create_time;
			public String title;
			public String type;
			public String is_read;
		}
		public boolean ok(){
			return status.equals("1");
		}
	}
}
