/*
 * Gives the screen tests a common base: before each test the backend is started and reset to its
 * seed state, and static helpers drive Robolectric's paused main looper so that replies arriving
 * from network threads get handled. await is the building block: settle, awaitToast and
 * awaitStarted all poll the main looper through it or the same way. login puts a user into
 * SharedPrefUtil the way the app's login screens do, so a test can open later screens already
 * logged in.
 */
package com.brinedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.brinedor.bean.UserBean;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Shared set-up of the screen tests: the backend stand-in with its seed state, and waiting for its replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Phone numbers of the seeded customer and driver, and the password that login sends for
	 * either of them.
	 */
	public static final String CUSTOMER = "13800000001", DRIVER = "13900000002", PWD = "123456";

	@Before
	public void startBackend() {
		Backend.start();
		// Reset runs after start on every test, so rows an earlier test added or changed, such as
		// orders or a driver's online flag, don't carry over.
		Backend.reset();
	}

	/** Idles the main looper until cond holds; loopj answers on its own threads and delivers on the main looper. */
	public static void await(BooleanSupplier cond) {
		// Sixty-second deadline: once it passes, the assertion below fails with "timed out
		// waiting" instead of the loop running forever.
		long end = System.currentTimeMillis() + 60000;
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		while (true) {
			// idle runs everything already queued before cond is checked, so a condition made true
			// by a queued callback is seen on this same pass.
			main.idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// Blocks up to 20 ms for new messages from the network threads before the next round,
			// so the loop doesn't spin.
			main.poll(20);
		}
	}

	/** Lets replies still on their way arrive: many screens load their first page twice, from onCreate and onResume. */
	public static void settle() {
		ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		// Idles and polls for a full second with no condition to stop early; the final idle after
		// the loop runs whatever the last poll brought in.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; main.poll(20))
			main.idle();
		main.idle();
	}

	/** Waits for a toast, returns its text and forgets it. */
	public static String awaitToast() {
		await(() -> ShadowToast.getLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Clearing the toast makes the next awaitToast wait for a new one instead of returning
		// this text again.
		ShadowToast.reset();
		return text;
	}

	/**
	 * Waits until the activity starts another screen and returns its intent: the newest one, once replies on their way
	 * have arrived, since screens started earlier in the test may still be listed. The older ones are forgotten.
	 */
	public static Intent awaitStarted(Activity a) {
		// peek leaves the intent listed, so settle can still let later starts arrive before the
		// newest one is taken.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		settle();
		Intent newest = shadowOf(a).getNextStartedActivity();
		// The empty body just removes the remaining, older intents, so a later awaitStarted in the
		// same test starts from an empty list.
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		return newest;
	}

	/** Drags a pull-to-refresh list up past its last row, as a finger does (on a screen tall enough for every row). */
	public static void pullUp(PullToRefreshListView p) {
		// Rows from first-page replies must be in the list before it is laid out.
		settle();
		// Touch handling needs a measured and laid-out view; the exact 100000-pixel height gives
		// the list room to lay out every row.
		p.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		p.layout(0, 0, 480, 100000);
		long t = SystemClock.uptimeMillis();
		// A down at y 800 and an up at y 100, 100 ms later, make a 700-pixel upward drag; no move
		// events are sent in between.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 800, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in as the login screens do: User/Api/login, then the saved login bean and type. */
	public static UserBean.data login(String tel, String type) throws Exception {
		// city_id is fixed at 101 for every account, and the password is always PWD.
		String url = "http://www.service.example/Api.php/User/Api/login?tel=" + tel + "&password=" + PWD + "&type=" + type + "&city_id=101";
		try (InputStream in = new URL(url).openStream()) {
			// When the reply has no data, bean.data is null and the money lookup below throws a
			// NullPointerException, so a refused login fails the test.
			UserBean bean = JSON.parseObject(IOUtils.toString(in, "UTF-8"), UserBean.class);
			SharedPrefUtil.setType(type);
			SharedPrefUtil.setLoginBean(bean.data);
			// The balance saved here from data.money is what the home screen later shows, for
			// example 200 for the customer and 500 for the driver.
			SharedPrefUtil.setDriverAccount(bean.data.money);
			return bean.data;
		}
	}

	/**
	 * The Robolectric application context, used for system services and the latest popup window.
	 */
	public static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
