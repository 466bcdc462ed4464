/*
 * Drives the errand screen and its VIP variant end to end against the Backend tables. Each test
 * picks a contact or service address, chooses options, submits, and then follows the order through
 * the wait dialog to acceptance or cancellation. pickServiceAddress answers the address picker the
 * screen opens, and submit clicks the button and polls the orders table until a new row appears.
 * Tests that end while the wait dialog is still up tear the activity down through the controller.
 */
package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.activity.leftmenu.MyOrderTest;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.DialogUtil;
import com.brinedor.util.SharedPrefUtil;
import com.baidu.mapapi.search.geocode.GeoCoder;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class CarShareTest extends AppCase {

	/**
	 * The stored address seeded here is what errand orders send as departure. It is also row 0 of
	 * the address picker, the current location.
	 */
	@Before
	public void here() {
		SharedPrefUtil.setCityId("101");
		SharedPrefUtil.setCityName("上海市");
		LocInfo l = new LocInfo();
		l.lon = "121.4737";
		l.lat = "31.2304";
		l.addr = "人民广场";
		l.city = "上海市";
		SharedPrefUtil.setLocInfo(l);
	}

	/** Picks the service address in AddressActivity: the current location (row 0), or a searched one. */
	static void pickServiceAddress(Activity a, String search) {
		a.findViewById(R.id.llAddrRange).performClick();
		// The click must have started AddressActivity for a result. The same intent is passed back
		// through receiveResult, so the screen sees its own request.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		AddressActivity p = Robolectric.buildActivity(AddressActivity.class, pick).setup().get();
		if (search == null) {
			((ListView) p.findViewById(R.id.lvAddr)).performItemClick(null, 0, 0);
		} else {
			// The geocoder is primed with a single hit, so the search resolves to it. The first
			// test sees its longitude come back as destination_x "121.49".
			Address found = new Address(Locale.CHINA);
			found.setLatitude(31.2400);
			found.setLongitude(121.4900);
			shadowOf(GeoCoder.androidGeocoder()).setFromLocation(Collections.singletonList(found));
			type(p, R.id.etAddr, search);
			p.findViewById(R.id.btnSearch).performClick();
			// The picker finishes itself once the search resolves, and its result intent is read
			// only after that.
			await(p::isFinishing);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
	}

	/** Submits, and waits until the stand-in holds the new order (without handing its reply to the screen yet). */
	static Map<String, Object> submit(Activity a) throws Exception {
		// The list reference and its size are taken before the click, so index n is the first row
		// the submit adds.
		List<Map<String, Object>> orders = Backend.table("orders");
		int n = orders.size();
		a.findViewById(R.id.btnSubmit).performClick();
		// This polls up to 1000 times at 5 ms each, about five seconds. It sleeps rather than
		// running the looper, so the reply stays unhandled. If no row appears, orders.get(n) fails
		// the test.
		for (int i = 0; i < 1000 && Backend.table("orders").size() == n; i++)
			Thread.sleep(5);
		return orders.get(n);
	}

	@Test
	public void errandIsOrderedAndTakenByADriver() throws Exception {
		login(CUSTOMER, "0");
		CarShareActivity a = Robolectric.buildActivity(CarShareActivity.class).setup().get();
		assertEquals("私助跑腿", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(CUSTOMER, ((TextView) a.findViewById(R.id.tvPhone)).getText().toString());
		a.findViewById(R.id.ivContact).performClick();
		DrinkDriverTest.pickContact(a, "13700000009");
		// Together, these choices are what make the submitted row carry order_type "8" and tip
		// "30KM".
		a.findViewById(R.id.rb2).performClick();
		a.findViewById(R.id.rb4).performClick();
		a.findViewById(R.id.money_checkbox).performClick();
		a.findViewById(R.id.rb8).performClick();
		pickServiceAddress(a, "外滩");
		assertEquals("外滩", ((TextView) a.findViewById(R.id.tvAddrRange)).getText().toString());
		Map<String, Object> o = submit(a);
		assertEquals("13700000009", o.get("tel"));
		assertEquals("8", o.get("order_type"));
		assertEquals("30KM", o.get("tip"));
		assertEquals("人民广场", o.get("departure"));
		assertEquals("121.49", o.get("destination_x"));
		assertEquals("1", o.get("user_id"));
		// The driver accepts through the backend API. The screen learns of this only
		// asynchronously, so the status text is awaited rather than asserted.
		MyOrderTest.call("Driver_order/Api/accept_order", "order_id", o.get("order_id").toString(), "driver_id", "2");
		await(() -> DialogUtil.tvOrderStatus != null && "司机已接单，即将与您联系".equals(DialogUtil.tvOrderStatus.getText().toString()));
		assertEquals("目的地址：外滩", DialogUtil.tvAddOrderDes.getText().toString());
		// Three seconds of main-looper time after acceptance move the screen on to the order list
		// and finish it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MyOrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void errandNeedsServiceAddressAndLoginAndCanBeCancelled() throws Exception {
		ActivityController<CarShareActivity> c = Robolectric.buildActivity(CarShareActivity.class).setup();
		CarShareActivity a = c.get();
		// Without a service address, submit is refused before any login check.
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("服务地址不能为空！", awaitToast());
		pickServiceAddress(a, null);
		a.findViewById(R.id.btnSubmit).performClick();
		// With an address set but no login, submit opens the login screen instead of ordering.
		assertEquals(CustomLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		login(CUSTOMER, "0");
		Map<String, Object> o = submit(a);
		await(() -> DialogUtil.tvOrderStatus != null && "等待附近司机接单......".equals(DialogUtil.tvOrderStatus.getText().toString()));
		assertEquals("4", o.get("order_type"));
		// With no options chosen, the order goes out as type "4" with an empty tip.
		assertEquals("", o.get("tip"));
		Dialog wait = ShadowDialog.getLatestDialog();
		// Cancelling opens a reason dialog. An empty reason is refused with a toast and the dialog
		// stays open for a second try.
		wait.findViewById(R.id.iv_cancel).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		reason.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("请输入理由！", awaitToast());
		((TextView) reason.findViewById(R.id.cancel_order_input)).setText("不需要了");
		reason.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("取消成功", awaitToast());
		assertTrue(a.isFinishing());
		// o is the backend's row map itself, so the cancel's status "5" and typed reason are
		// visible on it.
		assertEquals("5", o.get("order_status"));
		assertEquals("不需要了", o.get("cancel_remark"));
		c.pause().stop().destroy();
	}

	@Test
	public void errandCancelRefusedKeepsThePage() throws Exception {
		login(CUSTOMER, "0");
		ActivityController<CarShareActivity> c = Robolectric.buildActivity(CarShareActivity.class).setup();
		CarShareActivity a = c.get();
		pickServiceAddress(a, null);
		Map<String, Object> o = submit(a);
		await(() -> DialogUtil.tvOrderStatus != null && "等待附近司机接单......".equals(DialogUtil.tvOrderStatus.getText().toString()));
		// The order is cancelled on the backend first, so the customer's own cancel afterwards is
		// refused and the page stays open.
		MyOrderTest.call("Driver_order/Api/order_cancel", "order_id", o.get("order_id").toString(), "cancel_remark", "已取消");
		ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		((TextView) reason.findViewById(R.id.cancel_order_input)).setText("不需要了");
		reason.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("取消失败", awaitToast());
		assertFalse(a.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void vipScreenSendsItsOwnChoices() throws Exception {
		login(CUSTOMER, "0");
		ActivityController<CarShareActivityVip> c = Robolectric.buildActivity(CarShareActivityVip.class).setup();
		CarShareActivityVip a = c.get();
		assertEquals("VIP服务", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		// On the VIP screen rb3 carries its own label, and these choices give order_type "9" and
		// tip "100".
		a.findViewById(R.id.rb2).performClick();
		assertEquals("代购", ((TextView) a.findViewById(R.id.rb3)).getText().toString());
		a.findViewById(R.id.rb5).performClick();
		a.findViewById(R.id.money_checkbox).performClick();
		a.findViewById(R.id.rb9).performClick();
		pickServiceAddress(a, null);
		Map<String, Object> o = submit(a);
		assertEquals("9", o.get("order_type"));
		assertEquals("100", o.get("tip"));
		// With no start picked, the stored address is sent as destination.
		assertEquals("人民广场", o.get("destination"));
		await(() -> DialogUtil.tvOrderStatus != null && "等待附近司机接单......".equals(DialogUtil.tvOrderStatus.getText().toString()));
		c.pause().stop().destroy();
	}

	@Test
	public void vipSendsThePickedStartAndTheKindSwitchedBackTo() throws Exception {
		login(CUSTOMER, "0");
		ActivityController<CarShareActivityVip> c = Robolectric.buildActivity(CarShareActivityVip.class).setup();
		CarShareActivityVip a = c.get();
		a.findViewById(R.id.ivContact).performClick();
		DrinkDriverTest.pickContact(a, "13700000009");
		a.findViewById(R.id.rb2).performClick();
		// Switching to rb2 and back to rb1 must leave rb1's kind, order_type "4".
		a.findViewById(R.id.rb1).performClick();
		a.findViewById(R.id.llAddr).performClick();
		DrinkDriverTest.pickAddress(a, "外滩", 121.49, 31.24);
		Map<String, Object> o = submit(a);
		assertEquals("13700000009", o.get("tel"));
		assertEquals("4", o.get("order_type"));
		assertEquals("外滩", o.get("departure"));
		// The field is named departur_x as the backend spells it. It carries the picked start, not
		// the stored location.
		assertEquals("121.49", o.get("departur_x"));
		await(() -> DialogUtil.tvOrderStatus != null && "等待附近司机接单......".equals(DialogUtil.tvOrderStatus.getText().toString()));
		c.pause().stop().destroy();
	}
}
