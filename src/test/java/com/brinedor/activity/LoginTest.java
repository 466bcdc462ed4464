/*
 * Drives the customer and driver login screens against the seeded accounts. The customer login is
 * checked for the stored type, login bean and balance, and for a wrong password that leaves the
 * screen open with nothing stored. A driver must first pick a city: pickCity runs the picker that
 * the login screen starts for a result and hands its result intent back through receiveResult. The
 * driver test then reopens the login screen to check that ticking the remember box brings back the
 * number and password.
 */
package com.brinedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.activity.driver.LoginActivity;
import com.brinedor.activity.driver.OrderRangeSetActivity;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppCase {

	/**
	 * Fills in the seeded customer number and the given password and taps login; the reply comes
	 * later on the main looper, so callers wait for it.
	 */
	private CustomLoginActivity customLogin(String pwd) {
		CustomLoginActivity a = Robolectric.buildActivity(CustomLoginActivity.class).setup().get();
		type(a, R.id.etUsername, CUSTOMER);
		type(a, R.id.etPwd, pwd);
		a.findViewById(R.id.btnLogin).performClick();
		return a;
	}

	@Test
	public void customerLogsIn() {
		assertFalse(SharedPrefUtil.checkLogin());
		CustomLoginActivity a = customLogin(PWD);
		// The screen finishing is the sign that the login reply has been handled.
		await(a::isFinishing);
		assertTrue(SharedPrefUtil.checkLogin());
		assertEquals("0", SharedPrefUtil.getType());
		assertEquals(CUSTOMER, SharedPrefUtil.getLoginBean().tel);
		assertEquals("200", SharedPrefUtil.getDriverAccount());
	}

	@Test
	public void wrongPasswordShowsTheBackendsMessage() {
		CustomLoginActivity a = customLogin("wrong");
		// The toast shows the backend's message text unchanged.
		assertEquals("密码错误", awaitToast());
		assertFalse(a.isFinishing());
		assertFalse(SharedPrefUtil.checkLogin());
	}

	/** Picks 杭州 in the city picker that the login screen opens, and hands the result back. */
	private void pickCity(LoginActivity login) {
		login.findViewById(R.id.btnRight).performClick();
		// A start for a result is also recorded in the plain started list, so the next line
		// removes it there as well; that list then holds only what the login screen starts
		// afterwards.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).getNextStartedActivity();
		assertEquals(ProvinceAndCityActivity.class.getName(), pick.getComponent().getClassName());
		ProvinceAndCityActivity city = Robolectric.buildActivity(ProvinceAndCityActivity.class, pick).setup().get();
		ListView provinces = city.findViewById(R.id.provice_list);
		// Position 1, the second province; the city list it fills is expected to hold two entries.
		provinces.performItemClick(null, 1, 1);
		// With an always-true condition, await just idles the looper once, so work posted by the
		// province click runs before the city list is read.
		await(() -> true);
		ListView cities = city.findViewById(R.id.city_list);
		assertEquals(2, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertEquals("111", shadowOf(city).getResultIntent().getStringExtra("cityid"));
		// Handing the picker's result back as RESULT_OK is what sets the city on the login screen.
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, shadowOf(city).getResultIntent());
	}

	@Test
	public void driverLogsInInThePickedCityAndIsRemembered() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btnLogin).performClick();
		// Without a city, login is refused before any request is sent.
		assertEquals("请选择当前城市", awaitToast());
		pickCity(login);
		type(login, R.id.etUsername, DRIVER);
		type(login, R.id.etPwd, PWD);
		((CheckBox) login.findViewById(R.id.cbPwd)).setChecked(true);
		login.findViewById(R.id.btnLogin).performClick();
		Intent next = awaitStarted(login);
		assertEquals(OrderRangeSetActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", SharedPrefUtil.getType());
		assertEquals("500", SharedPrefUtil.getDriverAccount());
		// A fresh LoginActivity reads the remembered number and password back from storage.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(DRIVER, ((EditText) again.findViewById(R.id.etUsername)).getText().toString());
		assertEquals(PWD, ((EditText) again.findViewById(R.id.etPwd)).getText().toString());
	}
}
