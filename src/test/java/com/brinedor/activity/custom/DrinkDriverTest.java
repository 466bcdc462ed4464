/*
 * Covers the designated-driver booking screen: counting drivers, picking a contact and a start
 * address, naming other passengers, choosing a coupon, and the wait dialog that follows the order
 * through acceptance, cancellation or the hotline fallback. Its static helpers are reused by the
 * other custom-screen tests. A test ContentProvider with pickContact answers the contact picker,
 * and pickAddress answers the address picker. at seeds the stored location, and call reaches the
 * backend API as another party would. awaitDialog, until and idleFor control the waiting, and
 * until deliberately leaves main-looper work unrun.
 */
package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;
import com.baidu.mapapi.search.geocode.GeoCoder;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class DrinkDriverTest extends AppCase {

	/** The phone book: contact 1 has the number set last. */
	public static class Contacts extends ContentProvider {
		/**
		 * This is static so the helper can set it before the screen queries. Every provider
		 * instance returns the last number set.
		 */
		static String number;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Contact lookups under /contacts get one row: id 1, with a phone number. Any other
			// query, such as the phone data lookup, gets one data1 row holding the number.
			// Projection, selection and arguments are ignored.
			boolean contact = uri.getPath().startsWith("/contacts");
			MatrixCursor c = new MatrixCursor(contact ? new String[] { "_id", "has_phone_number" } : new String[] { "data1" });
			c.addRow(contact ? new Object[] { 1, 1 } : new Object[] { number });
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The user picks the contact with this number in the picker the screen opened. */
	static void pickContact(Activity a, String number) {
		// Registering under the contacts authority makes the screen's resolver queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Contacts.number = number;
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The helper fails unless the screen's latest started-for-result intent is a pick.
		assertEquals(Intent.ACTION_PICK, r.intent.getAction());
		// The returned Uri names contact 1, the id the provider reports.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
	}

	/** The user searches an address in the AddressActivity the screen opened; the geocoder finds it at lon/lat. */
	static void pickAddress(Activity a, String addr, double lon, double lat) {
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		AddressActivity p = Robolectric.buildActivity(AddressActivity.class, r.intent).setup().get();
		Address found = new Address(Locale.CHINA);
		found.setLongitude(lon);
		found.setLatitude(lat);
		// Priming the geocoder with this one hit makes the search finish the picker with exactly
		// this point.
		shadowOf(GeoCoder.androidGeocoder()).setFromLocation(Collections.singletonList(found));
		type(p, R.id.etAddr, addr);
		p.findViewById(R.id.btnSearch).performClick();
		await(p::isFinishing);
		// The picker's own result code is forwarded, not a fixed OK.
		shadowOf(a).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/** The stored location (as LocationService keeps it) in Shanghai. */
	static void at(String addr) {
		LocInfo l = new LocInfo();
		l.lon = "121.4737";
		l.lat = "31.2304";
		l.addr = addr;
		SharedPrefUtil.setLocInfo(l);
		// Only the address varies. The coordinates and city id are fixed, and DriverDetailTest
		// queries the driver list at the same point.
		SharedPrefUtil.setCityId("101");
	}

	/** A call to the backend as another party (the driver's phone) makes it. */
	static String call(String pathAndQuery) throws Exception {
		// The whole reply is read as UTF-8, and try-with-resources closes the stream even if
		// reading fails.
		try (InputStream in = new URL("http://www.service.example/Api.php/" + pathAndQuery).openStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	static Map<String, Object> lastOrder() {
		List<Map<String, Object>> t = Backend.table("orders");
		// Returns the newest row of the orders table. It throws if the table is empty.
		return t.get(t.size() - 1);
	}

	/** Waits for the shown dialog holding the view id. */
	static Dialog awaitDialog(int id) {
		// The dialog must be both showing and holding the view, because a dismissed or earlier
		// dialog can still be the latest one.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Waits without running the main looper, so replies queued there stay unhandled. */
	static void until(BooleanSupplier cond) throws InterruptedException {
		// The deadline is ten seconds. Each failed check sleeps 20 ms, and the test fails with an
		// assertion once the deadline passes.
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
	}

	@Test
	public void booksTwoDriversForOthersWithACoupon() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		ActivityController<DrinkDriverActivity> c = Robolectric.buildActivity(DrinkDriverActivity.class).setup();
		DrinkDriverActivity a = c.get();
		assertEquals(CUSTOMER, text(a.findViewById(R.id.tvPhone)));
		// Decreasing from the start count is refused with a toast, and adding one shows the second
		// passenger row.
		a.findViewById(R.id.ivCut).performClick();
		assertEquals("预约人数不能少于1人", awaitToast());
		a.findViewById(R.id.ivAdd).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.link2).getVisibility());
		a.findViewById(R.id.ivContact).performClick();
		// The activity is paused while the picker is in front and resumed afterwards, as happens
		// on a device.
		c.pause();
		pickContact(a, "13700000009");
		c.resume();
		assertEquals("13700000009", text(a.findViewById(R.id.tvPhone)));
		a.findViewById(R.id.ivPickAddr).performClick();
		c.pause();
		pickAddress(a, "外滩", 121.49, 31.24);
		c.resume();
		assertEquals("外滩", text(a.findViewById(R.id.tvAddr)));
		// Switching to booking for others shows the extra name and phone fields.
		a.findViewById(R.id.ivSwitch).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llOppen).getVisibility());
		type(a, R.id.tvName1, "王一");
		type(a, R.id.tvPhoneNum1, "13600000001");
		type(a, R.id.tvName2, "王二");
		a.findViewById(R.id.btnSubmit).performClick();
		Dialog d = awaitDialog(R.id.lvCoupon);
		ListView coupons = d.findViewById(R.id.lvCoupon);
		// This row view is built straight from the adapter for the text check. getChildAt(0) below
		// reads the row the list actually laid out, which holds the checked state.
		View row = coupons.getAdapter().getView(0, null, coupons);
		assertEquals(1, coupons.getAdapter().getCount());
		assertTrue(((CheckBox) coupons.getChildAt(0).findViewById(R.id.ivChecked)).isChecked()); // the first coupon is drawn taken
		assertEquals("您有10元代驾券,每次限用一张", text(row.findViewById(R.id.tvCoupon)));
		// Clicking the first coupon keeps it chosen, and its id "1" is what the order carries.
		coupons.performItemClick(row, 0, 0);
		d.findViewById(R.id.btnOrderOk).performClick();
		Dialog wait = awaitDialog(R.id.tvOrderStatus);
		assertEquals("等待附近司机接单......", text(wait.findViewById(R.id.tvOrderStatus)));
		assertEquals("起始地址：外滩", text(wait.findViewById(R.id.tvAddOrderAddr)));
		Map<String, Object> o = lastOrder();
		assertEquals("13700000009", o.get("tel"));
		assertEquals("121.49", o.get("departur_x"));
		assertEquals("31.24", o.get("departur_y"));
		// Two drivers were added. The passenger names are joined with a comma in order, and their
		// phones go into others.
		assertEquals("2", o.get("driver_number"));
		assertEquals("王一,王二", o.get("contacts"));
		assertTrue(((String) o.get("others")).contains("13600000001"));
		assertEquals("1", o.get("coupon_id"));
		c.destroy();
	}

	@Test
	public void aCouponOtherThanTheFirstIsSent() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		// Binding a second coupon first gives the list a row 1 to pick.
		call("Coupon/Api/bind_coupon?user_id=1&coupon_sn=YD8888");
		ActivityController<DrinkDriverActivity> c = Robolectric.buildActivity(DrinkDriverActivity.class).setup();
		c.get().findViewById(R.id.btnSubmit).performClick();
		Dialog d = awaitDialog(R.id.lvCoupon);
		ListView coupons = d.findViewById(R.id.lvCoupon);
		coupons.performItemClick(coupons.getAdapter().getView(1, null, coupons), 1, 1);
		// Three seconds pass between the pick and the confirm, and the order must still carry the
		// picked coupon.
		idleFor(3);
		d.findViewById(R.id.btnOrderOk).performClick();
		awaitDialog(R.id.tvOrderStatus);
		// The expected id is read from the adapter's item, so the check does not depend on the id
		// the bind assigned.
		assertEquals(((com.brinedor.bean.CouponBean.Data) coupons.getAdapter().getItem(1)).coupon_id, lastOrder().get("coupon_id"));
		c.destroy();
	}

	@Test
	public void countChecksAndLoginFirst() throws Exception {
		at("人民广场");
		DrinkDriverActivity a = Robolectric.buildActivity(DrinkDriverActivity.class).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		// Without login, submit opens the login screen, yet the count checks below still run
		// before login.
		assertEquals(CustomLoginActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		// A typed 9 is refused as out of the 1 to 5 range. From 4, the add button refuses to go
		// higher.
		type(a, R.id.tvNum, "9");
		assertEquals("预约人数不能少于1人,最多5人", awaitToast());
		type(a, R.id.tvNum, "4");
		a.findViewById(R.id.ivAdd).performClick();
		assertEquals("一次预约人数最多不能超过4人", awaitToast());
		login(CUSTOMER, "0");
		// An empty count is not refused while typing, only at submit.
		type(a, R.id.tvNum, "");
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请设置司机人数", awaitToast());
	}

	@Test
	public void driverAcceptsWhileTheCustomerWaits() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		DrinkDriverActivity a = Robolectric.buildActivity(DrinkDriverActivity.class).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		// btnCancel in the coupon dialog skips the coupon, so the order is sent with an empty
		// coupon_id.
		awaitDialog(R.id.btnCancel).findViewById(R.id.btnCancel).performClick();
		// until is used instead of await so the order reply stays queued on the main looper. The
		// table reaches five rows once this order is stored.
		until(() -> Backend.table("orders").size() == 5);
		assertEquals("", lastOrder().get("coupon_id"));
		// The driver accepts while the customer's submit reply is still unhandled, and the wait
		// dialog must then catch up to acceptance.
		call("Driver_order/Api/accept_order?driver_id=2&order_id=" + lastOrder().get("order_id"));
		Dialog wait = awaitDialog(R.id.tvOrderStatus);
		await(() -> "司机已接单，即将与您联系".equals(text(wait.findViewById(R.id.tvOrderStatus))));
		// Three more seconds move the screen to the order list and finish it.
		idleFor(3);
		assertEquals(MyOrderActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** A customer without coupons orders at once and gets the wait dialog. */
	static Dialog orderAndWait(Activity a) {
		a.findViewById(R.id.btnSubmit).performClick();
		return awaitDialog(R.id.tvOrderStatus);
	}

	@Test
	public void cancellingWhileWaitingNeedsAReason() throws Exception {
		// This account has no coupons, so orderAndWait goes straight to the wait dialog.
		login("13800000003", "0");
		at("陆家嘴");
		ActivityController<DrinkDriverActivity> c = Robolectric.buildActivity(DrinkDriverActivity.class).setup();
		orderAndWait(c.get()).findViewById(R.id.iv_cancel).performClick();
		Dialog cancel = awaitDialog(R.id.cancel_order_sure);
		cancel.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("请输入理由！", awaitToast());
		((EditText) cancel.findViewById(R.id.cancel_order_input)).setText("不需要了");
		cancel.findViewById(R.id.cancel_order_sure).performClick();
		assertEquals("取消成功", awaitToast());
		assertTrue(c.get().isFinishing());
		assertEquals("5", lastOrder().get("order_status"));
		assertEquals("不需要了", lastOrder().get("cancel_remark"));
		c.destroy();
	}

	@Test
	public void keepWaitingAfterTheBackKeyStillEndsInTheHotline() throws Exception {
		login("13800000003", "0");
		at("陆家嘴");
		DrinkDriverActivity a = Robolectric.buildActivity(DrinkDriverActivity.class).setup().get();
		Dialog wait = orderAndWait(a);
		// The back key on the wait dialog brings up the cancel dialog, and its exit button keeps
		// the order waiting.
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleFor(5);
		awaitDialog(R.id.cancel_order_exit).findViewById(R.id.cancel_order_exit).performClick();
		assertTrue(wait.isShowing());
		// The countdown keeps running through the back-key detour. After this the status shows the
		// hotline text, and three seconds later a call intent is started.
		idleFor(60);
		assertEquals("附近无司机接单，正在为您转播400客服电话！", text(wait.findViewById(R.id.tvOrderStatus)));
		idleFor(3);
		assertEquals(Intent.ACTION_CALL, awaitStarted(a).getAction());
	}
}
