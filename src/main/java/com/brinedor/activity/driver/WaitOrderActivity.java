package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.leftmenu.MoreAboutActivity;
import com.brinedor.bean.WaitOrderBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 待接单的界面
 */
public class WaitOrderActivity extends Activity implements View.OnClickListener {
	/**
	 * Screen a driver sees while waiting for orders: driver stats, unread-count badges, GPS and
	 * network state, and a running online-time counter.
	 */
	private static final String TAG = "WaitOrderActivity";
	private LinearLayout llOrderRange,llAccount,llMyorder,llBuOrder,llAppointOrder,llMyHistoryOrder,llNotice;
	private TextView tvOrderNum,tvNoticeNum,tvHistoryNum,tvAppointOrderNum;
	private TextView tvDistance,tvArriveTime,tvWaitTime,tvGoodComment,tvUsername,tvGps,tvNetWork,driver_numbers,driver_integral,driver_rate;
	private TextView tvYesMoney,tvMonthMoney,tvTotalMoney,tvAppointOrder,tvOnline;
	/**
	 * Online time in seconds. It stays null until driver_center_order succeeds, and the tick is
	 * only started after that.
	 */
	private Long diff;
	private ProgressDialog pd;
	String path,updateContent;
	private String addr,dis;
	
	/**
	 * Both requests put their keys into this one object, so each post carries every key added so
	 * far.
	 */
	RequestParams params = new RequestParams();
	
