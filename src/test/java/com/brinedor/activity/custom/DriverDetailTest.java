/*
 * Covers the screen for one chosen driver: its details and comments, which order modes the driver
 * accepts, ordering with or without a coupon, and how the wait dialog ends. detail fetches the
 * driver list from the backend and starts the screen with the matching row as the DriverInfo
 * extra, as the list screen hands it over. carpoolAndWait picks carpooling, which skips the coupon
 * dialog. The last test checks that the poller thread the wait starts has ended once the screen is
 * destroyed and its sleep interrupted.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.at;
import static com.brinedor.activity.custom.DrinkDriverTest.awaitDialog;
import static com.brinedor.activity.custom.DrinkDriverTest.call;
import static com.brinedor.activity.custom.DrinkDriverTest.idleFor;
import static com.brinedor.activity.custom.DrinkDriverTest.lastOrder;
import static com.brinedor.activity.custom.DrinkDriverTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSON;
import com.brinedor.AppCase;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.activity.custom.DriverListActivity.DriverInfo;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DriverDetailTest extends AppCase {

	/** The detail screen of a driver, with the row the driver list hands over. */
	static ActivityController<DriverDetailActivity> detail(String driverId) throws Exception {
		// The query point matches the location that at seeds. Only page 1 with ten rows is
		// searched, and an id not found there fails the test.
		DriverInfo r = JSON.parseObject(call("Driver/Api/driver_list?x_point=121.4737&y_point=31.2304&page=1&pagesize=10"), DriverInfo.class);
		for (DriverInfo.Data d : r.data)
			if (d.driver_id.equals(driverId))
				return Robolectric.buildActivity(DriverDetailActivity.class, new Intent(app(), DriverDetailActivity.class).putExtra("DriverInfo", d)).setup();
		throw new AssertionError(driverId);
	}

	/** Orders the driver for carpooling (no coupon step) and waits for the wait dialog. */
	static Dialog carpoolAndWait(DriverDetailActivity a) {
		a.findViewById(R.id.check2).performClick();
		a.findViewById(R.id.btnOrderSubmit).performClick();
		return awaitDialog(R.id.tvOrderStatus);
	}

	@Test
	public void ordersThisDriverWithTheFirstCoupon() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		ActivityController<DriverDetailActivity> c = detail("2");
		DriverDetailActivity a = c.get();
		assertEquals("李师傅", text(a.findViewById(R.id.tv_driverName)));
		assertEquals("5年", text(a.findViewById(R.id.driver_list_item_tv_driverAge)));
		assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.driver_list_item_ratingbar)).getRating(), 0);
		ListView comments = ((PullToRefreshListView) a.findViewById(R.id.mPListView)).getRefreshableView();
		// Index 1 is the first comment row, because index 0 is the header.
		await(() -> comments.getCount() == 4); // refresh header, the two comments, footer
		assertEquals("到得有点慢。", text(comments.getAdapter().getView(1, null, comments).findViewById(R.id.tvContent)));
		// Carpooling shows the address range. Switching back to check1 orders the drink-driving
		// kind, which is sent as order_type "1".
		a.findViewById(R.id.check2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvAddrRange).getVisibility());
		a.findViewById(R.id.check1).performClick();
		a.findViewById(R.id.btnOrderSubmit).performClick();
		Dialog coupons = awaitDialog(R.id.btnOrderOk);
		idleFor(2); // the first coupon is taken unless the user picks another
		coupons.findViewById(R.id.btnOrderOk).performClick();
		Dialog wait = awaitDialog(R.id.tvOrderStatus);
		assertEquals("等待司机接单......", text(wait.findViewById(R.id.tvOrderStatus)));
		Map<String, Object> o = lastOrder();
		assertEquals("2", o.get("driver_id"));
		assertEquals("1", o.get("order_type"));
		// No start was picked, so departur_y comes from the stored location.
		assertEquals("31.2304", o.get("departur_y"));
		assertEquals("1", o.get("coupon_id"));
		c.destroy();
	}

	@Test
	public void orderModeFollowsWhatTheDriverTakesAndLoginComesFirst() throws Exception {
		at("人民广场");
		DriverDetailActivity drinkOnly = detail("4").get();
		// Driver 4 only takes drink-driving. Submitting without login first opens the login screen
		// with login type "0".
		drinkOnly.findViewById(R.id.btnOrderSubmit).performClick();
		Intent login = awaitStarted(drinkOnly);
		assertEquals(CustomLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("0", login.getStringExtra(Constants.LOGINTYP));
		drinkOnly.findViewById(R.id.check2).performClick();
		assertEquals("该司机只接受酒后代驾，您如需拼车可以选择其他司机", awaitToast());
		// After the refused switch, the submit button is left unclickable.
		assertFalse(drinkOnly.findViewById(R.id.btnOrderSubmit).isClickable());
		DriverDetailActivity carpoolOnly = detail("5").get();
		// Driver 5 only takes carpooling, so check2 starts checked.
		assertTrue(((RadioButton) carpoolOnly.findViewById(R.id.check2)).isChecked());
		carpoolOnly.findViewById(R.id.check1).performClick();
		assertEquals("该司机只接受拼车代驾，您如需酒后代驾可以选择其他司机", awaitToast());
	}

	@Test
	public void unansweredWaitResetsTheOrderAndCallsTheHotline() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		DriverDetailActivity a = detail("2").get();
		Dialog wait = carpoolAndWait(a);
		Thread.sleep(1000); // the first poll: not taken yet
		await(() -> true);
		// An empty log under that tag and no toast show that the "not taken yet" poll reply was
		// handled quietly.
		assertEquals(new ArrayList<>(), ShadowLog.getLogsForTag("AsyncHttpRequest")); // no handler threw
		assertNull(ShadowToast.getLatestToast());
		idleFor(60);
		assertEquals("附近无司机接单，正在为你转播400客服电话！", text(wait.findViewById(R.id.tvOrderStatus)));
		// After the timeout, the backend row loses its driver_id, so the order is open again
		// before the call intent follows.
		await(() -> "".equals(lastOrder().get("driver_id")));
		idleFor(3);
		assertEquals(Intent.ACTION_CALL, awaitStarted(a).getAction());
	}

	@Test
	public void backKeyStopsTheCountdownWhileTheReasonIsTyped() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		ActivityController<DriverDetailActivity> c = detail("2");
		Dialog wait = carpoolAndWait(c.get());
		// The back key brings up the reason input. While it is open, 65 seconds pass without the
		// status changing or any activity starting.
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitDialog(R.id.cancel_order_input);
		idleFor(65);
		assertEquals("等待司机接单......", text(wait.findViewById(R.id.tvOrderStatus)));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		c.destroy();
	}

	@Test
	public void refusedCancelShowsItAndLeavingStopsThePoller() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		ActivityController<DriverDetailActivity> c = detail("2");
		// Threads are snapshotted before ordering. The poller is the new thread whose class is
		// nested in DriverDetailActivity.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		carpoolAndWait(c.get()).findViewById(R.id.iv_cancel).performClick();
		Thread poller = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getName().startsWith(DriverDetailActivity.class.getName() + "$")).findFirst().get();
		Dialog cancel = awaitDialog(R.id.cancel_order_sure);
		((EditText) cancel.findViewById(R.id.cancel_order_input)).setText("等太久");
		lastOrder().put("order_status", "8"); // the system closed the order meanwhile
		// lastOrder returns the backend's row map itself, so the status written above is what the
		// cancel request meets, and it is refused.
		cancel.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("取消失败", awaitToast());
		assertFalse(c.get().isFinishing());
		c.destroy();
		poller.interrupt(); // ends its sleep
		// The join waits at most three seconds, so a poller that keeps running fails the check
		// instead of hanging the test.
		poller.join(3000);
		assertFalse(poller.isAlive());
	}
}
