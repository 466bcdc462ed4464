/*
 * Tests how a driver receives an order. A push broadcast reaching MessageReceiver opens
 * ComeOrderActivity, which rings, counts down and lets the driver accept or ignore. Accepting sets
 * the order to status 2 under driver 2. Ignoring, whether by hand, after confirming or by timeout,
 * raises the ignore count kept in preferences and on the backend. An order can also be accepted
 * from MyOrderDetailActivity, which refuses one already taken. pushed() is the shared entry: it
 * sends the broadcast and builds the screen from the intent it starts.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.receiver.MessageReceiver;
import com.brinedor.util.SharedPrefUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ComeOrderTest extends DriverCase {

	/** The push for an order reaches MessageReceiver, which opens the incoming-order screen; it shows once the order loads. */
	private ComeOrderActivity pushed(String id) {
		// Only the order id travels in the push; the screen loads the rest, which is why the name
		// view is awaited.
		app().sendBroadcast(new Intent(MessageReceiver.MESSAGE_RECEIVED_ACTION).putExtra("extras", "{\"order_id\":\"" + id + "\"}"));
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		ComeOrderActivity a = open(ComeOrderActivity.class, shadowOf(app()).getNextStartedActivity());
		await(() -> a.findViewById(R.id.tvName) != null);
		return a;
	}

	/**
	 * Keeps only the digits, so 倒计时：45秒 becomes 45; a text without digits makes parseInt throw.
	 */
	static int secs(String t) { return Integer.parseInt(t.replaceAll("\\D", "")); }

	private static java.util.Map<String, Object> driver2() { return backend.Backend.row("users", "user_id", "2"); }

	@Test
	public void pushedOrderRingsAndIsAccepted() throws Exception {
		// Registers a notification tone with the shadow media player at 1000 ms duration and no
		// preparation delay, so the receiver's player can be seen playing.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_NOTIFICATION, tone);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ComeOrderActivity a = pushed("4");
		assertTrue(MessageReceiver.mp.isPlaying());
		assertEquals("服务对象：孙女士", text(a, R.id.tvName));
		assertEquals("联系电话：13800000003", text(a, R.id.tvTel));
		assertEquals("代驾类型：酒后代驾", text(a, R.id.tvType));
		assertEquals("上海市浦东新区陆家嘴", text(a, R.id.tvAllAddr));
		int left = secs(text(a, R.id.time));
		passes(10);
		// Ten passes must lower the countdown by exactly ten.
		assertEquals("倒计时：" + (left - 10) + "秒", text(a, R.id.time));
		a.findViewById(R.id.btnOrder).performClick();
		Intent run = awaitStarted(a);
		assertEquals(OrderRunningActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("4", run.getStringExtra("order_id"));
		assertEquals("上海市浦东新区陆家嘴", run.getStringExtra("departure"));
		// Accepting stops the ringtone and closes the screen.
		assertFalse(MessageReceiver.mp.isPlaying());
		assertTrue(a.isFinishing());
		assertEquals("2", order("4").get("order_status"));
		assertEquals("2", order("4").get("driver_id"));
	}

	@Test
	public void orderTakenByAnotherDriverShowsTheNoticeAndIgnoresNothingLater() throws Exception {
		// Driver 3 takes the order through the API before the push, so driver 2's accept must
		// fail.
		api("Driver_order/Api/accept_order", "order_id", "4", "driver_id", "3");
		ComeOrderActivity a = pushed("4");
		a.findViewById(R.id.btnOrder).performClick();
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.come_order_text), ((TextView) notice.findViewById(R.id.tv_text1)).getText().toString());
		// Sixty-one passes, beyond the timeout, must not close the screen while the notice is up.
		// Only the notice's OK does, and the ignore count stays 0.
		passes(61);
		assertFalse(a.isFinishing());
		notice.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
		assertEquals("0", driver2().get("ignore_count"));
		assertEquals("3", order("4").get("driver_id"));
	}

	@Test
	public void ignoredByHandAfterConfirmingOrAfterSixtySeconds() throws Exception {
		ComeOrderActivity a = pushed("4");
		a.findViewById(R.id.btnIgnorn).performClick();
		await(a::isFinishing);
		assertEquals(1, SharedPrefUtil.getIgnoreCount());
		// The backend records the ignoring driver in the order's ignored list.
		assertEquals(List.of("2"), order("4").get("ignored"));
		ComeOrderActivity b = pushed(placeOrder());
		// Sixty passes without any action ignore the new order automatically, making the count 2.
		passes(60);
		await(b::isFinishing);
		await(() -> SharedPrefUtil.getIgnoreCount() == 2);
		// With 3 stored, ignoring by hand first asks for confirmation showing that count, and only
		// OK finishes; the backend then holds 3.
		SharedPrefUtil.setIgnoreCount(3);
		ComeOrderActivity c = pushed(placeOrder());
		c.findViewById(R.id.btnIgnorn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("您目前为止已忽略3次", ((TextView) ask.findViewById(R.id.text1)).getText().toString());
		ask.findViewById(R.id.btnOK).performClick();
		await(c::isFinishing);
		assertEquals("3", driver2().get("ignore_count"));
	}

	@Test
	public void orderOpenedFromTheListIsAcceptedOrGoneWhenTaken() throws Exception {
		MyOrderDetailActivity a = open(MyOrderDetailActivity.class, "order_id", "4");
		View panel = a.findViewById(R.id.llTotal);
		await(() -> panel.getVisibility() == View.VISIBLE);
		assertEquals("代驾地点：", text(a, R.id.addr));
		assertEquals("上海市浦东新区陆家嘴", text(a, R.id.tvAllAddr));
		int left = secs(text(a, R.id.tvStartTime));
		passes(5);
		// The list detail counts down like the push screen, by five over five passes.
		assertEquals(left - 5, secs(text(a, R.id.tvStartTime)));
		a.findViewById(R.id.btnOrders).performClick();
		Intent run = awaitStarted(a);
		assertEquals(OrderRunningActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("接单成功", awaitToast());
		assertEquals("2", order("4").get("order_status"));
		String id = placeOrder();
		MyOrderDetailActivity late = open(MyOrderDetailActivity.class, "order_id", id);
		await(() -> late.findViewById(R.id.llTotal).getVisibility() == View.VISIBLE);
		// Another driver accepts between loading and tapping, so the tap gets the taken toast and
		// the screen closes.
		api("Driver_order/Api/accept_order", "order_id", id, "driver_id", "3");
		late.findViewById(R.id.btnOrders).performClick();
		assertEquals("该订单已被其他司机接走", awaitToast());
		assertTrue(late.isFinishing());
		MyOrderDetailActivity booked = open(MyOrderDetailActivity.class, "order_id", placeOrder("is_subscribe", "1", "subscribe_time", "2099-01-01 20:00"));
		await(() -> booked.findViewById(R.id.llTotal).getVisibility() == View.VISIBLE);
		// A booked order shows its type under the booking label instead.
		assertEquals("预约类型：酒后代驾", text(booked, R.id.tvType));
	}

	@Test
	public void pushForAnUnknownOrderOnlySaysSo() {
		// Order 99 has no row. The screen still opens from the push, but it only toasts that the
		// order does not exist and then finishes.
		app().sendBroadcast(new Intent(MessageReceiver.MESSAGE_RECEIVED_ACTION).putExtra("extras", "{\"order_id\":\"99\"}"));
		await(() -> shadowOf(app()).peekNextStartedActivity() != null);
		ComeOrderActivity a = open(ComeOrderActivity.class, shadowOf(app()).getNextStartedActivity());
		assertEquals("订单不存在", awaitToast());
		assertTrue(a.isFinishing());
	}
}
