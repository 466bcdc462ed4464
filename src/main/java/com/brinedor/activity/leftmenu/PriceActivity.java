/*
 * Shows a city's driving price table in four tabs, fetching the rows over HTTP and inflating one
 * view per row. fillView loads the saved city and requests tab type "1". Changing tabs or picking
 * a city in the city picker calls getPrice again with the current type and city_id. getPrice
 * clears the rows, shows the progress view through the message handler, and posts the request. On
 * success it passes the parsed rows to bindData and puts the optional notes HTML in the WebView.
 * City, tab type and request parameters are shared fields, so each request reads whatever they
 * hold at that moment.
 */
package com.brinedor.activity.leftmenu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.brinedor.view.XListView.PageRecorder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;

public class PriceActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	AsyncHttpClient mClient = new AsyncHttpClient();
	PageRecorder mPageRecorder = new PageRecorder();
	/**
	 * Reused for every request; getPrice sets both the city_id and type keys again before each
	 * post.
	 */
	RequestParams params = new RequestParams();
	/**
	 * Request code for the city picker, matched again in onActivityResult.
	 */
	private static final int PROVINCE = 2;
	private RadioButton radiobutton1, radiobutton2, radiobutton3, radiobutton4, radiobutton5;
	private LinearLayout ll_price_item;
	private WebView price_need_know;
	private Button cityBtn;
	private Dialog dialog;
	private TextView tvPriceTitle, tvTime;
	private LinearLayout llText;
	/**
	 * City sent with every request; stays "321" unless a saved city id is found or the picker
	 * returns one.
	 */
	private String city_id = "321";
	/**
	 * Server code of the selected tab: radiobutton1 is "1", radiobutton2 is "4", radiobutton3 is
	 * "2" and radiobutton4 is "3". onActivityResult reloads using this value.
	 */
	private String type = "1";
 /**
  * Cleared here when no city is saved. Each response recomputes it as true when the shown city
  * differs from the saved one.
  */
 private  boolean bo=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_activity);
		dialog = ProDialog.getLoadingDialog(this);
		fillView();
	}

	/**
	 * Binds views and listeners, restores the saved city name and id, and starts the first load.
	 */
	private void fillView() {
		progress = findViewById(R.id.progress);
		Button btnLeft = (Button) findViewById(R.id.price_btnLeft);
		btnLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.price_tvTitle);
		 tvPriceTitle = (TextView) findViewById(R.id.tvPriceTitle);
		tvTitle.setText("价格表");
		 tvTime = (TextView) findViewById(R.id.tvTime);
		 llText=(LinearLayout) findViewById(R.id.llText);
		cityBtn = (Button) findViewById(R.id.price_list_city_btn);
		cityBtn.setOnClickListener(this);
		// The id and the name are checked separately, so a saved id with a blank name still shows
		// the default name on the button.
		if (!StringUtil.isBlank(SharedPrefUtil.getCityId())) {
			city_id = SharedPrefUtil.getCityId();
		}else{
			city_id = "321";
			bo=false;
		}

		if (!StringUtil.isBlank(SharedPrefUtil.getCityName())) {
			cityBtn.setText(SharedPrefUtil.getCityName());
		}else{
			bo=false;
			cityBtn.setText("上海");
		}
		ll_price_item = (LinearLayout) findViewById(R.id.price_item);
		radiobutton1 = (RadioButton) findViewById(R.id.radiobutton1);
		radiobutton2 = (RadioButton) findViewById(R.id.radiobutton2);
		radiobutton3 = (RadioButton) findViewById(R.id.radiobutton3);
		radiobutton4 = (RadioButton) findViewById(R.id.radiobutton4);
		radiobutton1.setOnCheckedChangeListener(this);
		radiobutton2.setOnCheckedChangeListener(this);
		radiobutton3.setOnCheckedChangeListener(this);
		radiobutton4.setOnCheckedChangeListener(this);
		price_need_know = (WebView) findViewById(R.id.price_need_know);
		// Matches the default value of type, so the first table shown is always tab "1".
		getPrice("1");

	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isCheck) {
		if (isCheck) {
			switch (v.getId()) {
			case R.id.radiobutton1:
				type = "1";
				radiobutton1.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				radiobutton4.setTextColor(Color.GRAY);
				tvPriceTitle.setText("酒后代驾计价表");
				tvTime.setText("时间段");
				llText.setVisibility(View.VISIBLE);
				getPrice("1");
				break;
			case R.id.radiobutton2:
				type = "4";
				radiobutton2.setTextColor(Color.rgb(72, 201, 220));
				radiobutton1.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				radiobutton4.setTextColor(Color.GRAY);
				tvPriceTitle.setText("租车代驾计价表");
				tvTime.setText("时间段");
				llText.setVisibility(View.GONE);
				getPrice("4");
				break;
			case R.id.radiobutton3:
				type = "2";
				radiobutton3.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton1.setTextColor(Color.GRAY);
				radiobutton4.setTextColor(Color.GRAY);
				tvPriceTitle.setText("商务代驾计价表");	
				tvTime.setText("时间段");
				llText.setVisibility(View.VISIBLE);
				getPrice("2");
				break;
			case R.id.radiobutton4:
				type = "3";
				radiobutton4.setTextColor(Color.rgb(72, 201, 220));
				radiobutton2.setTextColor(Color.GRAY);
				radiobutton3.setTextColor(Color.GRAY);
				radiobutton1.setTextColor(Color.GRAY);
				tvPriceTitle.setText("长途代驾计价表");
				llText.setVisibility(View.VISIBLE);
				// Only this tab labels the first column as distance instead of time period.
				tvTime.setText("距  离");
				getPrice("3");
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.price_btnLeft:
			finish();
			break;
		// Opens the city picker with role_type 0; the choice comes back in onActivityResult under
		// PROVINCE.
		case R.id.price_list_city_btn:
			Intent intent = new Intent();
			intent.setClass(PriceActivity.this, ProvinceAndCityActivity.class);
			intent.putExtra("role_type", 0);
			startActivityForResult(intent, PROVINCE);
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing. A successful pick always takes the returned id, keeps
		// the old button text if the name is blank, and reloads the current tab.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case PROVINCE:
				city_id=data.getStringExtra("cityid");
				String cityname = data.getStringExtra("cityname");
				if(!StringUtil.isBlank(cityname)){
				cityBtn.setText(cityname);
				}
				getPrice(type);
				break;
			}
		}
	}
	
	/**
	 * When the first flag is true it hides the notes view and shows a toast; with false it leaves
	 * the screen unchanged. Every caller except the parse-failure path passes false.
	 */
	private void initCity(boolean bo,boolean isGet){

		if(bo){
			price_need_know.setVisibility(View.GONE);
			Tools.toast(getApplicationContext(), "尚未开通 敬请等待！");			
		}
		
	}

	/**
	 * 获取计价表
	 */
	private void getPrice(String type) {
		// Clears the previous tab's or city's rows before the new request, so a response adds only
		// its own rows.
		ll_price_item.removeAllViews();
		String url = "http://www.service.example/Api.php/Price/Api/price_list";
		params.put("city_id", city_id);
		params.put("type", type);
		// Type "4" never shows notes, so the view is hidden before the response arrives.
		if(type.equals("4")){
			price_need_know.setVisibility(View.GONE);
		}
		handler.sendMessage(handler.obtainMessage(1));

		// Storing the handler in priceHandler before the response arrives marks this request as
		// the latest one; the check in onSuccess compares against it.
		mClient.post(url, params, priceHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Only the latest request binds; an earlier one still on its way would add its rows.
				if (this != priceHandler) return;
				handler.sendMessage(handler.obtainMessage(2));
				if (!StringUtil.isBlank(response)) {
					PriceInfo r;
					try {
						// A body that is not valid JSON for PriceInfo goes to initCity(true, ...),
						// which hides the notes and shows a notice.
						r = JSON.parseObject(response, PriceInfo.class);
					} catch (Exception e) {
						initCity(true,!city_id.equals(SharedPrefUtil.getCityId())?true:false);
						return;
					}
					if (r.ok()) {
						progress.setVisibility(View.GONE);
						if(type.equals("4")){	
							ll_price_item.setVisibility(View.VISIBLE);
							// A missing or empty data array leaves the list empty, because it was
							// already cleared.
							if (r.data != null && r.data.length > 0) {
								bindData(r.data, true);
							}
						}else{
						ll_price_item.setVisibility(View.VISIBLE);
						if (r.data != null && r.data.length > 0) {
							bindData(r.data,false);
						}
						if(!StringUtil.isBlank(r.content)){
							price_need_know.setVisibility(View.VISIBLE);
							// The notes HTML from the server is wrapped in a grey font body and
							// loaded without a base URL.
							price_need_know.loadDataWithBaseURL(null,"<style type=\"text/css\"></style><body><font color=\"#808080\">"+r.content+"\"</font></body>", "text/html","utf-8", null);
							price_need_know.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
							price_need_know.getSettings().setBuiltInZoomControls(true);
							 price_need_know.getSettings().setSupportZoom(true);
						}else{
							price_need_know.setVisibility(View.GONE);
							// bo becomes true only when the displayed city differs from the saved
							// city id.
							if(city_id.equals(SharedPrefUtil.getCityId())){
								bo=false;
							}else{
								bo=true;
							}
							initCity(false,bo);
						}
						}
					} else {
						
						if(city_id.equals(SharedPrefUtil.getCityId())){
							bo=false;
						}else{
							bo=true;
						}
						
						initCity(false,bo);
						Tools.toast(getApplicationContext(), r.msg);
						handler.sendMessage(handler.obtainMessage(2));
					}

				}

			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				if(city_id.equals(SharedPrefUtil.getCityId())){
					bo=false;
				}else{
					bo=true;
				}
				initCity(false,bo);
				Tools.toastFailure(getApplicationContext());
			}
		});

	}

	private View progress;
	private AsyncHttpResponseHandler priceHandler;
	/**
	 * Message 1 shows the progress view and message 2 hides it. Hiding twice is harmless, and
	 * exceptions from the view are swallowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					progress.setVisibility(View.VISIBLE);
				} catch (Exception e) {

				}

			} else if (msg.what == 2) {
				try {
					progress.setVisibility(View.GONE);
				} catch (Exception e) {

				}
			}
		};
	};

	/**
	 * 数据列表绑定
	 * 
	 * @param data
	 */
	private void bindData(PriceInfo.Data[] data, boolean isCarpool) {
		// The flag picks the row layout: price_carpool_item for type "4", price_list_item
		// otherwise. Both fill the same two fields.
		if (isCarpool) {
			for (int i = 0; i < data.length; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.price_carpool_item, null);
				TextView starttime = (TextView) view
						.findViewById(R.id.carpool_tvPriceTime);
				TextView startprice = (TextView) view
						.findViewById(R.id.carpool_tvPrice);
				// Example: start_time "08:00", end_time "22:00" and start_price "39" give
				// "08:00-22:00" and "39元".
				starttime.setText(data[i].start_time + "-" + data[i].end_time);
				startprice.setText(data[i].start_price + "元");
				ll_price_item.addView(view);
			}
		}else {
			for (int i = 0; i < data.length; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.price_list_item, null);
				TextView starttime = (TextView) view
						.findViewById(R.id.tvPriceTime);
				TextView startprice = (TextView) view.findViewById(R.id.tvPrice);
				starttime.setText(data[i].start_time + "-" + data[i].end_time);
				startprice.setText(data[i].start_price + "元");
				ll_price_item.addView(view);
			}
		}
	}

	/**
	 * Response shape filled by fastjson from the public fields of the same names. data holds the
	 * rows and content holds the optional notes HTML.
	 */
	public static class PriceInfo {
		public String status;

		public String msg;

		public String content;
		public Data[] data;

		/**
		 * Success means status is exactly the string "1"; any other value leads to the msg toast.
		 */
		public boolean ok() {
			return status.equals("1");
		}

		public static class Data implements Serializable {

			public String start_price;
			public String start_time;
			public String end_time;
		}
	}

}
