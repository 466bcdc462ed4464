/*
 * Drives the driver's order-range screen and order-history screen under Robolectric and checks
 * what they show, what they write to SharedPrefUtil and which Backend rows change. Each test seeds
 * data first, through prefs or the api helper, then opens the activity, clicks its views, and
 * awaits the asynchronous loads before asserting. Orders filled through fill_order land in the
 * history next to the seeded ones, so list positions and counts depend on that seed. Screens built
 * through an ActivityController can be paused and resumed, which is how the tests force a reload.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The order-taking range, and the history with its report form. */
public class RangeHistoryTest extends DriverCase {

	/**
	 * Casts to RadioButton, so an id that names any other widget fails the test with a
	 * ClassCastException.
	 */
	static boolean checked(android.app.Activity a, int id) { return ((RadioButton) a.findViewById(id)).isChecked(); }

	@Test
	public void rangeAndAreaAreRestoredChosenAndSent() {
		// Seeded before the screen opens so that it has something to restore; a stored distance of
		// "3" must come back as rb2 being checked.
		SharedPrefUtil.setDistance("3");
		SharedPrefUtil.setAddr("浦西");
		SharedPrefUtil.setLng(121.5f);
		SharedPrefUtil.setLat(31.2f);
		OrderRangeSetActivity a = open(OrderRangeSetActivity.class, "order_range_set_string", "1");
		assertTrue(checked(a, R.id.rb2) && checked(a, R.id.btnPuxi));
		assertEquals("李师傅", text(a, R.id.tvUsername));
		a.findViewById(R.id.btnPudong).performClick();
		a.findViewById(R.id.rb8).performClick();
		// Clicking the other choices clears the restored ones, so each pair of buttons acts as one
		// single-choice group.
		assertFalse(checked(a, R.id.rb2) || checked(a, R.id.btnPuxi));
		// The distance pref changes on the click itself, before btnOk is pressed: choosing rb8
		// stores "15".
		assertEquals("15", SharedPrefUtil.getDistance());
		a.findViewById(R.id.btnOk).performClick();
		assertEquals("接单范围设置成功", awaitToast());
		assertEquals(MainTabActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The coordinates checked below come from the prefs seeded above, not from the area button
		// that was clicked.
		Map<String, Object> d = Backend.row("users", "user_id", "2");
		assertEquals("15", d.get("range"));
		assertEquals("浦东", d.get("area"));
		assertEquals("121.5|31.2", d.get("driver_x_point") + "|" + d.get("driver_y_point"));
	}

	@Test
	public void historyListsSettledOrdersAndOneIsReported() throws Exception {
		// Adds one settled order for driver 2 with mileage 8, which becomes order 5 and shows at
		// adapter position 1.
		api("Driver_order/Api/fill_order", "driver_id", "2", "tel", CUSTOMER, "departure", "人民广场", "destination", "徐家汇", "mileage", "8",
				"total_price", "50", "order_from", "司机补单", "city_id", "101", "start_time", "2015-02-01 20:00:00");
		OrderHistoryActivity a = open(OrderHistoryActivity.class);
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.lvOrderHistory)).getRefreshableView();
		ListAdapter rows = list.getAdapter();
		// The load is asynchronous, so the test waits for four entries before reading any row.
		await(() -> rows.getCount() == 4);
		View row = rows.getView(1, null, list);
		String sn = order("5").get("order_sn").toString();
		assertEquals("订单号：" + sn, ((android.widget.TextView) row.findViewById(R.id.tvOrderSn)).getText().toString());
		assertEquals("里程：8公里", ((android.widget.TextView) row.findViewById(R.id.tvMile)).getText().toString());
		assertEquals("信息费：13元    保险：2元", ((android.widget.TextView) row.findViewById(R.id.tvOtherPay)).getText().toString());
		// The report button is disabled on the next row, so only some orders can be reported.
		assertFalse(rows.getView(2, null, list).findViewById(R.id.btnReport).isClickable());
		row.findViewById(R.id.btnReport).performClick();
		((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.tbFeman)).setChecked(true);
		// Cancelling drops the first dialog; the form is opened again and read from the newest
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
		row.findViewById(R.id.btnReport).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("张先生", ((EditText) d.findViewById(R.id.etName)).getText().toString());
		assertEquals("订单编号：" + sn, ChargeTest.dialogText(d, R.id.tvOrderSn));
		// With mileage and money empty the report is refused with a toast, and the same dialog
		// stays open for the second try.
		d.findViewById(R.id.btnReport).performClick();
		assertEquals("实际公里数和实际收费必填！", awaitToast());
		((EditText) d.findViewById(R.id.etMile)).setText("9");
		((EditText) d.findViewById(R.id.etTotalMoney)).setText("60");
		((RadioButton) d.findViewById(R.id.rbYes)).setChecked(true);
		d.findViewById(R.id.btnReport).performClick();
		// The success dialog is told apart from the form by having a tvcontent view.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvcontent) != null);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("订单编号：" + sn + "报单成功", ChargeTest.dialogText(done, R.id.tvcontent));
		assertEquals("483", SharedPrefUtil.getDriverAccount());
		assertEquals("1", order("5").get("is_report"));
		// Checking rbYes before sending is what makes is_invoice "1".
		assertEquals("1", order("5").get("is_invoice"));
		assertEquals("0", order("5").get("sex"));
		// Closing the success dialog reloads the list; row 1's report button then goes disabled
		// because the order is now reported.
		done.findViewById(R.id.btnReport).performClick();
		await(() -> !rows.getView(1, null, list).findViewById(R.id.btnReport).isClickable());
	}

	@Test
	public void historyWithoutSettledOrdersIsHidden() throws Exception {
		String id = login("13900000004", "1").user_id;
		// Built through a controller so that pause and resume can be driven later.
		ActivityController<OrderHistoryActivity> c = Robolectric.buildActivity(OrderHistoryActivity.class).setup();
		ListView list = ((PullToRefreshListView) c.get().findViewById(R.id.lvOrderHistory)).getRefreshableView();
		// With no settled orders the list is hidden rather than shown empty.
		await(() -> list.getVisibility() == View.GONE);
		settle();
		api("Driver_order/Api/fill_order", "driver_id", id, "tel", CUSTOMER, "departure", "人民广场", "total_price", "40");
		// Pausing and resuming makes the screen load again, and the list appears once the new
		// order arrives.
		c.pause().resume();
		await(() -> list.getVisibility() == View.VISIBLE);
	}

	@Test
	public void historyComesTenAtATimeAndMoreOnPullingUp() throws Exception {
		// Ten more orders plus the seeded history give thirteen adapter entries once everything is
		// loaded.
		for (int i = 0; i < 10; i++) api("Driver_order/Api/fill_order", "driver_id", "2", "tel", CUSTOMER, "departure", "人民广场", "total_price", "40");
		ActivityController<OrderHistoryActivity> c = Robolectric.buildActivity(OrderHistoryActivity.class).setup();
		PullToRefreshListView pull = c.get().findViewById(R.id.lvOrderHistory);
		ListAdapter rows = pull.getRefreshableView().getAdapter();
		// The first load stops at twelve entries, so at least one order is still unfetched.
		await(() -> rows.getCount() == 12);
		ListView lv = pull.getRefreshableView(); // a screen tall enough to show the list's end
		// Lays the list out at 480 by 50000 exact pixels so that every row, and the list's end,
		// has room.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 50000);
		// A press at y 800 released at y 100 is a 700-pixel upward drag, which the pull-to-refresh
		// view reads as pulling up.
		pull.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 800, 0));
		pull.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 100, 0));
		await(() -> rows.getCount() == 13);
		// A resume reloads only the first page, so the count drops back from 13 to 12.
		c.pause().resume();
		settle();
		assertEquals(12, rows.getCount());
	}
}
