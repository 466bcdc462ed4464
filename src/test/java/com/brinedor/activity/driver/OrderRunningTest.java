/*
 * Checks the running-order screen for an accepted, not yet arrived order. running() opens it and
 * advances the clock one second at a time until the elapsed time shows. Arrival leads to the meter
 * for plain orders, and to ChargeActivity2 or ChargeActivity3 by order type. The remaining tests
 * cover a missing order, cancelling with a chosen reason, and arrival refused after the customer
 * cancelled.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.brinedor.R;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class OrderRunningTest extends DriverCase {

	private OrderRunningActivity running(String id) {
		// Each poll advances the main looper one second, so the screen's timer ticks until tvTime
		// is filled.
		OrderRunningActivity a = open(OrderRunningActivity.class, "order_id", id, "departure", "上海市浦东新区陆家嘴", "destination", "上海市徐汇区徐家汇");
		await(() -> {
			passes(1);
			return text(a, R.id.tvTime).length() > 0;
		});
		return a;
	}

	@Test
	public void runningOrderShowsTheWayToTheCustomerAndArrivesAtTheMeter() throws Exception {
		String id = acceptedOrder(false);
		// Sets the fix before opening so the screen reads the driver at the stored position,
		// stationary, with 10 m accuracy.
		fix(121.48, 31.235, 0, 10);
		OrderRunningActivity a = running(id);
		assertEquals("订单执行中", text(a, R.id.tvTitle));
		assertEquals("客户起点：上海市浦东新区陆家嘴", text(a, R.id.tvStart));
		assertEquals(View.GONE, a.findViewById(R.id.llAppointTime).getVisibility());
		await(() -> text(a, R.id.tv_distance).length() > 0);
		assertEquals("行进距离：2167米", text(a, R.id.tv_distance));
		assertEquals(31.235, ((MapView) a.findViewById(R.id.driver_map)).getMap().getLocationData().latitude, 1e-9);
		// isFirst is cleared first so the assertions after arrival show the screen set it again.
		// Arrival also resets the driver time to "00:00:00", so the meter starts from zero.
		SharedPrefUtil.setIsFirst(false);
		a.findViewById(R.id.btnArrives).performClick();
		Intent meter = awaitStarted(a);
		assertEquals(ChargeActivity.class.getName(), meter.getComponent().getClassName());
		assertEquals(id, meter.getStringExtra("order_id"));
		assertEquals("1", meter.getStringExtra("charging"));
		assertTrue(SharedPrefUtil.getIsFirst());
		assertEquals("00:00:00", SharedPrefUtil.getDriverTime());
		assertEquals("3", order(id).get("order_status"));
	}

	@Test
	public void businessAndErrandOrdersArriveAtTheirClosingScreens() throws Exception {
		// Each row pairs an order type with the closing screen it must reach. Type, tip and
		// contact are handed on as extras.
		String[][] cases = { { "2", "ChargeActivity2" }, { "5", "ChargeActivity3" } };
		for (String[] c : cases) {
			OrderRunningActivity a = running(acceptedOrder(false, "order_type", c[0], "tip", "3"));
			a.findViewById(R.id.btnArrives).performClick();
			Intent next = awaitStarted(a);
			assertEquals("com.brinedor.activity.driver." + c[1], next.getComponent().getClassName());
			assertEquals(c[0], next.getStringExtra("order_type"));
			assertEquals("张先生", next.getStringExtra("contacts"));
		}
	}

	@Test
	public void callingBeforeTheOrderHasLoadedDoesNothing() {
		// Order 99 has no row, so the screen reports it missing. The phone button then starts
		// nothing.
		OrderRunningActivity a = open(OrderRunningActivity.class, "order_id", "99");
		assertEquals("订单不存在", awaitToast());
		a.findViewById(R.id.btnPhone).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void cancellingSendsTheChosenReason() throws Exception {
		String id = acceptedOrder(false);
		OrderRunningActivity a = running(id);
		a.findViewById(R.id.btnCancel).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Lets layout run so the dialog has a width. It must be at least 80% of the screen in
		// integer arithmetic; for example, 1080 * 8 / 10 = 864.
		settle();
		assertTrue(d.getWindow().getDecorView().getWidth() >= app().getResources().getDisplayMetrics().widthPixels * 8 / 10);
		TextView reason = d.findViewById(R.id.cancelReason);
		reason.performClick();
		((ListView) shadowOf(app()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		assertEquals("客户取消订单", reason.getText().toString());
		((EditText) d.findViewById(R.id.etContent)).setText("改约明天");
		d.findViewById(R.id.btnSubmit).performClick();
		assertEquals("订单已取消", awaitToast());
		assertTrue(a.isFinishing());
		assertEquals("5", order(id).get("order_status"));
		// The stored remark joins the chosen reason and the typed text with a space.
		assertEquals("客户取消订单 改约明天", order(id).get("cancel_remark"));
	}

	@Test
	public void arrivalIsRefusedOnceTheCustomerHasCancelled() throws Exception {
		String id = acceptedOrder(false);
		OrderRunningActivity a = running(id);
		// The cancel is posted straight to the backend while the screen is open. The screen learns
		// of it only when arrival is refused, and the status stays 5.
		api("Driver_order/Api/order_cancel", "order_id", id, "cancel_remark", "不需要了");
		a.findViewById(R.id.btnArrives).performClick();
		assertEquals("订单状态错误", awaitToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("5", order(id).get("order_status"));
	}
}
