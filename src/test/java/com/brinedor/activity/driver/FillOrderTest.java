/*
 * Checks the two ways a driver enters an order himself, reading the results back from the orders
 * table. BuOrderActivity places an order for a customer's phone and goes straight on to the meter.
 * DriverSupplyActivity records a finished trip. Its destination comes from AddressActivity, whose
 * geocoder result is preset before the search runs.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

/** Orders the driver makes himself: one for a customer's phone number, and one recorded afterwards. */
public class FillOrderTest extends DriverCase {

	@Test
	public void driverDispatchesAnOrderForACustomersPhone() {
		BuOrderActivity a = open(BuOrderActivity.class);
		assertEquals("自行派单", text(a, R.id.tvTitle));
		a.findViewById(R.id.btnOrder).performClick();
		assertEquals("手机号码不能为空！", awaitToast());
		// Seven digits: present, but it fails the phone-format check.
		type(a, R.id.etTel, "1380000");
		a.findViewById(R.id.btnOrder).performClick();
		assertEquals("请输入正确的手机号码", awaitToast());
		type(a, R.id.etTel, CUSTOMER);
		a.findViewById(R.id.btnOrder).performClick();
		assertEquals("补单成功", awaitToast());
		// The placed order opens the meter with charging "1". The stored order is already at
		// status 3 with this driver and customer 1. Its departure is the driver's stored
		// longitude.
		Intent meter = awaitStarted(a);
		assertEquals(ChargeActivity.class.getName(), meter.getComponent().getClassName());
		assertEquals("1", meter.getStringExtra("charging"));
		Map<String, Object> o = order(meter.getStringExtra("order_id"));
		assertEquals("3", o.get("order_status"));
		assertEquals("2", o.get("driver_id"));
		assertEquals("1", o.get("user_id"));
		assertEquals(LNG, o.get("departur_x"));
	}

	@Test
	public void driverRecordsAnOrderAfterwardsWithAPickedDestination() {
		DriverSupplyActivity a = open(DriverSupplyActivity.class);
		// The location field is prefilled from the LocInfo address stored in DriverCase.
		assertEquals("上海市黄浦区南京东路", text(a, R.id.etLocation));
		a.findViewById(R.id.btnBudan).performClick();
		assertEquals("请完善补单信息！", awaitToast());
		a.findViewById(R.id.btnDestination).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		AddressActivity addr = open(AddressActivity.class, pick.intent);
		// The address preset on the geocoder is what the search returns. It must be set before
		// btnSearch is clicked, and its coordinates become destination_x and destination_y.
		Address found = new Address(Locale.CHINA);
		found.setLatitude(31.19);
		found.setLongitude(121.4365);
		shadowOf(GeoCoder.androidGeocoder()).setFromLocation(List.of(found));
		type(addr, R.id.etAddr, "徐家汇");
		addr.findViewById(R.id.btnSearch).performClick();
		await(addr::isFinishing);
		// The picker's result intent is handed back as the activity result, which fills
		// etDestination.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(addr).getResultIntent());
		assertEquals("徐家汇", text(a, R.id.etDestination));
		type(a, R.id.etPhone, CUSTOMER);
		// The time is typed without a year. The stored subscribe_time ends with the same month,
		// day and time, with a year placed in front.
		type(a, R.id.etTime, "01-05 21:30");
		type(a, R.id.etMile, "8");
		type(a, R.id.etMoney, "50");
		a.findViewById(R.id.btnBudan).performClick();
		assertEquals("补单成功", awaitToast());
		assertTrue(a.isFinishing());
		List<Map<String, Object>> all = Backend.table("orders");
		// The recorded order is taken as the last row of the table.
		Map<String, Object> o = all.get(all.size() - 1);
		// Status 4 is the same value the closed orders in ManualCloseTest reach.
		assertEquals("4", o.get("order_status"));
		assertEquals("客户扬招", o.get("order_from"));
		assertEquals("50", o.get("total_price"));
		assertTrue(o.get("subscribe_time").toString().endsWith("-01-05 21:30"));
		assertEquals(LNG, o.get("departur_x"));
		assertEquals("121.4365", o.get("destination_x"));
		assertEquals("31.19", o.get("destination_y"));
	}
}
