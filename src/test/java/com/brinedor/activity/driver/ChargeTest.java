/*
 * Tests the driver's fare meter. It opens ChargeActivity, starts it, feeds position updates so
 * mileage and fare grow, pauses and resumes, then settles through the payment dialogs. Afterwards
 * it checks the backend order, both users' balances and the used coupon. Further tests check that
 * the waiting minutes survive recreation and that ending an order never started is refused. Every
 * meter opened is kept in a field so the @After method can stop its ticking thread; RealSleep is
 * installed as a shadow for the whole class.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.brinedor.R;
import com.brinedor.util.SharedPrefUtil;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@Config(shadows = RealSleep.class)
public class ChargeTest extends DriverCase {
	static final double KM6 = 0.0631; // degrees of longitude for about 6 km at this latitude

	private ChargeActivity meter;

	private ChargeActivity meter(String id) {
		// Resets recorded toasts after opening, so awaitToast sees only toasts shown later.
		meter = open(ChargeActivity.class, "order_id", id, "charging", "1", "destination", "上海市徐汇区徐家汇");
		ShadowToast.reset();
		return meter;
	}

	/** Ends the stopwatch's thread, which would otherwise outlive the test. */
	@After
	public void stopStopwatch() throws Exception {
		// Clears the private mTickRun flag on the last meter. Each test must assign meter, because
		// setBoolean on an instance field with a null target throws.
		java.lang.reflect.Field run = ChargeActivity.class.getDeclaredField("mTickRun");
		run.setAccessible(true);
		run.setBoolean(meter, false);
	}

	static String dialogText(Dialog d, int id) { return ((android.widget.TextView) d.findViewById(id)).getText().toString(); }

	@Test
	public void meterChargesDistanceAndWaitingThenSettles() throws Exception {
		String id = acceptedOrder(true, "coupon_id", "1");
		// A stored time of 31 minutes makes the minute view read 31 and adds one waiting step to
		// the fare.
		SharedPrefUtil.setDriverTime("00:31:00");
		SharedPrefUtil.setIsFirst(true);
		fix(121.48, 31.235, 0, 10);
		ChargeActivity a = meter(id);
		assertEquals("31", text(a, R.id.textViewMinute));
		ViewPager ads = a.findViewById(R.id.order_ad_viewpager);
		await(() -> ads.getAdapter() != null);
		assertEquals(1, ads.getAdapter().getCount());
		assertNull("a point before the start is not counted", order(id).get("points"));

		a.findViewById(R.id.btnStart).performClick();
		assertEquals("开始计费", awaitToast());
		assertEquals("普通用户", text(a, R.id.tvMemberType));
		assertEquals("200元", text(a, R.id.tvMemberMoney));
		assertEquals("10元", text(a, R.id.tvShopMoney));
		assertEquals("单价：20/5公里", text(a, R.id.tvSingle));
		int start = Integer.parseInt(text(a, R.id.tvSMoney));
		// The starting fare is not fixed by the test, so any of the three values passes, and every
		// later amount is taken relative to it.
		assertTrue(List.of(39, 59, 79).contains(start));

		fix(121.48 + KM6, 31.235, 40, 10);
		passes(8);
		await(() -> text(a, R.id.tvMile).equals("6.0"));
		assertEquals("" + (start + 20), text(a, R.id.tvSMoney)); // 31 minutes waited: one 30-minute step past the free 30
		// Mileage ends at 12.0, the straight 6 km from the 6 km to the 12 km point, so this
		// far-off position must not be counted. Had it counted, the route out and back would add
		// 12 km more.
		fix(121.48 + 3 * KM6, 31.235, 40, 500);
		passes(8);
		fix(121.48 + 2 * KM6, 31.235, 40, 10);
		passes(8);
		await(() -> text(a, R.id.tvMile).equals("12.0"));
		// The total is start plus 20 for the first 6 km and 20 for the second.
		int total = start + 40;
		assertEquals("" + total, text(a, R.id.tvSMoney));

		// btnRuning pauses, as tvPause shows, and btnStart then resumes, as tvStart shows.
		a.findViewById(R.id.btnRuning).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvPause).getVisibility());
		a.findViewById(R.id.btnStart).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvStart).getVisibility());
		a.findViewById(R.id.btnOver).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rbxian) != null);
		Dialog pay = ShadowDialog.getLatestDialog();
		// The account pays whatever the 10 coupon leaves. For example, a start of 39 gives a total
		// of 79, the account pays 69, and 131 of the 200 balance remains.
		int acc = total - 10;
		assertEquals("本次代驾费" + total + "元", dialogText(pay, R.id.tvFee));
		assertEquals("使用体验券10元", dialogText(pay, R.id.tvCoupon));
		assertEquals("账户扣款" + acc + "元", dialogText(pay, R.id.tvAccount));
		assertEquals("账户余额" + (200 - acc) + "元", dialogText(pay, R.id.tvBalance));
		assertEquals("还需支付0元", dialogText(pay, R.id.tvRealPay));
		((RadioButton) pay.findViewById(R.id.rbpay)).setChecked(true);
		// This option shows its code image and hides the other payment types.
		await(() -> pay.findViewById(R.id.ivAlipayCode).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pay.findViewById(R.id.llOthersPayType).getVisibility());
		((RadioButton) pay.findViewById(R.id.rbyue)).setChecked(true);
		// This option is refused with a toast only, and rbxian is then checked again.
		assertEquals("暂不支持,请选另外两种支付方式！", awaitToast());
		((RadioButton) pay.findViewById(R.id.rbxian)).setChecked(true);
		await(() -> dialogText(pay, R.id.tvAccount).startsWith("储值账户扣款"));

		pay.findViewById(R.id.btnSubmit).performClick();
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvtext) != null);
		// Confirms the second dialog, the one holding tvtext, which settles and opens the order
		// detail.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
		Intent detail = awaitStarted(a);
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("order_detail"));
		assertTrue(SharedPrefUtil.getIsFirst());
		Map<String, Object> o = order(id);
		assertEquals("4", o.get("order_status"));
		assertEquals("12.0", o.get("mileage"));
		assertEquals("31", o.get("wait_time"));
		assertEquals("1", o.get("pay_type"));
		assertEquals("" + (200 - acc), Backend.row("users", "user_id", "1").get("money"));
		// User 2 starts at 500 and is credited the full total: the account's share plus the 10 the
		// coupon covers.
		assertEquals("" + (500 + acc + 10), Backend.row("users", "user_id", "2").get("money"));
		assertTrue(!Backend.row("user_coupons", "user_coupon_id", "1").get("use_time").toString().isEmpty());
		// The rebate is filled in after settlement, so the test waits for it.
		await(() -> !order(id).get("rebete_money").toString().isEmpty());
	}

	@Test
	public void meterKeepsTheWaitingTimeWhenRecreated() throws Exception {
		SharedPrefUtil.setDriverTime("00:31:00");
		Intent i = new Intent(app(), ChargeActivity.class).putExtra("order_id", acceptedOrder(true)).putExtra("charging", "1");
		// recreate() destroys and rebuilds the activity, and the stored 31 minutes must still
		// show.
		meter = Robolectric.buildActivity(ChargeActivity.class, i).setup().recreate().get();
		assertEquals("31", text(meter, R.id.textViewMinute));
	}

	@Test
	public void endingBeforeStartingIsRefused() throws Exception {
		SharedPrefUtil.setIsFirst(true);
		ChargeActivity a = meter(acceptedOrder(true));
		a.findViewById(R.id.btnOver).performClick();
		assertEquals("还没有开始执行订单", awaitToast());
		// No dialog at all means the refusal comes before any payment dialog is built.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
