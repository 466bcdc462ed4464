/*
 * Builds a driver order form: a driver count, a contact phone, a start address and, when the
 * switch is on, up to five extra name and phone rows. It then submits the order and waits for a
 * driver to accept it. Submit checks login and network, shows a loading dialog and calls
 * checkCoupon, which either shows a coupon dialog or goes straight to submitOrder. On success,
 * waitOrderDialog starts a 60-second MyCount countdown, a spinner and a thread that polls the
 * order status every 10 seconds while isCount stays true. The Handler runs UI work by message
 * code: 1/2 show or hide loading, 3/4 report a cancel result, 7 applies a typed count, 8/9 report
 * a timeout or an accepted order, 16/17 follow those after 3 seconds, and 18 picks a default
 * coupon. Back or iv_cancel opens subeditDialog, which sends a cancel reason or resumes waiting
 * from secondsLeft.
 */
package com.brinedor.activity.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.brinedor.R;
import com.brinedor.activity.adapter.CouponAdapter;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.bean.Bean;
import com.brinedor.bean.CouponBean;
import com.brinedor.bean.LocInfo;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.DateUtil;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.FileUtil;
import com.brinedor.util.NetUtil;
import com.brinedor.util.ProDialog;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.util.StringUtil;
import com.brinedor.util.Tools;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class DrinkDriverActivity extends Activity implements OnClickListener {
	/**
	 * Request codes for startActivityForResult: CONTACT fills the main phone field, CONTACT1 to
	 * CONTACT5 fill the phone of the matching contact row, and MAP receives the AddressActivity
	 * result.
	 */
	private static final int CONTACT = 0;
	private static final int CONTACT1 = 1;
	private static final int CONTACT2 = 2;
	private static final int CONTACT3 = 3;
	private static final int CONTACT4 = 4;
	private static final int CONTACT5 = 5;
	private static final int MAP = 10;// 地图地址标识

	private ImageView ivCut, ivAdd, ivContact, ivSwitch, ivPickAddr;

	/**
	 * line1 to line4 are toggled so that exactly count minus one of them are visible for count
	 * rows; line6 is shown only while the contact area llOppen is open.
	 */
	private ImageView ivContact1, ivContact2, ivContact3, ivContact4,
			ivContact5, line1, line2, line3, line4, line6;
	private EditText tvName1, tvPhoneNum1, tvName2, tvPhoneNum2, tvName3,
			tvPhoneNum3, tvName4, tvPhoneNum4, tvName5, tvPhoneNum5;
	private EditText tvNum, tvPhone;
	private TextView tvAddr;
	private LinearLayout tvStartTime, llOppen, link1, link2, link3, link4,
			link5;
	private Button btnSubmit;
	private Cursor cursor;
	private ContentResolver contentResolver;
	private String phoneNumber;
	private UserBean.data loginBean;
	/**
	 * Toggled by ivSwitch; when true, submitOrder sends is_other "1" together with the contact
	 * rows in telJson.
	 */
	private boolean isOppen = false;
	private String is_others = "0";// 是否是代约订单
	/**
	 * driver_number and tel are re-read from tvNum and tvPhone on submit; departure is re-read
	 * from tvAddr; content holds the last tvNum text and is used to put the cursor at its end.
	 */
	private String driver_number, tel, departure, content;
	/**
	 * Start coordinates sent as departur_x/departur_y and again as x_point/y_point; they come from
	 * locInfo.lon/lat at start or from the map result.
	 */
	private String departur_x, departur_y;// 起点经纬度
	private String contactsJson = "", telJson = "";

	/**
	 * An empty string sends no coupon. It is set by tapping a coupon or by message 18, and cleared
	 * by btnCancel.
	 */
	private String coupon_id = "";
	/**
	 * Set when the back key paused the countdown; the cancel dialog's cancel button only builds a
	 * new MyCount when this is true.
	 */
	private boolean isStoped = false;
	/**
	 * Whole seconds left at the last MyCount tick, parsed back from the timer text.
	 */
	private int secondsLeft;
	private Animation operatingAnim;

	/**
	 * Rows gathered by setData for one submit; cleared after serialization and whenever the count
	 * or the switch changes.
	 */
	private List<TelData> lists = null;

	private Dialog coupon_dialog, cancelOrderDialog, noNetWork;
	private MyCount myCount;
	private CouponAdapter adapter;

	private String driver_name = "";

	private ProgressDialog pd;
	private Context mContext;

	/**
	 * Shared by message 7 and the ivCut/ivAdd handlers as the parsed driver count.
	 */
	private int num;
	/**
	 * Gates message 7: afterTextChanged sets it, and message 7 clears it after handling the count
	 * once.
	 */
	private boolean isEdit = true;// 预约人数一次性输入处理
	private Dialog wait_dialog;
	private Dialog proDialog;

	/**
	 * Server id of the placed order, set from the submit reply and used for polling, reset and
	 * cancellation.
	 */
	private String order_id = "";

	/**
	 * Both buttons of the no-network dialog only dismiss it; nothing is retried.
	 */
	private OnClickListener onclick_listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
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

	/**
	 * One contact row for the JSON sent as data. setData stores the trimmed text, or an empty
	 * string when the field is blank.
	 */
	private class TelData {

		public String name;
		public String tel;
	}

	private String city = "";

	/**
	 * Keeps a single selection: the map is cleared and then holds only the tapped position, and
	 * isFirst=false stops message 18 from overwriting the user's choice.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			CouponBean.Data data = (CouponBean.Data) adapter.getItem(position);

			adapter.map.clear();

			adapter.map.put(position, data.coupon_id);

			adapter.isFirst = false;
			coupon_id = data.coupon_id;
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * True while the wait dialog is waiting. It lets back or iv_cancel open the cancel dialog only
	 * once, until that dialog's cancel button sets it again; an accepted order clears it.
	 */
	private boolean isOrdering = true;

	/**
	 * On back while waiting, it stops the countdown and marks it as paused so it can be resumed,
	 * then opens the cancel dialog. It returns false, so the key is not consumed.
	 */
	private DialogInterface.OnKeyListener onkey_listener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && isOrdering) {
				isOrdering = false;
				isStoped = true;
				myCount.cancel();
				subeditDialog(order_id);
			}
			return false;
		}

	};

	/**
	 * Loop condition of the polling thread. It is cleared on acceptance, on countdown finish and
	 * in onDestroy.
	 */
	private boolean isCount = true;
	/**
	 * Created with the activity on the main thread, so messages sent from network callbacks, the
	 * timer and the polling thread run their view updates there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {// 显示加载对话框
				try {
					// Exceptions from showing or dismissing the loading dialog are swallowed, so a
					// failed dialog call does not stop message handling.
					proDialog.show();
				} catch (Exception e) {

				}

			} else if (msg.what == 2) {
				try {
					proDialog.dismiss();
				} catch (Exception e) {

				}

			} else if (msg.what == 3) {// 取消订单成功
				// Cancel succeeded: the cancel dialog closes and the activity finishes, but only
				// if the dialog was created.
				if (cancelOrderDialog != null) {
					cancelOrderDialog.dismiss();
					Tools.toast(getApplicationContext(), "取消成功");
					finish();
				}
			} else if (msg.what == 4) {
				if (cancelOrderDialog != null) {
					Tools.toast(getApplicationContext(), "取消失败");
				}
			}

			else if (msg.what == 7) {// 人数输入触发

				if (isEdit) {
					// Typed text is applied once per edit. For example, "3" gives num 3, so link1
					// to link3 and line1 to line2 become visible. Any value outside 1 to 5 only
					// shows the toast, and isEdit is still cleared.
					num = Integer.parseInt(tvNum.getText().toString());
					if (num > 0 && num < 6) {
						tvNum.setText(String.valueOf(num));

						// The layout rule for count n is that link1..n are visible and line1..n-1
						// are visible, so n=1 shows one row and no lines.
						switch (num) {
						case 1:
							link1.setVisibility(View.VISIBLE);
							link2.setVisibility(View.GONE);
							link3.setVisibility(View.GONE);
							link4.setVisibility(View.GONE);
							link5.setVisibility(View.GONE);

							line1.setVisibility(View.GONE);
							line2.setVisibility(View.GONE);
							line3.setVisibility(View.GONE);
							line4.setVisibility(View.GONE);
							break;
						case 2:
							link1.setVisibility(View.VISIBLE);
							link2.setVisibility(View.VISIBLE);
							link3.setVisibility(View.GONE);
							link4.setVisibility(View.GONE);
							link5.setVisibility(View.GONE);

							line1.setVisibility(View.VISIBLE);
							line2.setVisibility(View.GONE);
							line3.setVisibility(View.GONE);
							line4.setVisibility(View.GONE);
							break;
						case 3:
							link1.setVisibility(View.VISIBLE);
							link2.setVisibility(View.VISIBLE);
							link3.setVisibility(View.VISIBLE);
							link4.setVisibility(View.GONE);
							link5.setVisibility(View.GONE);

							line1.setVisibility(View.VISIBLE);
							line2.setVisibility(View.VISIBLE);
							line3.setVisibility(View.GONE);
							line4.setVisibility(View.GONE);
							break;
						case 4:
							link1.setVisibility(View.VISIBLE);
							link2.setVisibility(View.VISIBLE);
							link3.setVisibility(View.VISIBLE);
							link4.setVisibility(View.VISIBLE);
							link5.setVisibility(View.GONE);

							line1.setVisibility(View.VISIBLE);
							line2.setVisibility(View.VISIBLE);
							line3.setVisibility(View.VISIBLE);
							line4.setVisibility(View.GONE);
							break;
						case 5:
							link1.setVisibility(View.VISIBLE);
							link2.setVisibility(View.VISIBLE);
							link3.setVisibility(View.VISIBLE);
							link4.setVisibility(View.VISIBLE);
							link5.setVisibility(View.VISIBLE);

							line1.setVisibility(View.VISIBLE);
							line2.setVisibility(View.VISIBLE);
							line3.setVisibility(View.VISIBLE);
							line4.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

					} else {
						Toast.makeText(mContext, "预约人数不能少于1人,最多5人",
								Toast.LENGTH_SHORT).show();
					}

					isEdit = false;
				}

			} else if (msg.what == 8) {

				// Countdown ended with no acceptance: the spinner stops, the status text changes,
				// orderResetting is called for this order, and message 16 follows 3 seconds later.
				DialogUtil.rotationImg.clearAnimation();

				DialogUtil.tvOrderStatus.setText("附近无司机接单，正在为您转播400客服电话！");

				YueDriverHelper.orderResetting(order_id);

				handler.sendMessageDelayed(handler.obtainMessage(16), 3000);

			} else if (msg.what == 9) {

				// Order accepted: the spinner stops, the status text changes, and message 17
				// follows 3 seconds later.
				DialogUtil.rotationImg.clearAnimation();

				DialogUtil.tvOrderStatus.setText("司机已接单，即将与您联系");

				handler.sendMessageDelayed(handler.obtainMessage(17), 3000);

			}

			else if (msg.what == 16) {

				if (wait_dialog != null) {
					wait_dialog.dismiss();
				}

				// ACTION_CALL dials the number in R.string.call_phone directly, which needs the
				// CALL_PHONE permission; the activity then finishes.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:"
								+ getResources().getString(R.string.call_phone)));
				startActivity(callIntent);
				finish();
			}

			else if (msg.what == 17) {

				if (wait_dialog != null) {
					wait_dialog.dismiss();
				}
				// Opens the order list and finishes this form.
				Intent intent = new Intent(mContext, MyOrderActivity.class);
				startActivity(intent);
				finish();
			}

			else if (msg.what == 18) {
				// Sent 2 seconds after the coupon dialog opens; if nothing was tapped yet,
				// coupon_id takes whatever the adapter's shared map holds for position 0.
				if (adapter.isFirst) {
					coupon_id = CouponAdapter.map.get(0);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_drink_driver_order);
		mContext = getApplicationContext();
		// loginBean and locInfo must be loaded before fillView, which reads locInfo.addr and
		// loginBean.tel.
		loginBean = SharedPrefUtil.getLoginBean();
		locInfo = SharedPrefUtil.getLocInfo();
		departur_x = locInfo.lon;
		departur_y = locInfo.lat;
		departure = locInfo.addr;

		fillView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		// 停止订单状态轮询
		isCount = false;
		try {
			if (myCount != null) {
				myCount.cancel();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Binds the form views and registers this activity as click listener on the count buttons,
	 * contact pickers, switch, address picker and submit. Other ids handled in onClick come from
	 * dialogs built with this activity as listener.
	 */
	private void fillView() {
		proDialog = ProDialog.getLoadingDialog(this);
		ivCut = (ImageView) findViewById(R.id.ivCut);
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		ivContact = (ImageView) findViewById(R.id.ivContact);
		ivSwitch = (ImageView) findViewById(R.id.ivSwitch);
		ivPickAddr = (ImageView) findViewById(R.id.ivPickAddr);
		tvNum = (EditText) findViewById(R.id.tvNum);
		// The initial "1" is set before the TextWatcher is added, so it does not trigger message
		// 7.
		tvNum.setText("1");
		content = tvNum.getText().toString();
		tvNum.setSelection(content.length());
		tvNum.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change, including setText from ivCut/ivAdd or message 7 itself,
				// re-arms message 7.
				isEdit = true;// 可以开始处理输入

				content = tvNum.getText().toString();

				// Blank text, as when the user deletes the digit, sends nothing, so the visible
				// rows keep their last layout.
				if (!StringUtil.isBlank(content)) {
					tvNum.setSelection(content.length());

					handler.sendMessage(handler.obtainMessage(7));
				}

			}
		});

		tvAddr = (TextView) findViewById(R.id.tvAddr);
		tvAddr.setText(locInfo.addr);

		tvPhone = (EditText) findViewById(R.id.tvPhone);

		if (SharedPrefUtil.checkLogin()) {
			tvPhone.setText(loginBean.tel);
		}

		lists = new ArrayList<TelData>();

		// This is only a default; submit replaces tel with the tvPhone text.
		tel = loginBean.tel;

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		llOppen = (LinearLayout) findViewById(R.id.llOppen);

		link1 = (LinearLayout) findViewById(R.id.link1);
		link2 = (LinearLayout) findViewById(R.id.link2);
		link3 = (LinearLayout) findViewById(R.id.link3);
		link4 = (LinearLayout) findViewById(R.id.link4);
		link5 = (LinearLayout) findViewById(R.id.link5);

		line1 = (ImageView) findViewById(R.id.line1);
		line2 = (ImageView) findViewById(R.id.line2);
		line3 = (ImageView) findViewById(R.id.line3);
		line4 = (ImageView) findViewById(R.id.line4);
		line6 = (ImageView) findViewById(R.id.line6);
		// Starts hidden to match the closed switch (isOppen false).
		line6.setVisibility(View.GONE);

		tvName1 = (EditText) findViewById(R.id.tvName1);
		tvPhoneNum1 = (EditText) findViewById(R.id.tvPhoneNum1);
		ivContact1 = (ImageView) findViewById(R.id.ivContact1);

		tvName2 = (EditText) findViewById(R.id.tvName2);
		tvPhoneNum2 = (EditText) findViewById(R.id.tvPhoneNum2);
		ivContact2 = (ImageView) findViewById(R.id.ivContact2);

		tvName3 = (EditText) findViewById(R.id.tvName3);
		tvPhoneNum3 = (EditText) findViewById(R.id.tvPhoneNum3);
		ivContact3 = (ImageView) findViewById(R.id.ivContact3);

		tvName4 = (EditText) findViewById(R.id.tvName4);
		tvPhoneNum4 = (EditText) findViewById(R.id.tvPhoneNum4);
		ivContact4 = (ImageView) findViewById(R.id.ivContact4);

		tvName5 = (EditText) findViewById(R.id.tvName5);
		tvPhoneNum5 = (EditText) findViewById(R.id.tvPhoneNum5);
		ivContact5 = (ImageView) findViewById(R.id.ivContact5);

		ivCut.setOnClickListener(this);
		ivAdd.setOnClickListener(this);

		ivContact.setOnClickListener(this);
		ivContact1.setOnClickListener(this);
		ivContact2.setOnClickListener(this);
		ivContact3.setOnClickListener(this);
		ivContact4.setOnClickListener(this);
		ivContact5.setOnClickListener(this);

		ivSwitch.setOnClickListener(this);

		tvNum.setOnClickListener(this);
		ivPickAddr.setOnClickListener(this);

		btnSubmit.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Fills an empty phone field with the login number, e.g. after returning from
		// CustomLoginActivity.
		try {
			loginBean = SharedPrefUtil.getLoginBean();
			if (StringUtil.isBlank(tvPhone.getText().toString()))
				tvPhone.setText(loginBean.tel);
		} catch (Exception e) {
		}
	}

	private LocInfo locInfo;

	/**
	 * Builds the add_order request from fields read at submit. order_type is always "1" and is_car
	 * "0", and the start coordinates go twice. When the contact area is open, setOtherDate gathers
	 * as many contact rows as driver_number; for example, "2" sends rows 1 and 2.
	 */
	private void submitOrder() {
		String url = "Driver_order/Api/add_order";
		RequestParams params = new RequestParams();
		params.put("driver_number", driver_number);
		params.put("tel", !StringUtil.isBlank(tel) ? tel : "");
		params.put("departure", departure);
		params.put("departur_x", departur_x);
		params.put("departur_y", departur_y);
		params.put("x_point", departur_x);
		params.put("y_point", departur_y);
		params.put("order_type", "1");
		params.put("is_car", "0");
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		params.put("coupon_id", coupon_id);

		Log.i("TAG", coupon_id + "提交订单");

		params.put("city_id", SharedPrefUtil.getCityId());
		if (isOppen) {
			is_others = "1";
			setOtherDate(driver_number);
			params.put("data", telJson);// name and tel
		} else {
			is_others = "0";
		}
		params.put("is_other", is_others);

		// telJson was already serialized, so clearing here only makes the next submit rebuild the
		// rows from the fields.
		lists.clear();

		Log.i("TAG", "http://www.app.example/Api.php/" + url + "?"
				+ params.toString());
		// Both outcomes first hide the loading dialog via message 2. An ok reply stores r.data as
		// order_id and starts waiting; otherwise the coupon dialog closes and a failure dialog
		// appears.
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Bean.Common r = JSON.parseObject(response, Bean.Common.class);
				if (r.ok()) {
					if (coupon_dialog != null) {
						coupon_dialog.dismiss();
					}
					order_id = r.data;
					waitOrderDialog(r.data);
				} else {
					if (coupon_dialog != null) {
						coupon_dialog.dismiss();
					}

					DialogUtil.onFailureDialog(DrinkDriverActivity.this);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				DialogUtil.onFailureDialog(DrinkDriverActivity.this);
			}
		});

	}

	/**
	 * Maps a count of 1 to 5 to the row flags for setData. Any other value adds no rows and leaves
	 * telJson as it was.
	 */
	private void setOtherDate(String num) {

		switch (Integer.parseInt(num)) {
		case 1:
			setData(true, false, false, false, false);
			break;
		case 2:
			setData(true, true, false, false, false);
			break;
		case 3:
			setData(true, true, true, false, false);
			break;
		case 4:
			setData(true, true, true, true, false);
			break;
		case 5:
			setData(true, true, true, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Appends one TelData per set flag, in row order, then serializes the whole list. Flags (true,
	 * true, false, false, false) give a two-element JSON array from rows 1 and 2.
	 */
	private void setData(boolean firstFlag, boolean secFlag, boolean thidFlag,
			boolean foursFlag, boolean fivesFlag) {
		String name;
		String tel;
		if (firstFlag) {
			TelData data = new TelData();
			name = tvName1.getText().toString().trim();
			data.name = !StringUtil.isBlank(name) ? name : "";
			tel = tvPhoneNum1.getText().toString().trim();
			data.tel = !StringUtil.isBlank(tel) ? tel : "";
			lists.add(data);
		}
		// 二个
		if (secFlag) {
			TelData data = new TelData();
			name = tvName2.getText().toString().trim();
			data.name = !StringUtil.isBlank(name) ? name : "";
			tel = tvPhoneNum2.getText().toString().trim();
			data.tel = !StringUtil.isBlank(tel) ? tel : "";
			lists.add(data);
		}
		// 三个
		if (thidFlag) {
			TelData data = new TelData();
			name = tvName3.getText().toString().trim();
			data.name = !StringUtil.isBlank(name) ? name : "";
			tel = tvPhoneNum3.getText().toString().trim();
			data.tel = !StringUtil.isBlank(tel) ? tel : "";
			lists.add(data);
		}
		// 四个
		if (foursFlag) {
			TelData data = new TelData();
			name = tvName4.getText().toString().trim();
			data.name = !StringUtil.isBlank(name) ? name : "";
			tel = tvPhoneNum4.getText().toString().trim();
			data.tel = !StringUtil.isBlank(tel) ? tel : "";
			lists.add(data);
		}
		// 五个
		if (fivesFlag) {
			TelData data = new TelData();
			name = tvName5.getText().toString().trim();
			data.name = !StringUtil.isBlank(name) ? name : "";
			tel = tvPhoneNum5.getText().toString().trim();
			data.tel = !StringUtil.isBlank(tel) ? tel : "";
			lists.add(data);
		}
		telJson = JSON.toJSON(lists).toString();
	}

	/**
	 * on click 事件
	 */

	@Override
	public void onClick(View v) {
		// One Intent shared by the contact-pick and map cases; the other cases ignore it.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ivCut:
			// Rows are cleared so a changed count rebuilds them at submit. The setText below also
			// fires message 7, which reapplies the same layout.
			lists.clear();
			num = Integer.parseInt(tvNum.getText().toString());
			// Decrements only above 1; for example, 3 becomes 2, showing link1 and link2 with
			// line1.
			if (num > 1) {
				--num;
				tvNum.setText(String.valueOf(num));

				switch (num) {
				case 1:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.GONE);
					link3.setVisibility(View.GONE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 2:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.GONE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 3:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 4:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.VISIBLE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.GONE);
					break;
				case 5:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.VISIBLE);
					link5.setVisibility(View.VISIBLE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}

			} else {
				Toast.makeText(mContext, "预约人数不能少于1人", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.ivAdd:
			lists.clear();
			num = Integer.parseInt(tvNum.getText().toString());
			// Increments only below 4, so these buttons reach at most 4; submit also rejects
			// counts above 4.
			if (num < 4) {
				++num;

				tvNum.setText(String.valueOf(num));

				switch (num) {
				case 1:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.GONE);
					link3.setVisibility(View.GONE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.GONE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 2:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.GONE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.GONE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 3:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.GONE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.GONE);
					line4.setVisibility(View.GONE);
					break;
				case 4:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.VISIBLE);
					link5.setVisibility(View.GONE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.GONE);
					break;
				case 5:
					link1.setVisibility(View.VISIBLE);
					link2.setVisibility(View.VISIBLE);
					link3.setVisibility(View.VISIBLE);
					link4.setVisibility(View.VISIBLE);
					link5.setVisibility(View.VISIBLE);

					line1.setVisibility(View.VISIBLE);
					line2.setVisibility(View.VISIBLE);
					line3.setVisibility(View.VISIBLE);
					line4.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			} else {
				Tools.toast(mContext, "一次预约人数最多不能超过4人");
			}
			break;
		case R.id.ivContact:
			// Opens the system contact picker; the result comes back in onActivityResult under the
			// request code given here.
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT);
			break;
		case R.id.ivPickAddr:
			intent.setClass(mContext, AddressActivity.class);
			startActivityForResult(intent, MAP);
			break;
		case R.id.ivSwitch:
			// Closing drops gathered rows and telJson and hides the contact area. Opening only
			// shows it, because rows are read from the fields at submit.
			if (isOppen) {
				lists.clear();
				telJson = null;
				ivSwitch.setBackgroundResource(R.drawable.appoorder_close);
				isOppen = false;
				is_others = "0";
				llOppen.setVisibility(View.GONE);
				line6.setVisibility(View.GONE);
			} else {
				ivSwitch.setBackgroundResource(R.drawable.appoorder_oppen);
				isOppen = true;
				is_others = "1";
				llOppen.setVisibility(View.VISIBLE);
				line6.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.ivContact1:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT1);
			break;
		case R.id.ivContact2:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT2);
			break;
		case R.id.ivContact3:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT3);
			break;
		case R.id.ivContact4:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT4);
			break;
		case R.id.ivContact5:
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/contact");
			startActivityForResult(intent, CONTACT5);
			break;
		case R.id.btnSubmit:
			// The steps are: login check, count validation, read phone and address, network check,
			// loading dialog, then checkCoupon. Without login, CustomLoginActivity opens and
			// onResume later refills the phone.
			if (SharedPrefUtil.checkLogin()) {
				driver_number = tvNum.getText().toString().trim();
				if (StringUtil.isBlank(driver_number)) {
					Tools.toast(mContext, "请设置司机人数");
					return;
				} else if (Integer.parseInt(driver_number) > 4) {
					Tools.toast(mContext, "一次预约人数最多不能超过4人");
					return;
				}
				tel = tvPhone.getText().toString().trim();
				departure = tvAddr.getText().toString().trim();

				if (NetUtil.checkNet(mContext)) {
					handler.sendMessage(handler.obtainMessage(1));
					checkCoupon();
				} else {
					noNetWork = DialogUtil.noNetWork(this, onclick_listener);
				}
			} else {
				Intent intent1 = new Intent(mContext, CustomLoginActivity.class);
				startActivity(intent1);
			}
			break;
		// Submits without a coupon by clearing coupon_id first.
		case R.id.btnCancel:
			if (NetUtil.checkNet(mContext)) {
				handler.sendMessage(handler.obtainMessage(1));
				coupon_id = "";
				submitOrder();
			} else {
				noNetWork = DialogUtil.noNetWork(this, onclick_listener);
			}
			break;
		case R.id.iv_cancel:
			// Opens the cancel dialog without pausing the countdown (isStoped stays false), so its
			// cancel button later resumes waiting on the running timer instead of building a new
			// one.
			wait_dialog.dismiss();
			if (isOrdering) {
				isOrdering = false;
				subeditDialog(order_id);
			}

			break;

		// Submits with whatever coupon_id is selected at that moment.
		case R.id.btnOrderOk:
			if (NetUtil.checkNet(mContext)) {
				handler.sendMessage(handler.obtainMessage(1));
				submitOrder();
			} else {
				noNetWork = DialogUtil.noNetWork(this, onclick_listener);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 返回联系人信息
	 */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers or results without data are ignored.
		if (Activity.RESULT_OK == resultCode && null != data) {
			String address;
			switch (requestCode) {
			case CONTACT:
				// Only the CONTACT case also updates tel; the row cases fill just their phone
				// field.
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tel = phoneNumber;
				tvPhone.setText(phoneNumber);
				break;
			case CONTACT1:
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhoneNum1.setText(phoneNumber);
				break;
			case CONTACT2:
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhoneNum2.setText(phoneNumber);
				break;
			case CONTACT3:
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhoneNum3.setText(phoneNumber);
				break;
			case CONTACT4:
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhoneNum4.setText(phoneNumber);
				break;
			case CONTACT5:
				cursor = managedQuery(data.getData(), null, null, null, null);
				contentResolver = getContentResolver();
				phoneNumber = FileUtil.getContactInfo(data, cursor,
						contentResolver);
				tvPhoneNum5.setText(phoneNumber);
				break;
			case MAP:
				// The map result carries city, addr, loc_x and loc_y. departure is not set here
				// because submit re-reads it from tvAddr.
				Bundle bundle = data.getExtras();
				city = bundle.getString("city");
				address = bundle.getString("addr");
				double locx = bundle.getDouble("loc_x");
				double locy = bundle.getDouble("loc_y");
				departur_x = String.valueOf(locx);
				departur_y = String.valueOf(locy);
				tvAddr.setText(address);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 检查当前是否有可用红包
	 */

	private void checkCoupon() {
		RequestParams params = new RequestParams();
		params.put("user_id", SharedPrefUtil.getLoginBean().user_id);
		YueDriverHelper.post("Coupon/Api/user_coupon", params,
				new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						CouponBean r = JSON.parseObject(response,
								CouponBean.class);
						if (r.ok()) {
							handler.sendMessage(handler.obtainMessage(2));
							addOrderSure(r.data);
						} else {
							submitOrder();
						}

					};

					@Override
					public void onFailure(Throwable e, String response) {
						handler.sendMessage(handler.obtainMessage(2));
						Tools.toastFailure(mContext);
					}
				});

	}

	/**
	 * 获取订单状态
	 * 
	 * @param order_id
	 */

	private void getOrderStatus(String order_id) {
		RequestParams params = new RequestParams();
		params.put("order_id", order_id);
		YueDriverHelper.post("Driver_Order/Api/get_order_status", params,
				new AsyncHttpResponseHandler() {

					public void onSuccess(String response) {
						CouponBean r = JSON.parseObject(response,
								CouponBean.class);
						if (r.ok()) {

							isCount = false;

							isOrdering = false;
							myCount.cancel();

							handler.sendMessage(handler.obtainMessage(9));

						}
					};

					@Override
					public void onFailure(Throwable e, String response) {
						Tools.toastFailure(mContext);
					}
				});

	}

	/**
	 * The coupon dialog gets this activity as click listener, so its buttons reach onClick;
	 * message 18 sets a default coupon 2 seconds later.
	 */
	public void addOrderSure(List<CouponBean.Data> data) {

		adapter = new CouponAdapter(getApplicationContext(), data);

		coupon_dialog = DialogUtil.addOrderSure(this, this, adapter,
				itemClickListener);
		// 默认选中第一个可用红包
		handler.sendMessageDelayed(handler.obtainMessage(18), 2000);
	}

	// 打开获取订单状态的dialog
	private void waitOrderDialog(String order_id) {
		// The DialogUtil text views filled below are used only after addOrderDialog. The countdown
		// runs 60000 ms with 1000 ms ticks, changeProgress sets operatingAnim, which the cancel
		// dialog reuses, and polling starts last.
		wait_dialog = DialogUtil.addOrderDialog(this, this, onkey_listener);
		DialogUtil.tvAddOrderTime.setText(DateUtil
				.getTime("下单时间：yyyy-MM-dd HH:mm"));
		DialogUtil.tvAddOrderAddr.setText("起始地址：" + departure);
		DialogUtil.tvOrderStatus.setText("等待附近司机接单......");

		myCount = new MyCount(1000 * 60, 1000);
		myCount.start();

		changeProgress();

		orderStatus(order_id);

	}

	/**
	 * 取消订单提示
	 * 
	 */

	private void subeditDialog(final String oder_id) {
		// The cancel dialog consumes every key, back included, so only its two buttons can close
		// it.
		wait_dialog.dismiss();

		cancelOrderDialog = DialogUtil.cancelOrderInput(this);

		final EditText input = (EditText) cancelOrderDialog
				.findViewById(R.id.cancel_order_input);
		Button sure = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_sure);
		Button cancel = (Button) cancelOrderDialog
				.findViewById(R.id.cancel_order_exit);

		cancelOrderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// 屏蔽按键
				return true;
			}
		});

		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String reason = input.getText().toString().trim();
				// A blank reason only shows a toast. Otherwise the AsyncTask shows loading in
				// onPreExecute and calls cutOrder in the background; cutOrder itself only posts an
				// asynchronous request.
				if (!StringUtil.isBlank(reason)) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							handler.sendMessage(handler.obtainMessage(1));
							super.onPreExecute();
						}

						@Override
						protected Void doInBackground(Void... params) {
							cutOrder(oder_id, reason);
							return null;
						}

					}.execute();
				} else {
					Tools.toast(getApplicationContext(), "请输入理由！");
				}
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelOrderDialog.dismiss();

				// secondsLeft holds the seconds left at the last tick. At 0 the wait is already over, so
				// the wait dialog is not brought back.
				if (secondsLeft > 0) {
					// When the back key paused the countdown, a new MyCount resumes from the last
					// tick; for example, secondsLeft 37 gives 37000 ms.
					if (isStoped) {
						isStoped = false;
						myCount = new MyCount(secondsLeft * 1000, 1000);
						myCount.start();
					}
					isOrdering = true;
					DialogUtil.rotationImg.startAnimation(operatingAnim);
					wait_dialog.show();
				} else {
					wait_dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 取消订单
	 * 
	 * @param order_id
	 * @param cancel_remark
	 */

	private void cutOrder(String order_id, String cancel_remark) {
		RequestParams params = new RequestParams();
		String url = "Driver_order/Api/order_cancel";
		params.put("order_id", order_id);
		params.put("cancel_remark",
				StringUtil.isBlank(cancel_remark) ? "" : cancel_remark);
		YueDriverHelper.post(url, params, new AsyncHttpResponseHandler() {

			public void onSuccess(String response) {

				handler.sendMessage(handler.obtainMessage(2));

				// Any non-blank reply stops the countdown; an ok reply sends 3, which closes the
				// cancel dialog and finishes the activity, any other sends 4.
				if (!StringUtil.isBlank(response)) {
					myCount.cancel();
					CancelData data = JSON.parseObject(response,
							CancelData.class);
					handler.sendMessage(handler.obtainMessage(data.ok() ? 3 : 4));
				}
			};

			@Override
			public void onFailure(Throwable e, String response) {
				handler.sendMessage(handler.obtainMessage(2));
				Tools.toastFailure(mContext);
			}
		});
	}

	/**
	 * Cancel reply body; ok() treats status "1" as success.
	 */
	public static class CancelData {

		public String status;
		public String msg;

		public boolean ok() {
			return status.equals("1") ? true : false;
		}

	}

	/**
	 * 封装一个CountDownTimer类 根据系统的间隔时间倒计时更新
	 */

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 重写父类的onFinish()方法
		@Override
		public void onFinish() {
			super.cancel();
			isCount = false;
			DialogUtil.tvTime.setText("0");

			handler.sendMessage(handler.obtainMessage(8));

		}

		// 重写父类的onTick()方法
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 42500 ms shows "42".
			DialogUtil.tvTime.setText(millisUntilFinished / 1000 + "");
			secondsLeft = Integer.parseInt(DialogUtil.tvTime.getText().toString());

		}
	}

	/**
	 * 动态加载样式
	 */

	public void changeProgress() {

		operatingAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		try {
			DialogUtil.rotationImg.clearAnimation();
		} catch (Exception e) {

		}
		DialogUtil.rotationImg.startAnimation(operatingAnim);
	}

	/**
	 * The thread polls immediately, then every 10 seconds, and exits only when it finds isCount
	 * false after a sleep.
	 */
	public void orderStatus(final String order_id) {
		// 开启线程进行轮询
		new Thread() {
			public void run() {
				super.run();
				while (isCount) {
					getOrderStatus(order_id);
					try {
						sleep(1000 * 10);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
