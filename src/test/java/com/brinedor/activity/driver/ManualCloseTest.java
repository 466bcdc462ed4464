/*
 * Closes orders by hand and checks the settlement screen. ChargeActivity2 handles business and
 * long-distance orders, and ChargeActivity3 handles errands. Each screen is opened with the extras
 * arrived() builds from an accepted, arrived order. closes() then clears the finishing toast and
 * dialog and returns the screen started next. The last tests cover leaving an errand by back, and
 * the OrderDetailActivity settlement view with its way home.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.service.LocationService;
import com.brinedor.util.SharedPrefUtil;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Closing business, long-distance and errand orders by hand, and the settlement screen after every close. */
public class ManualCloseTest extends DriverCase {

	/** The extras OrderRunningActivity hands on at arrival. */
	private Intent arrived(Class<?> c, String id) {
		// Copies six fields of the order row as strings. It adds fixed values the screens display:
		// user type 1, a balance of 200, coupon 0 and a tip of 3.
		Map<String, Object> o = order(id);
		Intent i = new Intent(app(), c);
		for (String k : new String[] { "order_sn", "order_id", "order_type", "contacts", "departure", "destination" }) i.putExtra(k, (String) o.get(k));
		return i.putExtra("user_type", "1").putExtra("money", "200").putExtra("coupon_price", "0").putExtra("tip", "3");
	}

	/**
	 * The expected order is toast, then the dialog text, then its submit button; the returned
	 * intent is the screen started after that.
	 */
	private Intent closes(android.app.Activity a, String msg, String dialogText) {
		assertEquals(msg, awaitToast());
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(dialogText, ChargeTest.dialogText(done, R.id.tvtext));
		done.findViewById(R.id.btnSubmit).performClick();
		return awaitStarted(a);
	}

	@Test
	public void businessOrderIsClosedWithItsTimesMileageAndPrice() throws Exception {
		String id = acceptedOrder(true, "order_type", "2");
		ChargeActivity2 a = open(ChargeActivity2.class, arrived(ChargeActivity2.class, id));
		assertEquals("用户类型：普通用户", text(a, R.id.tvMemberType));
		assertEquals("账户余额：200元", text(a, R.id.tvMemberMoney));
		assertEquals("张先生", text(a, R.id.etUserName));
		// For a business order the start label is a time. For a long-distance order it is the
		// start address, as checked in the next test.
		assertEquals("开始时间：", text(a, R.id.tvStart));
		// Kept as displayed so it can be compared with the stored start_time after the close.
		String begun = text(a, R.id.etStart);
		a.findViewById(R.id.btnOver).performClick();
		assertEquals("请完善必填项!", awaitToast());
		type(a, R.id.etEnd, "12-31 23:30");
		type(a, R.id.etMileage, "35");
		type(a, R.id.etRealPay, "260");
		((RadioButton) a.findViewById(R.id.rbYes)).setChecked(true);
		a.findViewById(R.id.btnOver).performClick();
		Intent detail = closes(a, "订单已完成", "本次代驾已经结束");
		assertEquals(id, detail.getStringExtra("order_detail"));
		Map<String, Object> o = order(id);
		assertEquals("4", o.get("order_status"));
		assertEquals("260", o.get("total_price"));
		assertEquals("35", o.get("mileage"));
		assertEquals("1", o.get("is_invoice"));
		assertEquals(begun, o.get("start_time"));
		assertEquals("12-31 23:30", o.get("end_time"));
		assertEquals("上海市浦东新区陆家嘴", o.get("departure"));
		// After a 260 close, the customer's stored balance reads 0.
		assertEquals("0", Backend.row("users", "user_id", "1").get("money"));
		// rebete_money is awaited rather than read because the backend writes it after the close
		// has returned.
		await(() -> "13".equals(order(id).get("rebete_money")));
	}

