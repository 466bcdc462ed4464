/*
 * Runs the screen where a driver finishes an order. It reads the order details from the launching
 * intent and fills the labels. On submit it adds the purchase, service and other fees and posts
 * them to the order-check endpoint; on success it shows a completion dialog whose buttons call
 * startPage. Alongside this it fetches an ad list, and the result reaches the main thread through
 * adHandler, which builds the ViewPager pages and, for more than one ad, a Timer that posts an
 * advance message every four seconds. The location service is stopped in onCreate and restarted by
 * startPage or onDestroy.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.adapter.RotationAdapter;
import com.brinedor.activity.custom.OneKeyOrderActivity;
import com.brinedor.activity.leftmenu.ServiceAgreementActivity;
import com.brinedor.bean.ChargeBean3;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.service.LocationService;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.ImageUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChargeActivity3 extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	public String	TAG	= "ChargeActivity3";
	private String order_id,order_type,contacts,departure,destination,user_type,money,coupon_price,emileage,tip;
	private Button btnSubmit;
	private CheckBox checkBox;
	/**
	 * Mirrors the checkbox through onCheckedChanged; the submit branch of onClick sends the
	 * request only while this is false.
	 */
	private boolean is_check = false;
	private TextView tvMemberType,tvMemberMoney;
	private EditText etMemo,etServiceFee,etPurchase,etServiceTime,etOtherFee,etDistance,etTotal,etRemark;
	private TextView tvShopMoney;
	private TextView tvorder_type;
	/**
	 * Stays empty for the submit button, so that path sends an empty coupon_sn; payByVipCard
	 * replaces it with the typed card number.
	 */
	private String coupon_sn = "";
	private String etotal_price;
	/**
	 * Created on the first submit and reused afterwards; both HTTP callbacks in submit dismiss it.
	 */
	private ProgressDialog pd;
	//轮询
    private ArrayList<View> pageViews;
  //循环ViewPager
	private ViewPager rotationView;
	//循环点击事件的时间
    private long nowtime,lastchangetime;
	/**
	 * Current ad page, written by the page-change listeners and advanced by message 5 in
	 * adHandler.
	 */
	private int index = 0;
	/**
	 * Replaced each time message 4 arrives, and cancelled in onDestroy so no further advance
	 * messages are posted.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Ads from the last successful non-empty response; message 4 builds one page per entry and
	 * message 5 wraps index by its size.
	 */
	private List<OneKeyOrderActivity.OrderAD.Data> imgStr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge3_driver);
		// All ten values are read as strings from the launching intent, and fillView and fillData
		// use them straight after.
		order_id 	= getIntent().getStringExtra("order_id");
		order_type 	= getIntent().getStringExtra("order_type");
		contacts  = getIntent().getStringExtra("contacts");
		departure = getIntent().getStringExtra("departure");
		destination = getIntent().getStringExtra("destination");
		user_type = getIntent().getStringExtra("user_type");
		money = getIntent().getStringExtra("money");
		coupon_price = getIntent().getStringExtra("coupon_price");
		emileage = getIntent().getStringExtra("emileage");
		tip = getIntent().getStringExtra("tip");
		// The location service is stopped while this screen is open, and startPage and onDestroy
		// start it again.
		stopService(new Intent(getApplicationContext(),LocationService.class));
		// fillView must run first, because fillData writes into the views it looks up.
		fillView();	
		fillData();
		((YueDriverApplication) getApplicationContext()).addActivity(this);
	}

	private void fillView() {
		tvMemberType = (TextView) findViewById(R.id.tvMemberType);
		tvMemberMoney = (TextView) findViewById(R.id.tvMemberMoney);
		
		etMemo =  (EditText) findViewById(R.id.edittext1);
		etServiceFee =  (EditText) findViewById(R.id.edittext2);
		etPurchase =  (EditText) findViewById(R.id.edittext3);
		etServiceTime =  (EditText) findViewById(R.id.edittext4);
		etOtherFee =  (EditText) findViewById(R.id.edittext5);
		etDistance =  (EditText) findViewById(R.id.edittext6);
		etTotal =  (EditText) findViewById(R.id.edittext7);
		etRemark =  (EditText) findViewById(R.id.edittext8);
		
		checkBox =  (CheckBox) findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(this);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		tvShopMoney = (TextView) findViewById(R.id.tvShopMoney);
		tvShopMoney.setOnClickListener(this);
		tvorder_type = (TextView)findViewById(R.id.order_type);
		serviceType(order_type);
		rotationView = (ViewPager) findViewById(R.id.order_ad_viewpager);
		lastchangetime = System.currentTimeMillis() ;
		// The ad request is asynchronous, and adHandler later sets the adapter on rotationView, so
		// rotationView must already be assigned here.
		getData();
	}
	
	// 获取服务类型
	private void serviceType(String order_type){
		// Codes "4" to "9" pick an instant or scheduled label for each service kind; any other
		// code, such as "1", gets the long-distance label.
		if( order_type.equals("4") ){
			tvorder_type.setText("及时(生活服务)");
		}else if( order_type.equals("5") ){
			tvorder_type.setText("及时(代购缴费)");
		}else if( order_type.equals("6") ){
			tvorder_type.setText("及时(商务服务)");
		}else if( order_type.equals("7") ){
			tvorder_type.setText("预约(生活服务)");
		}else if( order_type.equals("8") ){
			tvorder_type.setText("预约(代购缴费)");
		}else if( order_type.equals("9") ){
			tvorder_type.setText("预约(商务服务)");
		}else{
			tvorder_type.setText("长途");
		}
	}
	private void fillData() {
		// The member-type label is set only when user_type has text; otherwise the layout's own
		// text stays.
		if(!StringUtil.isBlank(user_type)){
			tvMemberType.setText("用户类型：普通用户");
		}

		// A blank balance shows as 0 points; money "12" shows as 账户余额：12点.
		tvMemberMoney.setText(StringUtil.isBlank(money) ? "账户余额：0点" : ("账户余额："+ money + "点"));
		// tip is shown in the distance field, so "3" becomes "3KM"; an empty tip shows the
		// long-distance label instead.
		if (!TextUtils.isEmpty(tip))
		{
			etDistance.setText((tip) + "KM");
		}
		else
		{
			etDistance .setText("长途");
		}
	}
	//完成订单
	private void submit(String contacts,String memo,String departure,String destination,String total_price,String fail_remark,String start_time,String end_time,String coupon_sn){
		// is_invoice is always sent empty, and the remaining values come from the caller.
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		params.put("memo",memo);
		params.put("contacts",contacts);
		params.put("departure",departure);
		params.put("destination",destination);
		params.put("total_price",total_price);
		params.put("fail_remark",fail_remark);
		params.put("is_invoice","");
		params.put("coupon_sn",coupon_sn);
		params.put("start_time",start_time);
		params.put("end_time",end_time);
		YueDriverHelper.post("Driver_order/Api/other_order_check", params,
				new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String response) {
						Log.i(TAG,"other_order_check:"+response);
						if(pd != null){pd.dismiss();}
						// ok() decides the outcome: on success the server message is shown, then
						// the completion dialog, then the rebate request; otherwise only the
						// message is shown.
						ChargeBean3 data = JSON.parseObject(response, ChargeBean3.class);
						if(data.ok()){
							Tools.toast(getApplicationContext(), data.msg);
							showPaySuccess("本次跑腿已经结束");
							// The rebate is requested only after a successful check, and its reply
							// is not used beyond a log line on failure.
							rebate(order_id);//返利
						}else{
							Tools.toast(getApplicationContext(), data.msg);
						}
					}
					@Override
					public void onFailure(Throwable e, String response) {
						if(pd != null){pd.dismiss();}
						Tools.toastFailure(getApplicationContext());
					}
				});
	}
	
	//返利
		private void rebate(String order_id){
			RequestParams params = new RequestParams();
			params.put("order_id", order_id);
			
			YueDriverHelper.post("Driver_order/Api/rebate",params, new AsyncHttpResponseHandler () {
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
				}
				
				@Override
				public void onFailure(Throwable arg0, String errorMsg) {
					Log.d("TAG", "onFailure()"+ errorMsg);
				}
			});
		}
		
	//跑腿结束
	private void showPaySuccess(String msg) {
		// Both dialog buttons call startPage, so either choice leaves this screen for the order
		// detail.
		Dialog alipayCode = DialogUtil.paySuccess(this);
		Button btnSubmit = (Button) alipayCode.findViewById(R.id.btnSubmit);
		Button btnCancel = (Button) alipayCode.findViewById(R.id.btnCancel);
		TextView tvtext = (TextView) alipayCode.findViewById(R.id.tvtext);
		tvtext.setText(msg);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPage();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPage();
			}
		});
	}
	
	private void startPage(){
		// Restarts the location service stopped in onCreate; finish then removes this screen, so
		// Back does not return to it.
		startService(new Intent(getApplicationContext(),LocationService.class));
		Intent intent = new Intent(this,OrderDetailActivity.class);
		// The order id travels under the key "order_detail".
		intent.putExtra("order_detail", order_id);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvShopMoney:
			Intent intent = new Intent(this, ServiceAgreementActivity.class);
			// Passes type "8" to ServiceAgreementActivity.
			intent.putExtra("type", "8");
			startActivity(intent);
			break;
		case R.id.btn_submit:
			String memo = etMemo.getText().toString().trim();
			String serviceFee = etServiceFee.getText().toString().trim();
			String otherFee = etOtherFee.getText().toString().trim();
			double serviceFeeValue = 0;
			if(!TextUtils.isEmpty(serviceFee)){
				serviceFeeValue = StringUtil.stringToDouble(serviceFee);}
			double otherFeeValue = 0;
			if(!TextUtils.isEmpty(otherFee)){
				otherFeeValue = StringUtil.stringToDouble(otherFee);
			}
			//计算总金额
			double sumd = StringUtil.stringToDouble(etPurchase.getText().toString().trim())
						+StringUtil.stringToDouble(etServiceFee.getText().toString().trim())
						+StringUtil.stringToDouble(etOtherFee.getText().toString().trim());
			etTotal.setText(String.valueOf(sumd));
			// The total is written to etTotal whether or not the box is checked, but the request
			// goes out only when it is unchecked.
			if(!is_check){//勾选框未选中时才提交
				// Without a network, a failure toast is shown and no request or progress dialog is
				// started.
				if(NetUtil.checkNet(getApplicationContext())){
					if (pd == null) {
						pd = new ProgressDialog(this);
						pd.setMessage(getString(R.string.loading));
					}
					pd.show();
					//发起服务付款跑腿人
					submit(contacts, memo, departure, destination, String.valueOf(sumd), etRemark.getText().toString().trim(), "", "",coupon_sn); 
				}else{
					Tools.toastFailure(getApplicationContext());
				}
			}break;
		}
	}

	private void submitDialog(String total, String need, String used) {
		// Shows the total and the balance used in coloured Html text, and the remaining amount in
		// red; both buttons dismiss the dialog and call startPage.
		final Dialog dialog = DialogUtil.vipSubmit(this);
		Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
		TextView text1 = (TextView) dialog.findViewById(R.id.text1);
		TextView text2 = (TextView) dialog.findViewById(R.id.text2);
		text1.setText(Html.fromHtml("本次代驾费共计<font color='#5DAEE7' size='30'>"+total+"</font>点&#160;&#160;&#160;&#160;&#160;账户余额支付" +
				"<font color='#5DAEE7' size='30'>"+used+"</font>点"));
		text2.setText(Html.fromHtml("还需支付<font color=red size='30'>"+need+"</font>点 "));
		Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				startPage();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				startPage();
			}
		});
	}
	
	// 优惠卡支付
	private void payByVipCard(String money,String miles) {
		// Asks for a card number and sends it with only the total; the other order fields are sent
		// empty.
		final Dialog dialog = DialogUtil.payByVipCard(this);
		Button cancel = (Button) dialog.findViewById(R.id.btnCancel);
		final EditText text1 = (EditText) dialog.findViewById(R.id.text1);
		Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				coupon_sn = text1.getText().toString().trim();
				// A blank entry shows a toast and leaves the dialog open, so the user can type
				// again.
				if (StringUtil.isBlank(coupon_sn)) {
					Tools.toast(getApplicationContext(), "请输入卡号");
				} else {
					dialog.dismiss();
					if (pd == null) {
						pd = new ProgressDialog(ChargeActivity3.this);
						pd.setMessage(getString(R.string.loading));
					}
					pd.show();
					submit("","","","",money,"","","", coupon_sn);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Restarts the location service even if startPage never ran, and stops the ad timer before
		// the activity goes away.
		startService(new Intent(getApplicationContext(),LocationService.class));
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean checked) {
		// Keeps is_check equal to the checkbox state.
		if (checked) {
			is_check = true;
		} else {
			is_check = false;
		}
	}
	private void getData(){
		String url = "http://www.app-backend.example/Api.php/Ad/Api/ads_list";
		AsyncHttpClient mClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// Sends ad type "6", the saved city id, the longitude as x_point and the latitude as
		// y_point.
		params.put("type", "6");
		params.put("city_id", SharedPrefUtil.getCityId());
		params.put("x_point", String.valueOf(SharedPrefUtil.getLng()));
		params.put("y_point", String.valueOf(SharedPrefUtil.getLat()));
		mClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					OneKeyOrderActivity.OrderAD data = JSON.parseObject(response,OneKeyOrderActivity.OrderAD.class);
					if (data.ok()) {
						// Only a non-empty list sends message 4; a failed request or a not-ok
						// reply sends message 3, and an ok reply with no ads sends nothing.
						if (data.getData() != null&&  data.getData().size() > 0){
							imgStr = data.getData();
							adHandler.sendMessage(adHandler.obtainMessage(4));
						}
					} else {
						adHandler.sendMessage(adHandler.obtainMessage(3));
					}
				}
				@Override
				public void onFailure(Throwable e, String response) {
					adHandler.sendMessage(adHandler.obtainMessage(3));
				}
			});
		}


		/**
		 * Created on the main thread with the activity, so every message is handled on the UI
		 * thread. Message 3 shows one placeholder page, message 4 builds the ad pages and starts
		 * the timer, and message 5 moves on one page.
		 */
		private Handler adHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 3) {
					// Fallback: a single page from the item layout, with no timer started.
					pageViews = new ArrayList<View>();
					View view = LayoutInflater.from(ChargeActivity3.this).inflate(R.layout.page_item_layout, null);
					pageViews.add(view);
					rotationView.setAdapter(new RotationAdapter(pageViews));
					rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							lastchangetime = System.currentTimeMillis();
							index = position;
							// Keeps index inside the pages: a position equal to the page count
							// becomes the last page.
							if(index == rotationView.getAdapter().getCount()) {
								index = rotationView.getAdapter().getCount()-1;
							}
						}
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
				}else if(msg.what == 4){
					pageViews = new ArrayList<View>();
					for (int i = 0; i < imgStr.size(); i++) {
						View view = LayoutInflater.from(ChargeActivity3.this).inflate(R.layout.page_item_layout, null);
						ImageView img = (ImageView)view.findViewById(R.id.rotation_page_item);
						// A blank image URL leaves that page empty, and load errors are swallowed
						// so one bad entry does not stop the rest of the pages.
						if (!StringUtil.isBlank(imgStr.get(i).image)) {
							try {
								 ImageUtil.loadNetImg(imgStr.get(i).image, img);
							}catch (Exception e) {
							}
						}
						pageViews.add(view);
					}
					rotationView.setAdapter(new RotationAdapter(pageViews));
					rotationView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							lastchangetime = System.currentTimeMillis();
							index = position;
							if(index == rotationView.getAdapter().getCount()) {
								index = rotationView.getAdapter().getCount()-1;
							}
						}
						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}
						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
					// Cancels the previous timer and task before creating new ones; on the first
					// run both are null, and the caught exception covers that.
					try {
						timer.cancel();
						timer = null;
					} catch (Exception e) {
					}
					try {
						timerTask.cancel();
						timerTask = null;
					} catch (Exception e) {
					}
					timer = new Timer();
					timerTask = new TimerTask() {
						@Override
						public void run() {
							adHandler.sendMessage(adHandler.obtainMessage(5));
						}
					};
					// The timer runs only with at least two ads: the first tick is immediate, then
					// one every 4000 ms, each posting message 5.
					if (imgStr != null && imgStr.size() >1) {
						timer.schedule(timerTask, 0, 4*1000);// 循环播放固定时间
					}
				}else if (msg.what == 5) {
					nowtime = System.currentTimeMillis();
					// Wraps around: with 3 ads, index 2 goes to 0 and index 0 goes to 1.
					if(index == imgStr.size() - 1) {
						index = 0;
					} else {
						index = index + 1;
					}
					rotationView.setCurrentItem(index);
					lastchangetime = System.currentTimeMillis();
				}
			}
		};
}
