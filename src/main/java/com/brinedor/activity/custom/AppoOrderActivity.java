/*
 * Collects a scheduled driving-service order from the user and posts it to
 * "Driver_order/Api/add_order". The order holds start and end times, a head count, a contact
 * phone, departure and destination addresses with coordinates, cities and an optional voice note.
 * onCreate loads the saved location and findView fills the defaults and wires the listeners. The
 * type dialog calls onItemClick, which sets order_type and is_car and shows or hides rows. The
 * submit button checks the fields, login and network, then shows the loading dialog through
 * handler message 1 and calls submitOrder, whose response closes it with message 2. Holding
 * btnRecord records to a file that the popup can play, keep (encoded into voiceStr) or discard;
 * onDestroy nulls handler so late HTTP callbacks return early.
 */
package com.brinedor.activity.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.LocInfo;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.MediaUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

public class AppoOrderActivity extends Activity implements OnClickListener, OnTouchListener {
	/**
	 * Log tag used when printing the submit parameters; the touch handler logs under the literal
	 * "TAG" instead.
	 */
	protected static final String TAG = "AppoOrderActivity";
	/**
	 * Request codes that onActivityResult switches on: MAP fills the departure, MAP2 the
	 * destination, REQUEST_CONTACT the phone field.
	 */
	private static final int MAP = 100;
	private static final int MAP2 = 102;
	private static final int REQUEST_CONTACT = 101;
	/**
	 * Labels for tvType, indexed by onItemClick's position; the index maps to order_type as 0→"1",
	 * 1→"4", 2→"3", 3→"2".
	 */
	private String[] type = { "酒后代驾", "租车代驾", "长途代驾","商务代驾" };
	private Context mContext;
	private LocInfo mLocInfo;
	private Dialog dialog;
	private TextView tvType;
	private TextView tvAddr;
	private TextView pupo_tvAddr;
	private TextView tvStartTime;
	private TextView tvEndTime;
	private EditText tvNum;
	private EditText tvLongStart;
	private EditText tvLongEnd;
	private EditText tvPhone;
	private ImageView ivCut;
	private ImageView ivAdd;
	private ImageView ivContact;
	private ImageView linelong;
	private LinearLayout llLong;
	private LinearLayout end_addr_layout;
	private ImageView end_addr_layout_line;
	private LinearLayout llBussines;
	private LinearLayout ivPickAddr;
	private LinearLayout ivPickAddr2;
	private Button btnRecord;
	private ViewPager rotationView;
	private Button btnSubmit;
	private RelativeLayout relative_appoorder;
	private String tel;
	/**
	 * Departure coordinates start from the saved LocInfo and are replaced by a MAP result;
	 * submitOrder sends lon as the x value and lat as the y value.
	 */
	private String lat;
	private String lon;
	/**
	 * Filled only when submitting, from tvStartTime's text converted by DateUtil.stringToString.
	 */
	private String subscribe_time;
	/**
	 * Changed only by onItemClick; it decides which checks run on submit and which rows are
	 * visible.
	 */
	private String order_type = "1"; // 1:普通 2:商务 3：长途 4:租车代驾

	/**
	 * Scratch count parsed from tvNum each time the plus or minus button is pressed.
	 */
	private int num;
	private Dialog typeDialog;
	private double locx;
	private double locy;
	private String city;
	

	private String start_city;
	private String end_city;
	
	private long lastchangetime;
	private long nowtime;
	private PopupWindow pwRecord;
	private View recordView;
	
	/**
	 * Both are read from the form at submit time and then sent by submitOrder.
	 */
	private String driver_number;
	private String end_time;


	
	private String departure;
	private String destination;
	/**
	 * Set only by a MAP2 result, so they keep their initial value until a destination has been
	 * picked.
	 */
	private String destination_x;
	private String destination_y;
	private String address;

	private Button btn_ok;
	private Button btn_cancle;
	private Button btn_record;// 试听按钮
	private LinearLayout ll_btn;// 交互区域
	