	@Test
	public void longDistanceOrderSendsItsAddressesAndClosesOnce() throws Exception {
		String id = acceptedOrder(true, "order_type", "3");
		Intent in = arrived(ChargeActivity2.class, id);
		ChargeActivity2 a = open(ChargeActivity2.class, in);
		// For order type 3 the start label and field show the departure address instead of a time.
		assertEquals("起始地址：", text(a, R.id.tvStart));
		assertEquals("上海市浦东新区陆家嘴", text(a, R.id.etStart));
		type(a, R.id.etEnd, "杭州市西湖区");
		type(a, R.id.etMileage, "180");
		type(a, R.id.etRealPay, "500");
		a.findViewById(R.id.btnOver).performClick();
		closes(a, "订单已完成", "本次代驾已经结束");
		// The typed end address replaces the destination, and no start time is stored for this
		// type.
		assertEquals("杭州市西湖区", order(id).get("destination"));
		assertEquals(null, order(id).get("start_time"));
		// Reopening with the same extras and submitting new figures is refused with "订单已结算". The
		// stored total stays 500.
		ChargeActivity2 again = open(ChargeActivity2.class, in);
		type(again, R.id.etMileage, "1");
		type(again, R.id.etRealPay, "1");
		again.findViewById(R.id.btnOver).performClick();
		assertEquals("订单已结算", awaitToast());
		assertEquals("500", order(id).get("total_price"));
	}

	@Test
	public void errandIsTotalledAndClosedUnlessHeldBack() throws Exception {
		String id = acceptedOrder(true, "order_type", "5");
		ChargeActivity3 a = open(ChargeActivity3.class, arrived(ChargeActivity3.class, id));
		assertEquals("及时(代购缴费)", text(a, R.id.order_type));
		// The errand screen shows the balance in 点 rather than 元.
		assertEquals("账户余额：200点", text(a, R.id.tvMemberMoney));
		assertEquals("3KM", text(a, R.id.edittext6));
		ViewPager ads = a.findViewById(R.id.order_ad_viewpager);
		// The ad pager's adapter arrives asynchronously and is awaited before typing.
		await(() -> ads.getAdapter() != null);
		type(a, R.id.edittext1, "代缴电费");
		type(a, R.id.edittext3, "50");
		type(a, R.id.edittext2, "20");
		// With "." as the extra fee, the total is 50 + 20 = 70.0. The checked box holds the order
		// back, so status stays 3.
		type(a, R.id.edittext5, ".");
		((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("70.0", text(a, R.id.edittext7));
		// With 5.5 added, the total becomes 50 + 20 + 5.5 = 75.5. Only unchecking the box lets the
		// next submit close the order.
		type(a, R.id.edittext5, "5.5");
		type(a, R.id.edittext8, "水费单据已拍照");
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("75.5", text(a, R.id.edittext7));
		assertEquals("3", order(id).get("order_status"));
		((CheckBox) a.findViewById(R.id.checkbox)).setChecked(false);
		a.findViewById(R.id.btn_submit).performClick();
		closes(a, "订单已完成", "本次跑腿已经结束");
		assertEquals("75.5", order(id).get("total_price"));
		assertEquals("代缴电费", order(id).get("memo"));
		assertEquals("水费单据已拍照", order(id).get("fail_remark"));
		// The errand's end time is stored as a full date and time with seconds.
		assertTrue(((String) order(id).get("end_time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		a.findViewById(R.id.tvShopMoney).performClick();
		assertEquals("8", awaitStarted(a).getStringExtra("type"));
	}

	@Test
	public void leavingAnErrandByBackTurnsTrackingOnAgain() throws Exception {
		ActivityController<ChargeActivity3> c = Robolectric.buildActivity(ChargeActivity3.class, arrived(ChargeActivity3.class, acceptedOrder(true, "order_type", "5"))).setup();
		// Drains the services started during setup, so the next started service read after destroy
		// is the one from leaving.
		while (shadowOf(app()).getNextStartedService() != null)
			;
		c.get().onBackPressed();
		c.pause().stop().destroy();
		assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settlementShowsTheClosedOrderAndGoesBackHome() {
		// The stored driver balance starts at "0". The screen replaces it with 500 from the
		// backend.
		SharedPrefUtil.setDriverAccount("0");
		OrderDetailActivity a = open(OrderDetailActivity.class, "order_detail", "1");
		// Waits for the order to load, shown by the amount field filling.
		await(() -> text(a, R.id.tvMoney).length() > 0);
		assertEquals("订单号     YD201501010001", text(a, R.id.tvOrderSign));
		assertEquals("张先生", text(a, R.id.tvCustomerName));
		assertEquals("7.6公里", text(a, R.id.tvMile));
		assertEquals("3分钟", text(a, R.id.tvWaitTime));
		assertEquals("39", text(a, R.id.tvMoney));
		assertEquals("元", text(a, R.id.tvUnit));
		assertEquals("账户余额：500元", text(a, R.id.tvAccountMoney));
		assertEquals("500", SharedPrefUtil.getDriverAccount());
		a.findViewById(R.id.btnContinue).performClick();
		assertEquals(MainTabActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
