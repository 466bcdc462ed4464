/*
 * Shadows SystemClock so that sleep really blocks the calling thread while Robolectric's paused
 * clock stays where it is.
 */
package com.brinedor.activity.driver;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** SystemClock.sleep as on a phone: the caller waits and the test's clock stays (the meter's stopwatch thread sleeps 30 ms a tick). */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleep extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so that code above the sleeping thread can still see
			// the interrupt and stop.
			Thread.currentThread().interrupt();
		}
	}
}
