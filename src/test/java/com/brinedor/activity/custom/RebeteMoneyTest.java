/*
 * Checks the rebate push for a finished order. A broadcast shaped like a received push message
 * carries the order's id, number and rebate as JSON extras, and it must start RebeteMoneyActivity.
 * Built from that intent, the screen must show the number and amount. Its comment button must open
 * the order's history detail with the same id and close the rebate screen.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.HistoryOrderDitailActivity;
import com.brinedor.receiver.MessageReceiver;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

public class RebeteMoneyTest extends AppCase {

	@Test
	public void rebatePushShowsTheRebateAndOpensTheOrder() throws Exception {
		login(CUSTOMER, "0");
		Map<String, Object> o = Backend.row("orders", "order_id", "1");
		// The JSON takes its values from the seeded order row, and setPackage limits delivery to
		// this app's own receivers.
		app().sendBroadcast(new Intent(MessageReceiver.MESSAGE_RECEIVED_ACTION).setPackage(app().getPackageName())
				.putExtra(MessageReceiver.KEY_MESSAGE, "订单返利")
				.putExtra(MessageReceiver.KEY_EXTRAS, "{\"order_id\":\"1\",\"order_sn\":\"" + o.get("order_sn") + "\",\"rebete_money\":\"" + o.get("rebete_money") + "\"}"));
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(RebeteMoneyActivity.class.getName(), shown.getComponent().getClassName());
		RebeteMoneyActivity a = Robolectric.buildActivity(RebeteMoneyActivity.class, shown).setup().get();
		// The expected strings hard-code the seeded number and rebate of order 1, so a change to
		// that seed row breaks these checks even though the push reads the row.
		assertEquals("您的订单YD201501010001已完成", text(a.findViewById(R.id.order_sn)));
		assertEquals("1.95", text(a.findViewById(R.id.rebete_money)));
		a.findViewById(R.id.btnComment).performClick();
		Intent order = shadowOf(a).getNextStartedActivity();
		assertEquals(HistoryOrderDitailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("1", order.getStringExtra("order_id"));
		assertTrue(a.isFinishing());
	}
}
