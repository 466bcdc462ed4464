/*
 * Checks how the push receiver reacts to custom messages and how login and the home screen
 * register the device for push. push sends the broadcast the push library would, runs the main
 * looper so the receiver handles it at once, and returns the screen it started. The tests then
 * follow that intent or check the sound, vibration, logs and backend rows it left.
 */
package com.brinedor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.brinedor.AppCase;
import com.brinedor.Constants;
import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.activity.custom.RebeteMoneyActivity;
import com.brinedor.activity.driver.ComeOrderActivity;
import com.brinedor.activity.driver.LoginActivity;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

public class PushTest extends AppCase {

	/** A custom message as the push service broadcasts it. */
	private static Intent push(String extras) {
		// Action and category must match what the receiver listens for; the extras field carries
		// the JSON payload, or null for none.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.brinedor")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "msg").putExtra(JPushInterface.EXTRA_EXTRA, extras));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the message starts no screen.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void newOrderPushOpensTheIncomingOrder() throws Exception {
		login(DRIVER, "1");
		Intent i = push("{\"order_id\":\"3\"}");
		assertEquals(ComeOrderActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3", i.getStringExtra("order_id"));
		// NEW_TASK is required because the screen is started from a receiver, outside any
		// activity.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A message without extras starts nothing.
		assertNull(push(null));
	}

	@Test
	public void rebatePushRingsAndShowsTheRebateUntilDismissed() throws Exception {
		login(CUSTOMER, "0");
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Points the notification sound at a known uri and registers it with a 1000 ms length, so
		// the player can prepare and play it.
		Settings.System.putString(app().getContentResolver(), Settings.System.NOTIFICATION_SOUND, tone.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		String rebate = "{\"order_id\":\"2\",\"order_sn\":\"YD201501020002\",\"rebete_money\":\"7.35\"}";
		push(rebate);
		// MessageReceiver.mp holds the player of the latest rebate; a second push must end the
		// first player rather than leave two playing.
		MediaPlayer first = MessageReceiver.mp;
		Intent i = push(rebate);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(RebeteMoneyActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("order_id"));
		MediaPlayer mp = MessageReceiver.mp;
		Vibrator vib = app().getSystemService(Vibrator.class);
		// The sound loops and the device vibrates until the rebate screen is closed.
		assertTrue(mp.isPlaying() && mp.isLooping());
		assertTrue(shadowOf(vib).isVibrating());

		RebeteMoneyActivity a = Robolectric.buildActivity(RebeteMoneyActivity.class, i).setup().get();
		assertEquals("7.35", ((TextView) a.findViewById(R.id.rebete_money)).getText().toString());
		assertEquals("您的订单YD201501020002已完成", ((TextView) a.findViewById(R.id.order_sn)).getText().toString());
		// Cancelling stops both sound and vibration and closes the screen.
		a.findViewById(R.id.iv_cancel).performClick();
		assertFalse(mp.isPlaying());
		assertFalse(shadowOf(vib).isVibrating());
		assertTrue(a.isFinishing());
	}

	@Test
	public void driverLoginSendsTheRegistrationIdAndHomeSetsThePushTags() {
		SharedPrefUtil.setCityId("101");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.etUsername, DRIVER);
		type(login, R.id.etPwd, PWD);
		login.findViewById(R.id.btnLogin).performClick();
		awaitStarted(login);
		// Logging in stores the push registration id on the driver's user row.
		assertEquals(JPushInterface.getRegistrationID(app()), Backend.row("users", "tel", DRIVER).get("registrationid"));
		// Cleared so only logs from the home screen started next are checked.
		ShadowLog.clear();
		Robolectric.buildActivity(MainTabActivity.class).setup();
		await(() -> ShadowLog.getLogsForTag("MainTabActivity").stream().anyMatch(l -> l.msg.equals("Set tag and alias success")));
		// The pushed tags include 101, the saved city id.
		assertTrue(ShadowLog.getLogsForTag("MainTabActivity").stream().anyMatch(l -> l.msg.equals("Set tags in handler.[1, 101]")));
	}
}
