/*
 * Covers the home screen logged out, logged in as a customer (type "0") and as a driver (type
 * "1"), with the login done through AppCase.login before the activity is built. The tests check
 * that the activity in the tab tagged A_TAB, the side-menu entries, the title and what the
 * right-hand button opens all change with the stored type and login bean. tap reads the next
 * started intent right after a click, so it sees only starts made synchronously by the click
 * handler. The last tests cover switching role, logging out through the backend, and the exit
 * dialog shown on back.
 */
package com.brinedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.activity.custom.CarShareActivity;
import com.brinedor.activity.custom.DriverListActivity;
import com.brinedor.activity.custom.OneKeyOrderActivity;
import com.brinedor.activity.custom.ParkActivity;
import com.brinedor.activity.custom.RentCarActivity;
import com.brinedor.activity.custom.RepairCarActivity;
import com.brinedor.activity.driver.MyAccountDetailActivity;
import com.brinedor.activity.driver.WaitOrderActivity;
import com.brinedor.activity.leftmenu.CustomAccountActivity;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.activity.leftmenu.MyOrderActivity;
import com.brinedor.service.BgService;
import com.brinedor.service.LocationService;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class MainTabTest extends AppCase {

	private MainTabActivity home() {
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	private static String text(MainTabActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a view and returns the class the home screen then starts. */
	private static Intent tap(MainTabActivity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static String tabContent(MainTabActivity a) {
		// Robolectric keeps a tab's content as an intent, so the activity class is read from that
		// intent's component.
		TabHost.TabSpec spec = shadowOf(a.getTabHost()).getSpecByTag("A_TAB");
		return shadowOf(spec).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void loggedOutHomeOffersLoginAndTheBottomBar() {
		MainTabActivity a = home();
		// Building the home screen also starts BgService, recorded on the application's shadow.
		assertEquals(BgService.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(DriverMapActivity.class.getName(), tabContent(a));
		View login = a.findViewById(R.id.customLogin);
		// The login entry sits in the side menu, which is closed at first; btnLeft opens it and,
		// pressed again below, closes it.
		assertFalse(login.isShown());
		a.findViewById(R.id.btnLeft).performClick();
		assertTrue(login.isShown());
		assertEquals(View.GONE, a.findViewById(R.id.tvMoney).getVisibility());
		Intent i = tap(a, R.id.customLogin);
		assertEquals(CustomLoginActivity.class.getName(), i.getComponent().getClassName());
		// The login entry passes LOGINTYP "0", while the account entry, tapped while logged out,
		// starts its screen without that extra.
		assertEquals("0", i.getStringExtra(Constants.LOGINTYP));
		assertNull(tap(a, R.id.tvMyAccount).getStringExtra(Constants.LOGINTYP));
		a.findViewById(R.id.btnLeft).performClick();
		assertFalse(login.isShown());
		// bar and ids pair up by index: radio_button0 opens ParkActivity, and so on through
		// radio_button4 and CarShareActivity.
		Class<?>[] bar = { ParkActivity.class, RepairCarActivity.class, OneKeyOrderActivity.class, RentCarActivity.class, CarShareActivity.class };
		int[] ids = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 };
		for (int k = 0; k < ids.length; k++)
			assertEquals(bar[k].getName(), tap(a, ids[k]).getComponent().getClassName());
		assertEquals(DriverListActivity.class.getName(), tap(a, R.id.btnRight).getComponent().getClassName());
	}

	@Test
	public void customerMenuShowsBalanceAndOpensTheCustomersScreens() throws Exception {
		login(CUSTOMER, "0");
		MainTabActivity a = home();
		assertEquals(DriverMapActivity.class.getName(), tabContent(a));
		// The stored balance is shown after a full-width colon, so the seeded 200 reads as "：200".
		assertEquals("：200", text(a, R.id.tvCustomMoney));
		assertEquals(CUSTOMER, text(a, R.id.userTel));
		assertEquals(View.GONE, a.findViewById(R.id.customLogin).getVisibility());
		assertEquals(MyOrderActivity.class.getName(), tap(a, R.id.tvMyOrder).getComponent().getClassName());
		assertEquals(CustomAccountActivity.class.getName(), tap(a, R.id.tvMyAccount).getComponent().getClassName());
	}

	@Test
	public void driverHomeShowsTheOrderCentreAndTheDriversMenu() throws Exception {
		login(DRIVER, "1");
		MainTabActivity a = home();
		assertEquals(WaitOrderActivity.class.getName(), tabContent(a));
		assertEquals("订单中心", text(a, R.id.tvTitle));
		assertEquals("4.5星司机", text(a, R.id.tvVip));
		assertEquals("账户余额：500", text(a, R.id.tvMoney));
		assertEquals(View.GONE, a.findViewById(R.id.rlayout).getVisibility());
		// The driver's seeded 500 is not under 100, so no reminder dialog appears; the next test
		// lowers the stored balance to get one.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(DriverMapActivity.class.getName(), tap(a, R.id.btnRight).getComponent().getClassName());
		assertEquals(MyAccountDetailActivity.class.getName(), tap(a, R.id.tvMyAccount).getComponent().getClassName());
	}

	@Test
	public void driverUnder100IsRemindedToRecharge() throws Exception {
		login(DRIVER, "1");
		// Overwritten after login and before the screen opens, since the dialog is already showing
		// once setup returns, with no waiting.
		SharedPrefUtil.setDriverAccount("99.5");
		home();
		assertEquals("您的账户余额不足100元，为了不影响您接单请尽快充值.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void driverSwitchesToCustomer() throws Exception {
		login(DRIVER, "1");
		MainTabActivity a = home();
		// Switching role stores type "0" and restarts the home screen as a new MainTabActivity,
		// finishing this one.
		a.findViewById(R.id.tvDriver).performClick();
		assertEquals("已切换为客户", awaitToast());
		assertEquals("0", SharedPrefUtil.getType());
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void driverLogsOut() throws Exception {
		login(DRIVER, "1");
		MainTabActivity a = home();
		// Logout goes through the backend: after the toast the driver's users row has online "0",
		// and local login is cleared with type reset to "0".
		a.findViewById(R.id.btn_loginout).performClick();
		assertEquals("退出成功", awaitToast());
		assertFalse(SharedPrefUtil.checkLogin());
		assertEquals("0", SharedPrefUtil.getType());
		assertEquals("0", Backend.row("users", "tel", DRIVER).get("online"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeExitingAndStopsLocating() {
		MainTabActivity a = home();
		// Back does not finish at once; it opens the app's custom exit dialog.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("确定要退出应用吗？", ((TextView) exit.findViewById(R.id.custom_exit_text)).getText().toString());
		exit.findViewById(R.id.sure_exit).performClick();
		assertFalse(exit.isShowing());
		assertTrue(a.isFinishing());
		// Confirming also stops LocationService, recorded as the next stopped service.
		assertEquals(LocationService.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
	}
}