	Handler handler = new Handler() {
    	private LocationManager alm;

		// Message 2 is a one-second tick. Each run adds one second, redraws the online time,
		// rechecks GPS and queues the next tick. The chain continues until onDestroy removes what
		// is queued.
		public void handleMessage(Message msg) {
            switch (msg.what) {  
                case 2:
                	diff=diff+1;
                	getTime();
                	// GPS has no broadcast here, so its state is polled on every tick.
                	alm=(LocationManager)WaitOrderActivity.this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);  //GPS获取
            		if(alm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            			tvGps.setText("GPS连接正常");
            			tvGps.setTextColor(Color.WHITE);
            		}else{
            			tvGps.setText("GPS连接异常");
            			tvGps.setTextColor(Color.RED);
            		}
            		
                	// Keeps the tick chain going. Without this, the counter stops after one
                	// second.
                	handler.sendMessageDelayed(handler.obtainMessage(2),1000);
                	 break;  
                default:
            	break;
            }  
       }  
    };
    
    public static synchronized WaitOrderActivity getInstance(){
        if(instance == null){
            instance = new WaitOrderActivity();
        }
        return instance;
    }
    private static WaitOrderActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_order);
		fillView();
		// Called after fillView so tvNetWork exists when the receiver updates it.
		registerReceiver();
		try {
			if(NetUtil.checkNet(this)){
				// The dialog is shown only when the network check passes. Both callbacks of
				// LoadData(id) dismiss it.
				if (pd == null) {
					pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.loading));
				}
				pd.show();
				LoadData(SharedPrefUtil.getLoginBean().user_id);

			}else{
				Toast.makeText(getApplicationContext(), R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((YueDriverApplication)getApplicationContext()).addActivity(this);
	}
	
	
    private void fillView() {
    	tvOnline = (TextView) findViewById(R.id.tvOnline);
		llNotice=(LinearLayout) findViewById(R.id.llNotice);
		llNotice.setOnClickListener(this);
		llAccount=(LinearLayout) findViewById(R.id.llAccount);
		llAccount.setOnClickListener(this);
		tvDistance=(TextView) findViewById(R.id.tvDistance);
		tvArriveTime=(TextView) findViewById(R.id.tvArriveTime);
		tvWaitTime=(TextView) findViewById(R.id.tvWaitTime);
		llOrderRange=(LinearLayout) findViewById(R.id.llOrderRange);
		llOrderRange.setOnClickListener(this);
		tvGoodComment=(TextView) findViewById(R.id.tvGoodComment);
		tvUsername=(TextView) findViewById(R.id.tvUsername);
		tvGps=(TextView)findViewById(R.id.tvGps);
		tvNetWork=(TextView) findViewById(R.id.tvNetWork);
		llMyorder=(LinearLayout) findViewById(R.id.llMyorder);
		llMyorder.setOnClickListener(this);
		llMyHistoryOrder=(LinearLayout) findViewById(R.id.llMyHistoryOrder);
		llMyHistoryOrder.setOnClickListener(this);
		llAppointOrder=(LinearLayout) findViewById(R.id.llAppointOrder);
		llAppointOrder.setOnClickListener(this);
		driver_numbers=(TextView) findViewById(R.id.driver_numbers);
		driver_integral=(TextView) findViewById(R.id.driver_integral);
		driver_rate=(TextView) findViewById(R.id.driver_rate);
		tvYesMoney=(TextView) findViewById(R.id.tvYesMoney);
		tvMonthMoney=(TextView) findViewById(R.id.tvMonthMoney);
		tvTotalMoney=(TextView) findViewById(R.id.tvTotalMoney);
		tvAppointOrder=(TextView) findViewById(R.id.tvAppointOrder);
		tvOrderNum=(TextView) findViewById(R.id.tvOrderNum);
		tvNoticeNum=(TextView) findViewById(R.id.tvNoticeNum);
		tvHistoryNum=(TextView) findViewById(R.id.tvHistoryNum);
		tvAppointOrderNum=(TextView) findViewById(R.id.tvAppointOrderNum);
		//补单
		llBuOrder = (LinearLayout) findViewById(R.id.llBuOrder);
		llBuOrder.setOnClickListener(this);
	}
    
    /**
     * Listens for connectivity changes to keep tvNetWork current while this screen is registered.
     */
    private void registerReceiver(){
    	IntentFilter mFilter = new IntentFilter();
    	mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	registerReceiver(mReceiver,mFilter);
    }
    
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
        private ConnectivityManager connectivityManager;
        private NetworkInfo info;
        
    	@Override
		public void onReceive(Context context,Intent intent){
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            	connectivityManager = (ConnectivityManager)WaitOrderActivity.this.getSystemService(
            			Context.CONNECTIVITY_SERVICE);            	
            	info = connectivityManager.getActiveNetworkInfo();
            	// A missing active network counts as lost, the same as an unavailable one.
            	if(info != null && info.isAvailable()){
					tvNetWork.setText("网络连接正常");
            		tvNetWork.setTextColor(Color.WHITE);
        		}else{
					tvNetWork.setText("网络连接异常");
            		tvNetWork.setTextColor(Color.RED);
        		}
			}
		}
    };
    
    /**请求未读消息*/
    private void LoadData() {
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("type", "1");
		YueDriverHelper.post("User/Api/remind", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String result) {
				  MoreAboutActivity.NumData bean = JSON.parseObject(result, MoreAboutActivity.NumData.class);
				  if(bean.ok()){
					  // A blank count hides its badge instead of showing an empty one.
					  if(!StringUtil.isBlank(bean.data.order)){
						  tvOrderNum.setText(bean.data.order);
						  tvOrderNum.setVisibility(View.VISIBLE);
					  }else{
						  tvOrderNum.setVisibility(View.GONE);
					  }
					  if(!StringUtil.isBlank(bean.data.notice)){
						  tvNoticeNum.setText(bean.data.notice);
						  tvNoticeNum.setVisibility(View.VISIBLE);
					  }else{
						  tvNoticeNum.setVisibility(View.GONE);
					  }
					  if(!StringUtil.isBlank(bean.data.history)){
						  tvHistoryNum.setText(bean.data.history);
						  tvHistoryNum.setVisibility(View.VISIBLE);
					  }else{
						  tvHistoryNum.setVisibility(View.GONE);
					  }
					  if(!StringUtil.isBlank(bean.data.appointment)){
						  tvAppointOrderNum.setText(bean.data.appointment);
						  tvAppointOrderNum.setVisibility(View.VISIBLE);
					  }else{
						  tvAppointOrderNum.setVisibility(View.GONE);
					  }
				  }
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable error, String errorMsg) {
			}
		});
	}

    
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();


		switch (v.getId()) {
		// With CLEAR_TOP, if the target is already in the task, the activities above it are closed
		// and it is brought forward. The notice entry does not set this flag.
		case R.id.llOrderRange:  //接单范围设置
			intent=new Intent(getApplicationContext(),OrderRangeSetActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("order_range_set_string", "0");
			startActivity(intent);
			break;
		case R.id.llAccount://账户
			intent=new Intent(getApplicationContext(),MyAccountDetailActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.llMyorder://我的订单
			intent=new Intent(getApplicationContext(),MyOrderListFragment.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.llBuOrder://补录订单
			intent=new Intent(getApplicationContext(),BuOrderActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.llAppointOrder://预约订单
			intent=new Intent(getApplicationContext(),AppointmentOrderListFragment.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.llMyHistoryOrder://我的历史订单
			intent=new Intent(getApplicationContext(),OrderHistoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.llNotice://通知
			intent=new Intent(getApplicationContext(),InformActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	//将时间展示
	private void getTime() {
		try {
			// 在线状态
			long days = diff / (24 * 60 * 60);
			long hours = (diff / (60 * 60) - days * 24);
			long mins = diff / (60) - days * 24 * 60 - hours * 60;
			long seconds = diff - days * 24 * 60 * 60 - hours * 60 * 60 - mins
					* 60;

			 tvOnline.setText(Html.fromHtml("累计在线时间   <font color=#499DDB>"+days+"</font> 天"+"<font color=#499DDB>"+hours+"</font>小时"+"<font color=#499DDB>"+mins+"</font>分钟"));  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将司机名字评价展示在界面上
	 */
	private void LoadData(String id){
			// registrationid sends this device's push ID with the driver request.
			params.put("driver_id", id);
			params.put("registrationid", JPushInterface.getRegistrationID(getApplicationContext()));
			YueDriverHelper.post("Driver/Api/driver_center_order", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String result) {
					Log.i(TAG, result);
					// Dismissed first so the dialog closes even when the result is blank or the
					// status is not "1".
					if(pd != null){
						pd.dismiss();
					}
					if(!StringUtil.isBlank(result)){
						WaitOrderBean waitOrderBean=JSON.parseObject(result, WaitOrderBean.class);
						String msg =waitOrderBean.getMsg();
						if(waitOrderBean.getStatus().equals("1")){
							if(pd != null){pd.dismiss();}
							String arriveTimes = waitOrderBean.data.average;
							String waitTimes = waitOrderBean.data.total_wait_time;
							String point_rank = waitOrderBean.data.praise ;
							String subscribe_order=waitOrderBean.data.subscribe_order;
							// Blank fields get defaults so the labels never show empty values.
							if (StringUtil.isBlank(waitOrderBean.data.score)) {
								waitOrderBean.data.score="0";
							}
							if (StringUtil.isBlank(waitOrderBean.data.scale)) {
								waitOrderBean.data.scale="0%";
							}
							// A blank online_time becomes "0" so that Long.parseLong below does
							// not fail on an empty string.
							if(StringUtil.isBlank(waitOrderBean.data.online_time)){
								waitOrderBean.data.online_time="0";
							}
							diff=Long.parseLong(waitOrderBean.data.online_time);
							tvArriveTime.setText(Html.fromHtml("您的平均到达时间为    <font color=#499DDB>"+arriveTimes+"</font> 分钟"));
							tvWaitTime.setText(Html.fromHtml("您的累计等待时间为    <font color=#499DDB>"+waitTimes+"</font> 分钟"));
							tvGoodComment.setText(Html.fromHtml("您的好评率为    <font color=#499DDB>"+point_rank+"</font> "));
							driver_numbers.setText(Html.fromHtml("代驾次数:  <font color=#499DDB>"+waitOrderBean.data.driver_count+"</font> 次"));
							driver_integral.setText(Html.fromHtml("积分:   <font color=#499DDB>"+waitOrderBean.data.score+"</font> 分"));
							driver_rate.setText(Html.fromHtml("分成比例:   <font color=#499DDB>"+waitOrderBean.data.scale+"</font>"));
							tvYesMoney.setText(Html.fromHtml("<font color=#499DDB>"+waitOrderBean.data.yesterday_money+"</font>元"));
							tvMonthMoney.setText(Html.fromHtml("<font color=#499DDB>"+waitOrderBean.data.month_money+"</font>元"));
							tvTotalMoney.setText(Html.fromHtml("<font color=#499DDB>"+waitOrderBean.data.total_money+"</font>元"));
							//开始累计在线计时
					    	Message message = handler.obtainMessage(2);
					    	if (!isDestroyed()) {
			  					handler.sendMessageDelayed(message, 1000);
					    	}
							
						}else{
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						}
						super.onSuccess(result);
					}
					
				}
				@Override
				public void onFailure(Throwable error, String content) {
					if(pd != null){pd.dismiss();}
					Log.d(TAG,"onFailure()"+content);
				}
			});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		addr = SharedPrefUtil.getAddr();
		dis = SharedPrefUtil.getDistance();
		SharedPrefUtil.setAddr(addr);
		// A blank range means none has been saved yet, so the driver is asked to set one.
		if(StringUtil.isBlank(dis)){
			Toast.makeText(getApplicationContext(), "请先去接单页面设置接单范围", Toast.LENGTH_LONG).show();
		}else{
			tvDistance.setText(Html.fromHtml("  <font color=#499DDB>  "+dis+"</font>  公里"));
		}
		tvUsername.setText(SharedPrefUtil.getLoginBean().user_name);
		LoadData();//请求未读消息数量
	}

	@Override
	protected void onDestroy() {
		try{
			Log.i("TAG","ondestory wait");
			// Removing message 2 ends the self-rescheduling tick. Otherwise the handler keeps
			// posting after the screen is gone.
			handler.removeMessages(1);
			handler.removeMessages(2);
			// Inside the try because unregisterReceiver throws if the receiver is not registered.
			unregisterReceiver(mReceiver);
		}catch (Exception e) {
			
		}
		super.onDestroy();
	}
	
}
