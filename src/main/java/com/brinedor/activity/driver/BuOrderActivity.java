/*
 * An Activity where a driver files an order for a customer by entering the customer's phone
 * number. A valid number is posted with the driver id, the location stored when the screen opened
 * and the city id to "Driver_order/Api/getFillOrder". A loading dialog, shown and hidden through a
 * main-thread Handler, covers the request. If the server accepts the order and returns an order
 * id, ChargeActivity opens for it.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.bean.CommonBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class BuOrderActivity extends Activity implements View.OnClickListener {
	private Button btnLeft, btnOrder;
	private TextView tvTitle;
	private LocInfo mLocInfo;
	
	private String order_type = "1";
	private String is_car = "0";
	
	private EditText etTel;
	private Dialog preDialog;
	private YueDriverApplication application;

	// what == 1 shows the loading dialog, what == 2 dismisses it
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Exceptions from showing or dismissing the dialog are swallowed, so a dialog whose
			// window can no longer be used does not crash the activity.
			if (msg.what == 1) {
				try {
					preDialog.show();
				} catch (Exception e) {

				}
			} else if (msg.what == 2) {
				try {
					preDialog.dismiss();
				} catch (Exception e) {

				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bu_order);
	
		fillView();
		// The location is read once here, so every submission sends the coordinates stored when
		// the screen opened.
		mLocInfo = SharedPrefUtil.getLocInfo();
		application = YueDriverApplication.getInstance();
		application.addActivity(this);
	}
	
	private void fillView(){
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("自行派单");
		
		etTel = (EditText)findViewById(R.id.etTel);
		
		btnOrder = (Button)findViewById(R.id.btnOrder);
		btnOrder.setOnClickListener(this);
		// One loading dialog is built per activity and reused for every submission.
		preDialog = ProDialog.getLoadingDialog(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOrder:
			 {
			    // The blank check runs first, so empty input gets the "cannot be empty" message
			    // rather than the format one.
			    String tel = etTel.getText().toString().trim();
				if(StringUtil.isBlank(tel)){
					Tools.toast(getApplicationContext(),"手机号码不能为空！");
				}
				else if(!StringUtil.isMobileNum(tel)){
					Tools.toast(getApplicationContext(),"请输入正确的手机号码");
				}
				else{
					submitOrder(tel);
				}
			}
			break;
		case R.id.btnLeft:
			finish();
			break;
		default:
			break;
		}
	}
	


	private void submitOrder(String tel) {
		RequestParams params = new RequestParams();
		
		params.put("user_mobile", tel);
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		// loc_x carries the longitude and loc_y the latitude.
		params.put("loc_x", mLocInfo.lon);
		params.put("loc_y", mLocInfo.lat);
		params.put("city_id",SharedPrefUtil.getCityId());
		// Message 1 shows the dialog; both callbacks send message 2 to hide it.
		handler.sendMessage(handler.obtainMessage(1));
		Log.i("tag", "http://api.example/Api.php/Driver_order/Api/getFillOrder?"+params.toString());
		YueDriverHelper.post("Driver_order/Api/getFillOrder",
				params, new AsyncHttpResponseHandler() {
					public void onSuccess(String response) {
						handler.sendMessage(handler.obtainMessage(2));
						CommonBean r = JSON.parseObject(response, CommonBean.class);
						Log.i("tag","add_order:"+r);
						// The server's msg is toasted whether or not the order was accepted.
						if (r.ok()) {
							Tools.toast(getApplicationContext(),r.msg);
							
							// ChargeActivity opens only when the response carries an order id,
							// with tip "0" and charging "1".
							if( !TextUtils.isEmpty(r.order_id)){
								Intent intent = new Intent(BuOrderActivity.this,ChargeActivity.class);
								intent.putExtra("order_id", r.order_id);
								intent.putExtra("tip", "0");
								intent.putExtra("charging","1");
								startActivity(intent);
							}

						} else {
							Tools.toast(getApplicationContext(),r.msg);
						}
					}

					// Failure only hides the dialog and shows a generic failure toast.
					public void onFailure(Throwable e,
							String errorResponse) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(getApplicationContext());
					}
				});
		
	}
	
}
