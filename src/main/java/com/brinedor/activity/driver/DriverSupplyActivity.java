/*
 * Lets a logged-in driver record an order by hand: customer phone, departure, destination,
 * mileage, fare, start time, and an order source picked from a spinner. The departure address and
 * coordinates start from the location saved in SharedPrefUtil. Tapping the location or destination
 * button opens AddressActivity, and onActivityResult writes the picked address and coordinates
 * back into the form. Submitting checks the required fields, shows a progress dialog and posts
 * everything to Driver_order/Api/fill_order, closing the screen when the server reports success.
 */
package com.brinedor.activity.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.YueDriverApplication;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.bean.ChargeBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class DriverSupplyActivity extends Activity implements View.OnClickListener {

	private String TAG = "DriverReportDialog";
	private Context context;
	private Button btnBudan, btnCancel, btnLocation, btnDestionation;
	private EditText etPhone, etLocation, etDestination, etMile, etMoney, etTime;
	/**
	 * Departure longitude and latitude as strings; seeded from the saved location in onCreate and
	 * replaced when a departure is picked on the map.
	 */
	private String lon, lat;
	/**
	 * Stay null until a destination is picked through AddressActivity; typing a destination by
	 * hand does not set them.
	 */
	private String lonDes, latDes;
	private Spinner spcome;
	private List<String> list = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ProgressDialog pd;

	/**
	 * Request codes that let onActivityResult tell which field a picked address belongs to.
	 */
	private static final int MAP_DEPARTURE = 101; // 出发地
	private static final int MAP_DESTINATION = 102;// 目的地
	/**
	 * Sent as order_from; starts as the first spinner entry and is overwritten by every spinner
	 * selection.
	 */
	private String orderCome = "客户扬招";
	private LocInfo mLocInfo;
	private YueDriverApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_supply_dialog);
		// mLocInfo has to be loaded before findView, which reads its addr to prefill the departure
		// field, and before lon and lat are taken from it.
		mLocInfo = SharedPrefUtil.getLocInfo();
		context = this;
		lon = mLocInfo.lon;
		lat = mLocInfo.lat;
		findView();
		// initSpinner uses spcome, which findView assigns, so these two calls must stay in this
		// order.
		initSpinner();
		application = (YueDriverApplication) context.getApplicationContext();
	}

	private void initSpinner() {
		list.add("客户扬招");
		list.add("司机补单");
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spcome.setAdapter(adapter);
		spcome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected item's own text is the value sent, so renaming a list entry changes
				// what is posted to the server.
				orderCome = adapter.getItem(position);
				parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(context, "NONE", 3).show();
				parent.setVisibility(View.VISIBLE);
			}

		});
		// Set a touch listener on the spinner
		spcome.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves the touch to the spinner, so it still opens its drop-down
				// normally.
				return false;
			}
		});
		// Set a focus listener on the spinner
		spcome.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		// Every key, back included, ends in the default Activity handling.
		return super.onKeyDown(keyCode, event);
	}

	private void findView() {
		btnBudan = (Button) findViewById(R.id.btnBudan);
		btnBudan.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnLocation = (Button) findViewById(R.id.btnLocation);
		btnLocation.setOnClickListener(this);
		btnDestionation = (Button) findViewById(R.id.btnDestination);
		btnDestionation.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etLocation = (EditText) findViewById(R.id.etLocation);
		// Only a non-blank saved address replaces the layout's text.
		if (!StringUtil.isBlank(mLocInfo.addr))
			etLocation.setText(mLocInfo.addr);
		etDestination = (EditText) findViewById(R.id.etDestination);
		etMile = (EditText) findViewById(R.id.etMile);
		etMoney = (EditText) findViewById(R.id.etMoney);
		spcome = (Spinner) findViewById(R.id.spcome);
		etTime = (EditText) findViewById(R.id.etTime);
		// Prefilled with the current time as MM-dd HH:mm; this text is passed through
		// DateUtil.stringToString before it is sent.
		etTime.setText(DateUtil.getTime("MM-dd HH:mm"));
		etTime.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens the picker, so one tap gives one dialog rather than one
				// per move or up event.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					View timeSetting = getLayoutInflater().inflate(R.layout.time_layout, null);
					DateUtil.showDateTimePicker(context, timeSetting, etTime, 1, DateUtil.getTime("MM-dd HH:mm"), false);
				}

				// Returning true consumes every touch, so the EditText never handles it itself and
				// does not take focus or raise the soft keyboard on a tap; its text changes only
				// through the picker.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnCancel:
			finish();
			break;
		case R.id.btnLocation:
			intent = new Intent(context, AddressActivity.class);
			startActivityForResult(intent, MAP_DEPARTURE);
			break;
		case R.id.btnDestination:
			intent = new Intent(context, AddressActivity.class);
			startActivityForResult(intent, MAP_DESTINATION);
			break;
		case R.id.btnBudan:
			String tel = etPhone.getText().toString().trim();
			String destionation = etDestination.getText().toString().trim();
			String mile = etMile.getText().toString().trim();
			String money = etMoney.getText().toString().trim();
			// Phone, destination, mileage and fare are required; the departure text and time are
			// sent as they stand.
			if (StringUtil.isBlank(tel) || StringUtil.isBlank(destionation) || StringUtil.isBlank(mile)
					|| StringUtil.isBlank(money)) {
				Toast.makeText(context, "请完善补单信息！", 3).show();
			} else {
				String subscribe_time = DateUtil.stringToString(etTime.getText().toString().trim());
				String location = etLocation.getText().toString().trim();
				// Built once and reused on later submits; both callbacks in LoadData dismiss it.
				if (pd == null) {
					pd = new ProgressDialog(context);
					pd.setMessage("正在加载中。。。");
				}
				pd.show();
				LoadData(orderCome,subscribe_time, location, lon, lat, destionation, lonDes, latDes, tel, mile, money);

			}
			break;
		default:
			break;
		}
	}

	private void LoadData(String order_from,String start_time, String departure, String departure_x, String departure_y,
			String destination, String destination_x, String destination_y, String tel, String mile, String money) {
		// A fresh RequestParams on each submit, so nothing from an earlier attempt is carried
		// over.
		RequestParams params = new RequestParams();
		// driver_id comes from the stored login bean and city_id from stored preferences; both are
		// read at send time.
		params.put("driver_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("order_from", order_from);
		params.put("start_time", start_time);
		params.put("departure", departure);
		params.put("departure_x", departure_x);
		params.put("departure_y", departure_y);
		params.put("destination", destination);
		params.put("destination_x", destination_x);
		params.put("destination_y", destination_y);
		params.put("tel", tel);
		params.put("mileage", mile);
		params.put("total_price", money);
		params.put("city_id", SharedPrefUtil.getCityId());
		YueDriverHelper.post("Driver_order/Api/fill_order", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "司机补单：" + result);
				if (pd != null)
					pd.dismiss();
				// On ok() the server's msg is shown and the screen closes; otherwise the msg is
				// shown and the form stays filled so the driver can correct it and send again.
				ChargeBean commonBean = JSON.parseObject(result, ChargeBean.class);
				if (commonBean.ok()) {
					Toast.makeText(context, commonBean.msg, Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(context, commonBean.msg, Toast.LENGTH_LONG).show();
				}
				super.onSuccess(result);
			}

			@Override
			public void onFailure(Throwable e, String errorMsg) {
				if (pd != null)
					pd.dismiss();
				Tools.toastFailure(getApplicationContext());
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or missing data leaves every field and coordinate as it was.
		if (Activity.RESULT_OK == resultCode && data != null) {
			switch (requestCode) {
			case MAP_DEPARTURE:// 出发地
				Bundle bundle = data.getExtras();
				String city = bundle.getString("city");
				String addr = bundle.getString("addr");
				// loc_x is stored as longitude and loc_y as latitude; Bundle.getDouble returns 0.0
				// for a missing key, which would then be stored as "0.0".
				double x = bundle.getDouble("loc_x");
				double y = bundle.getDouble("loc_y");
				lat = String.valueOf(y);
				lon = String.valueOf(x);
				etLocation.setText(addr);
				break;
			case MAP_DESTINATION:// 目的地
				Bundle bundle1 = data.getExtras();
				String city1 = bundle1.getString("city");
				String addr1 = bundle1.getString("addr");
				double x1 = bundle1.getDouble("loc_x");
				double y1 = bundle1.getDouble("loc_y");
				// Same mapping as the departure case, written to the destination coordinates and
				// text.
				latDes = String.valueOf(y1);
				lonDes = String.valueOf(x1);
				etDestination.setText(addr1);
				break;
			default:
				break;
			}
		}
	}
}
