/*
 * Drives the appointment order screen: the order type dialog, contact and address pickers, the
 * wheel time picker, the voice remark and submission, then checks the order row the backend
 * stored. at, awaitDialog, lastOrder, pickAddress, pickContact, text and until come from
 * DrinkDriverTest. The first test books a long trip and checks each stored field. The second walks
 * through the screen's input checks in order and ends at the busy dialog that follows a refused
 * submit. The third destroys the screen while its request is still in flight.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.at;
import static com.brinedor.activity.custom.DrinkDriverTest.awaitDialog;
import static com.brinedor.activity.custom.DrinkDriverTest.lastOrder;
import static com.brinedor.activity.custom.DrinkDriverTest.pickAddress;
import static com.brinedor.activity.custom.DrinkDriverTest.pickContact;
import static com.brinedor.activity.custom.DrinkDriverTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.datetime.WheelView;
import com.brinedor.util.SharedPrefUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

public class AppoOrderTest extends AppCase {

	/**
	 * One touch event at (0, 0) with zero times; the time fields open their picker on ACTION_DOWN,
	 * not on a click.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Picks the item of the order type dialog. */
	static void chooseType(AppoOrderActivity a, int item) {
		// The type field opens a dialog, and the item's view inside it is tapped.
		a.findViewById(R.id.tvType).performClick();
		awaitDialog(item).findViewById(item).performClick();
	}

	/** Opens the time picker of the field and turns its day, hour and minute wheels. */
	static String pickTime(View field, int day, int hour, int minute) {
		touch(field, MotionEvent.ACTION_DOWN);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's custom view holds the wheels in its first child, in the order day, hour,
		// minute.
		ViewGroup wheels = (ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
		// The day counts from today: 0 is today and 1 is tomorrow, as the expected texts show.
		int[] to = { day, hour, minute };
		for (int i = 0; i < 3; i++)
			((WheelView) wheels.getChildAt(i)).setCurrentItem(to[i]);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The field text is read only once the dialog has closed.
		await(() -> !picker.isShowing());
		return text(field);
	}

	@Test
	public void booksALongTripWithAVoiceRemark() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		SharedPrefUtil.setCityName("上海市");
		AppoOrderActivity a = Robolectric.buildActivity(AppoOrderActivity.class).setup().get();
		chooseType(a, R.id.order_item_layout_3);
		assertEquals("长途代驾", text(a.findViewById(R.id.tvType)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llLong).getVisibility());
		type(a, R.id.tvLongEnd, "杭州市");
		// ivAdd adds one driver; from the default count this gives the driver_number 2 checked
		// below.
		a.findViewById(R.id.ivAdd).performClick();
		a.findViewById(R.id.ivContact).performClick();
		pickContact(a, "13700000009");
		a.findViewById(R.id.appoder_ivPickAddr).performClick();
		pickAddress(a, "外滩", 121.49, 31.24);
		a.findViewById(R.id.appoder_ivPickAddr2).performClick();
		pickAddress(a, "西湖", 120.15, 30.25);
		// Tomorrow is taken as now plus 24 hours, formatted MM-dd, to match day 1 on the wheel.
		String tomorrow = new SimpleDateFormat("MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(tomorrow + " 09:30", pickTime(a.findViewById(R.id.tvStartTime), 1, 9, 30));
		View record = a.findViewById(R.id.btnRecord);
		// Holding the record button starts recording; releasing it opens a popup that can play the
		// take back and confirm it.
		touch(record, MotionEvent.ACTION_DOWN);
		assertEquals("开启录音...", awaitToast());
		touch(record, MotionEvent.ACTION_UP);
		PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_record).performClick();
		assertEquals("播放录音...", awaitToast());
		pop.getContentView().findViewById(R.id.btn_ok).performClick();
		assertEquals("录音已完成", text(record));
		a.findViewById(R.id.btnSubmit).performClick();
		Dialog done = awaitDialog(R.id.btnLookOrder);
		// Fields of the newest order row, all held as strings.
		Map<String, Object> o = lastOrder();
		assertEquals("1", o.get("is_subscribe"));
		assertEquals("3", o.get("order_type"));
		assertEquals("2", o.get("driver_number"));
		assertEquals("13700000009", o.get("tel"));
		assertEquals("外滩", o.get("departure"));
		assertEquals("121.49", o.get("departur_x"));
		assertEquals("31.24", o.get("departur_y"));
		assertEquals("西湖", o.get("destination"));
		assertEquals("120.15", o.get("destination_x"));
		assertEquals("杭州市", o.get("end_city"));
		// The year is taken from tomorrow's date too, so the expected time stays right across a
		// new year.
		assertEquals(new SimpleDateFormat("yyyy-").format(new Date(System.currentTimeMillis() + 86400000L)) + tomorrow + " 09:30", o.get("subscribe_time"));
		// The remark holds the recording Base64-encoded; only the start of the decoded bytes is
		// compared.
		assertTrue(new String(Base64.decodeBase64((String) o.get("remark"))).startsWith("SPXSTAND"));
		done.findViewById(R.id.iv_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void checksAndTheBusyDialogWhenTheBackendRefuses() throws Exception {
		login(CUSTOMER, "0"); // no location stored yet: no start address
		AppoOrderActivity a = Robolectric.buildActivity(AppoOrderActivity.class).setup().get();
		// Emptying the count makes the count check the first one to fail.
		type(a, R.id.tvNum, "");
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("预约人数不能少于1人", awaitToast());
		a.findViewById(R.id.ivAdd).performClick();
		assertEquals("1", text(a.findViewById(R.id.tvNum)));
		// Type 3, the long trip, needs a destination before submitting.
		chooseType(a, R.id.order_item_layout_3);
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入目的地址", awaitToast());
		// Type 4 hides the end address and shows the business fields, including an end time.
		chooseType(a, R.id.order_item_layout_4);
		assertEquals(View.GONE, a.findViewById(R.id.end_addr_layout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llBussines).getVisibility());
		// Day 0 means today, so only the time part of the text is checked.
		assertTrue(pickTime(a.findViewById(R.id.tvEndTime), 0, 23, 45).endsWith(" 23:45"));
		type(a, R.id.tvPhone, "");
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入联系电话！", awaitToast());
		type(a, R.id.tvPhone, CUSTOMER);
		a.findViewById(R.id.btnSubmit).performClick();
		Dialog busy = awaitDialog(R.id.tv_text1);
		assertEquals("司机繁忙，您可以联系客服解决或稍后再试。", text(busy.findViewById(R.id.tv_text1)));
		// After the refused submit the orders table holds 4 rows.
		assertEquals(4, Backend.table("orders").size());
		busy.findViewById(R.id.btn_ok).performClick();
		// Confirming the busy dialog starts a call and closes the screen.
		assertEquals("android.intent.action.CALL", shadowOf(a).getNextStartedActivity().getAction());
		assertTrue(a.isFinishing());
	}

	@Test
	public void leavingBeforeTheReplyArrives() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		ActivityController<AppoOrderActivity> c = Robolectric.buildActivity(AppoOrderActivity.class).setup();
		// Row count before submitting; until then waits for it to grow after the screen is
		// destroyed, so the request still reaches the backend, and settle lets its reply be
		// delivered to the destroyed activity.
		int n = Backend.table("orders").size();
		c.get().findViewById(R.id.btnSubmit).performClick();
		c.pause().stop().destroy();
		DrinkDriverTest.until(() -> Backend.table("orders").size() > n);
		settle();
	}
}