	/**
	 * Becomes true on the first press of the record button; release and cancel stop the recorder
	 * only when it is true.
	 */
	private boolean isruning = false;
	/**
	 * Created on press when null and run on its own thread, then set to null on release so the
	 * next press builds a new recorder.
	 */
	private SpeexRecorder recorderInstance = null;
	private SpeexPlayer splayer = null;
	/**
	 * Message codes: 1 shows and 2 dismisses the loading dialog, ignoring any exception. 8 shows
	 * an address toast. 7 clears isClick and shows the pressed submit background, and 9 sets
	 * isClick and restores the normal one.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					proDialog.show();
				} catch (Exception e) {
				}
			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {
				}
			}else if (msg.what == 8) {
				Tools.toast(mContext, "请输入有效地址");
			}else if (msg.what ==7){
				isClick = false;
				btnSubmit.setBackgroundResource(R.drawable.appoorder_submit_press1);
			}else if (msg.what ==9){
				isClick = true;
				btnSubmit.setBackgroundResource(R.drawable.appoorder_sumbit_x);
			}
		}

	};
	private Dialog proDialog;
	/**
	 * Gate for the submit branch; it is false after the rental type is chosen (message 7), so
	 * submit then does nothing.
	 */
	private boolean isClick = true;
	/**
	 * Base64-style encoded recording from MediaUtil; it is replaced by "" if blank at submit and
	 * sent as "remark".
	 */
	private String voiceStr;
	private File voiceFile;
	/**
	 * Sent as "is_car"; only onItemClick position 1 sets it to "1".
	 */
	private String is_car = "0"; // 0:不是  1是租车代驾

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appoorder);
		// Application context, used for toasts, inflating the record popup and starting the picker
		// activities.
		mContext = getApplicationContext();
		mLocInfo = SharedPrefUtil.getLocInfo();
	// The coordinates are taken before findView so that a submit without an address pick still has
	// a departure position.
	lon = mLocInfo.lon;
	lat = mLocInfo.lat;
		findView();
	}

	private void findView() {
		relative_appoorder = (RelativeLayout) findViewById(R.id.appoorder);
		end_addr_layout = (LinearLayout) findViewById(R.id.end_addr_layout);
		end_addr_layout_line = (ImageView) findViewById(R.id.end_addr_layout_line);
		pupo_tvAddr = (TextView) findViewById(R.id.pupo_tvAddr);
		ivCut = (ImageView) findViewById(R.id.ivCut);
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		ivContact = (ImageView) findViewById(R.id.ivContact);
		ivPickAddr = (LinearLayout) findViewById(R.id.appoder_ivPickAddr);
		ivPickAddr2 = (LinearLayout) findViewById(R.id.appoder_ivPickAddr2);
		linelong = (ImageView) findViewById(R.id.linelong);
		tvNum = (EditText) findViewById(R.id.tvNum);
		// Starts the head count at 1 and puts the cursor after the text.
		tvNum.setText("1");
		String content = tvNum.getText().toString();
		tvNum.setSelection(content.length());

		tvAddr = (TextView) findViewById(R.id.tvAddr);
		// Keeps the layout's own text when the saved address is blank.
		if (!StringUtil.isBlank(mLocInfo.addr)) {
			tvAddr.setText(mLocInfo.addr);
		}

		tvPhone = (EditText) findViewById(R.id.tvPhone);
		// Prefills the phone with the logged-in user's number; a contact pick can replace it
		// later.
		if (SharedPrefUtil.checkLogin()) {
			tvPhone.setText(SharedPrefUtil.getLoginBean().tel); // 联系电话
		}
		
		

	
		tvType = (TextView) findViewById(R.id.tvType);

		tvStartTime = (TextView) findViewById(R.id.tvStartTime);
		// The default start text is DateUtil.converDate with offset 30 in "MM-dd HH:mm"; the end
		// default uses offset 270.
		String current_time =DateUtil.converDate("MM-dd HH:mm",30);
		tvStartTime.setText(current_time);
		// Opens the picker on ACTION_DOWN and returns true to consume every touch event. The
		// picker always gets the captured default string, not the field's current text.
		tvStartTime.setOnTouchListener(new OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					View view =  getLayoutInflater().inflate(R.layout.time_layout, null);
					 DateUtil.showDateTimePicker(AppoOrderActivity.this,view, tvStartTime,2,current_time,false);
				}
				return true;
			}
		});
		

		llBussines = (LinearLayout) findViewById(R.id.llBussines);

		tvEndTime = (TextView) findViewById(R.id.tvEndTime);
		// This local shadows the end_time field; the field itself is set from tvEndTime only at
		// submit.
		String end_time =DateUtil.converDate("MM-dd HH:mm",270);
		tvEndTime.setText(end_time);
	tvEndTime.setOnTouchListener(new OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					View view =  getLayoutInflater().inflate(R.layout.time_layout, null);
					 DateUtil.showDateTimePicker(AppoOrderActivity.this,view, tvEndTime,3,end_time,false);
				}
				return true;
			}
		});
		
		llLong = (LinearLayout) findViewById(R.id.llLong);
		tvLongStart = (EditText) findViewById(R.id.tvLongStart);
		// Both long-distance city fields default to the saved city name, or "上海" when that is
		// blank.
		tvLongStart.setText(!StringUtil.isBlank(SharedPrefUtil.getCityName())?SharedPrefUtil.getCityName():"上海");
		tvLongEnd = (EditText) findViewById(R.id.tvLongEnd);
		tvLongEnd.setText(!StringUtil.isBlank(SharedPrefUtil.getCityName())?SharedPrefUtil.getCityName():"上海");
		
		btnRecord = (Button) findViewById(R.id.btnRecord);
		// The record button uses this activity's onTouch, not a click, so recording follows press
		// and release.
		btnRecord.setOnTouchListener(this);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		ivCut.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		ivContact.setOnClickListener(this);
		tvNum.setOnClickListener(this);
		tvType.setOnClickListener(this);
		ivPickAddr.setOnClickListener(this);
		ivPickAddr2.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		// The loading dialog that handler messages 1 and 2 show and dismiss.
		proDialog = ProDialog.getLoadingDialog(this);
		

	}

	@SuppressLint("InlinedApi")
	private void popRecordView() {
		if (recordView == null) {
			recordView = LayoutInflater.from(mContext).inflate(R.layout.pop_record_view, null);
		}
		btn_record = (Button) recordView.findViewById(R.id.btn_record);
		ll_btn = (LinearLayout) recordView.findViewById(R.id.ll_btn);
		btn_cancle = (Button) recordView.findViewById(R.id.btn_cancle);
		btn_ok = (Button) recordView.findViewById(R.id.btn_ok);
		btn_record.setEnabled(false);
		btn_ok.setOnClickListener(new OnClickListener() {// 确定录音

					@Override
					public void onClick(View v) {
						// Only an existing file is encoded into voiceStr and then deleted; the
						// popup closes in either case.
						if (voiceFile.exists()) {
							voiceStr= MediaUtil.file2EncodedString(voiceFile);
							voiceFile.delete();
							btnRecord.setText("录音已完成");
						}
						pwRecord.dismiss();
					}
				});

		btn_record.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (voiceFile.exists()) {
					Tools.toast(mContext, "播放录音...");
					btn_record.setBackgroundResource(R.drawable.pause);
					// Each tap builds a new player on the recorded file path.
					splayer = new SpeexPlayer(voiceFile.getPath());
					splayer.startPlay();
				} else {
					Tools.toast(mContext, "录音文件不存在，请重新录音！");
				}

			}
		});

		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling deletes the file but leaves any voiceStr kept from an earlier
				// recording.
				if (voiceFile.exists()) {
					voiceFile.delete();
				}
				pwRecord.dismiss();
			}
		});
		pwRecord = new PopupWindow(recordView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Not focusable but closable by outside touches; it covers the whole screen, anchored to
		// the root layout.
		pwRecord.setFocusable(false);
		pwRecord.setOutsideTouchable(true);
		pwRecord.showAtLocation(relative_appoorder, Gravity.BOTTOM
				| Gravity.RIGHT | Gravity.TOP | Gravity.LEFT, 0, 0);
	}


	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.e("TAG", "MotionEvent.ACTION_DOWN"); // 按下
			Tools.toast(mContext, "开启录音...");
			isruning = true;
			voiceFile = new File(Environment.getExternalStorageDirectory().getPath() + "/yue_driver.spx");//默认路径为sd卡根目录
			if (voiceFile.exists()) {
				voiceFile.delete();
			}
			popRecordView();
			if (recorderInstance == null) {
				recorderInstance = new SpeexRecorder(voiceFile.getPath());
				Thread th = new Thread(recorderInstance);
				th.start();
			}
			recorderInstance.setRecording(true);
			break;
		case MotionEvent.ACTION_UP: // 抬起
			Log.e("TAG", "MotionEvent.ACTION_UP");
			if (isruning) {
				recorderInstance.setRecording(false);
				recorderInstance = null;
				ll_btn.setVisibility(View.VISIBLE);
				btn_record.setBackgroundResource(R.drawable.play);
				btn_record.setEnabled(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL: // 取消
			Log.e("TAG", "MotionEvent.ACTION_CANCEL");
			if (isruning) {
				recorderInstance.setRecording(false);
				recorderInstance = null;
				ll_btn.setVisibility(View.VISIBLE);
				btn_record.setBackgroundResource(R.drawable.play);
				btn_record.setEnabled(true);
			}
			break;
		}
		return false;
	}
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCut:
			// Parses through double and truncates, so "3" becomes 3 and the field shows 2; the
			// minimum is 1.
			num = (int) StringUtil.stringToDouble(tvNum.getText().toString());
			if (num > 1) {
				num--;
				tvNum.setText(String.valueOf(num));
			} else {
				Tools.toast(mContext, "预约人数不能少于1人");
			}
			break;

		case R.id.ivAdd:
			num = (int) StringUtil.stringToDouble(tvNum.getText().toString());
			// The plus button stops at 4: with "4" shown it only toasts.
			if (num < 4) {
				num++;
				tvNum.setText(String.valueOf(num));
			} else {
				Tools.toast(mContext, "一次预约人数最多不能超过4人");
			}
			break;

		case R.id.ivContact:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, REQUEST_CONTACT);

			break;

		// Reads every field, requires a non-blank count of at most 5 and a non-blank phone, and
		// applies type-specific checks. Type "3" needs an end city and a destination, for example
		// a blank tvLongEnd toasts "请输入终点" and returns. Types "1" and "2" skip those checks, and
		// type "4" never gets here because isClick is false.
		case R.id.btnSubmit:
			if (isClick) {
				subscribe_time = DateUtil.stringToString(tvStartTime.getText().toString().trim());
				end_time = DateUtil.stringToString(tvEndTime.getText().toString().trim());
				driver_number = tvNum.getText().toString().trim();
				if (StringUtil.isBlank(driver_number)) {
					Tools.toast(mContext, "预约人数不能少于1人");
					return;
				}
				if (StringUtil.stringToDouble(driver_number)>5) {
					Tools.toast(mContext, "一次预约人数最多不能超过5人");
					return;
				}
				tel = tvPhone.getText().toString().trim();
				departure = tvAddr.getText().toString().trim();
				start_city = tvLongStart.getText().toString().trim();
				end_city = tvLongEnd.getText().toString().trim();
				if (StringUtil.isBlank(tel)) {
					Tools.toast(mContext, "请输入联系电话！");
					return;
				}
				destination = pupo_tvAddr.getText().toString().trim();
				if(!order_type.equals("4")){
					if (!order_type.equals("3")) {// 非长途代驾
						String end_city = !StringUtil.isBlank(SharedPrefUtil.getCityName())?SharedPrefUtil.getCityName():"上海";
					} else {
						if (StringUtil.isBlank(end_city)) {
							Tools.toast(mContext, "请输入终点");
							return;
						}

						end_city = tvLongEnd.getText().toString().trim();
						if (!order_type.equals("2") && StringUtil.isBlank(destination)) {
							Tools.toast(mContext, "请输入目的地址");
							return;
						}
					}
				}
			

				// When logged in, a network check decides between the loading dialog plus
				// submitOrder and the no-network dialog; otherwise the login screen opens and
				// nothing is sent.
				if (SharedPrefUtil.checkLogin()) {
					if (NetUtil.checkNet(mContext)) {
						handler.sendMessage(handler.obtainMessage(1));
						submitOrder();
					} else {
						noNetWork = DialogUtil.noNetWork(this,onclick_listener);
					}
				} else {
					Intent intent1 = new Intent(mContext, CustomLoginActivity.class);
					startActivity(intent1);
				}

			}
			break;

		case R.id.appoder_ivPickAddr:
			// Both address rows reuse the shared intent field, and only the request code tells the
			// results apart.
			this.intent.setClass(mContext, AddressActivity.class);
			startActivityForResult(this.intent, MAP);
			break;
			
		case R.id.tvType:
			typeDialog = DialogUtil.orderTypeDialig(this, onclick_listener);
			break;
		case R.id.appoder_ivPickAddr2:
			this.intent.setClass(mContext, AddressActivity.class);
			startActivityForResult(this.intent, MAP2);
			break;
			
		// Reached from the busy dialog's button, which submitOrder binds to this activity. It
		// dials the service number from resources with ACTION_CALL and closes the screen.
		case R.id.btn_ok:
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.call_phone)));
			startActivity(callIntent);
			finish();
		    break;
		}
	}

	private Intent intent = new Intent();
	private Dialog noNetWork;
	/**
	 * 提交订单
	 */
	private void submitOrder() {
		// A missing recording is sent as an empty remark.
		if (StringUtil.isBlank(voiceStr)) {
			voiceStr = "";
		}
		// Only the business type requires an end time, and this check runs after the loading
		// dialog has been shown.
		if (order_type.equals("2")) {
			if (StringUtil.isBlank(end_time)) {
				Tools.toast(mContext, "请选择结束时间！");
				return;
			}
		} 

		String url = "Driver_order/Api/add_order";
		RequestParams params = new RequestParams();
		params.put("subscribe_time", subscribe_time);
		params.put("end_time", end_time);
		params.put("start_city", start_city);
		params.put("end_city", end_city);
		params.put("driver_number", driver_number);
		params.put("tel", tel);
		params.put("departure", departure);
		// The departure coordinates are sent under two pairs of keys, departur_x/y and
		// x_point/y_point, with the same values.
		params.put("departur_x", lon);
		params.put("departur_y", lat);
		params.put("x_point", lon);
		params.put("y_point", lat);
		params.put("order_type", order_type);
		params.put("destination", destination);
		params.put("destination_x", destination_x);
		params.put("destination_y", destination_y);
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("remark",voiceStr);
		params.put("is_subscribe", "1");
		params.put("is_car",is_car);    //0为不是租车代驾 1为租车代驾
		params.put("city_id",SharedPrefUtil.getCityId());
		Log.i(TAG, params.toString());
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				// handler is null only after onDestroy, so a response that arrives after the
				// screen closes is ignored.
				if (handler == null) {// 页面已关闭
					return;
				}
				handler.sendMessage(handler.obtainMessage(2));
				// The response is parsed into Bean.Common; ok() chooses between the success dialog
				// and the "driver busy" dialog.
				Bean.Common bean = JSON.parseObject(content, Bean.Common.class);
				if (bean.ok()) {
		                dialog = DialogUtil.addorderSuccess(AppoOrderActivity.this);
		                Button btnLookOrder = (Button) dialog.findViewById(R.id.btnLookOrder);
		                // The success dialog's button dials the service number and finishes; its
		                // close icon only finishes.
		                btnLookOrder.setOnClickListener(new OnClickListener() {

			                @Override
			                public void onClick(View arg0) {
				                dialog.dismiss();
				                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.call_phone)));
								startActivity(callIntent);
								finish();
			                }
		                });
		                
		    			ImageView iv_cancel = (ImageView) dialog.findViewById(R.id.iv_cancel);
						iv_cancel.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
				} else {
					Button btn_ok = (Button) DialogUtil.chargeSuccesse(AppoOrderActivity.this, R.drawable.add_order_sure_bg, R.drawable.appeal_cancel, "司机繁忙，您可以联系客服解决或稍后再试。", AppoOrderActivity.this).findViewById(R.id.btn_ok);
					btn_ok.setText("联系客服");
					btn_ok.setOnClickListener(AppoOrderActivity.this);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				if (handler == null) {// 页面已关闭
					return;
				}
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(getApplicationContext());
			}
		});
	}
	/**
	 * 切换订单类型并更新界面
	 * @param position
	 */
	public void onItemClick(int position) {
		switch (position) {
		case 0:
			handler.sendMessage(handler.obtainMessage(9));
			llBussines.setVisibility(View.GONE);
			llLong.setVisibility(View.GONE);
			linelong.setVisibility(View.GONE);
			end_addr_layout.setVisibility(View.VISIBLE);
			end_addr_layout_line.setVisibility(View.VISIBLE);
			order_type = "1";
			is_car = "0";
			break;
		case 1:
			handler.sendMessage(handler.obtainMessage(7));
			llBussines.setVisibility(View.GONE);
			llLong.setVisibility(View.GONE);
			linelong.setVisibility(View.GONE);
			end_addr_layout.setVisibility(View.VISIBLE);
			end_addr_layout_line.setVisibility(View.GONE);
			order_type = "4";
			is_car = "1";
			break;
		case 2:
			handler.sendMessage(handler.obtainMessage(9));
			llBussines.setVisibility(View.GONE);
			llLong.setVisibility(View.VISIBLE);
			linelong.setVisibility(View.VISIBLE);
			end_addr_layout.setVisibility(View.VISIBLE);
			end_addr_layout_line.setVisibility(View.VISIBLE);
			order_type = "3";
			is_car = "0";
			break;
		case 3:
			handler.sendMessage(handler.obtainMessage(9));
			llBussines.setVisibility(View.VISIBLE);
			llLong.setVisibility(View.GONE);
			linelong.setVisibility(View.VISIBLE);
			end_addr_layout.setVisibility(View.GONE);
			end_addr_layout_line.setVisibility(View.GONE);
			order_type = "2";
			is_car = "0";
			break;
			
		default:
			break;
		}
		tvType.setText(type[position]);
	}
	
	private Bundle bundle;



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// MAP fills the departure address and coordinates, MAP2 the destination.
		if (RESULT_OK == resultCode && null != data) {
			switch (requestCode) {
			// "loc_x" becomes lon and "loc_y" becomes lat, both as strings, and the address text
			// replaces tvAddr.
			case MAP:
				bundle = data.getExtras();
				city = bundle.getString("city");
				address = bundle.getString("addr");
				locx = bundle.getDouble("loc_x");
				locy = bundle.getDouble("loc_y");
				lon=  String.valueOf(locx);
				lat=  String.valueOf(locy);
				tvAddr.setText(address);
				break;
			case REQUEST_CONTACT:
				try {
					// The contact Uri is queried and FileUtil extracts the number; on any
					// exception the trace is printed and the phone field stays unchanged.
					Cursor cursor = managedQuery(data.getData(), null, null, null, null);
					ContentResolver contentResolver = getContentResolver();
					String phoneNumber =FileUtil.getContactInfo(data, cursor, contentResolver);
					tvPhone.setText(phoneNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case MAP2:
				bundle = data.getExtras();
				city = bundle.getString("city");
				address = bundle.getString("addr");
				locx = bundle.getDouble("loc_x");
				locy = bundle.getDouble("loc_y");
				// Same extras as MAP, but they fill the destination coordinates and pupo_tvAddr
				// instead of the departure.
				destination_x = String.valueOf(locx);
				destination_y = String.valueOf(locy);
				pupo_tvAddr.setText(address);
				break;

			default:
				break;
			}
		}
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			recorderInstance = null;
			splayer = null;
			handler = null;

		} catch (Exception e) {

		}
	}
	public static final int STOPPED = 0;
	public static final int RECORDING = 1;
	protected static final int SCAN_LODING = 0;
	
	
	/***
	 * 订单类型对话框及无网络对话框的点击监听
	 */
	private OnClickListener onclick_listener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			// The four order-item ids map to positions 0 to 3, and the type dialog is dismissed
			// after each. Both iv_cancel and btnRelink only close the no-network dialog.
			switch (v.getId()) {
			case  R.id.order_item_layout_1:
				onItemClick(0);
				typeDialog.dismiss();
				break;
			case  R.id.order_item_layout_2:
				onItemClick(1);
				typeDialog.dismiss();
				break;
			case  R.id.order_item_layout_3:
				onItemClick(2);
				typeDialog.dismiss();
				break;
			case  R.id.order_item_layout_4:
				onItemClick(3);
				typeDialog.dismiss();
				break;
			case R.id.iv_cancel:
				noNetWork.dismiss();
				break;
			case R.id.btnRelink:
				noNetWork.dismiss();
				break;
			default:
				break;
			}

		}
		
	};


}
