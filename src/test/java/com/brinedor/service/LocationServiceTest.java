/*
 * Tests that LocationService records a GPS fix locally and sends it to the backend stub, that it
 * does not track a driver with an order in progress, and that restarts do not add location
 * clients. It also tests that the BgService alarm and screen unlocks start it. The fix() helper
 * seeds Robolectric's LocationManager and Geocoder shadows before start() builds the service and
 * runs one start command. Later checks read the backend's live user row, the values SharedPrefUtil
 * saved, the service's foreground notification and the markers on DriverMapActivity's map.
 */
package com.brinedor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.DriverMapActivity;
import com.brinedor.activity.custom.DriverListActivity.DriverInfo;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

public class LocationServiceTest extends AppCase {
	/**
	 * Uploaded and stored coordinates are compared as String.valueOf of these doubles, so 120.1551
	 * must appear as "120.1551".
	 */
	static final double LAT = 30.2741, LON = 120.1551;

	/** A GPS fix in Hangzhou and the address Android's Geocoder gives for it. */
	static void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		Address a = new Address(Locale.CHINA);
		a.setLocality("杭州市");
		a.setAddressLine(0, "浙江省杭州市西湖区");
		shadowOf(GeoCoder.androidGeocoder()).setFromLocation(Collections.singletonList(a));
	}

	static LocationService start() {
		// Runs the real create and one onStartCommand with flags 0 and startId 1, and returns the
		// live service so its shadow can be checked.
		return Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void idleDriverIsLocatedUploadedAndShownOnTheDriverMap() throws Exception {
		String id = login(DRIVER, "1").user_id;
		fix();
		LocationService s = start();
		// Backend.row hands back the stub's own map for this user, not a copy, so the await below
		// sees the upload as soon as it lands.
		Map<String, Object> me = Backend.row("users", "user_id", id);
		// The city name is expected as the geocoded locality "杭州市" without its final character.
		await(() -> String.valueOf(LON).equals(me.get("driver_x_point")) && "杭州".equals(SharedPrefUtil.getCityName()));
		assertEquals(String.valueOf(LAT), me.get("driver_y_point"));
		assertEquals("111", SharedPrefUtil.getCityId());
		LocInfo loc = SharedPrefUtil.getLocInfo();
		assertEquals(String.valueOf(LAT), loc.lat);
		assertEquals(String.valueOf(LON), loc.lon);
		assertEquals("浙江省杭州市西湖区", loc.addr);
		assertEquals("杭州市", loc.city);
		// a foreground service: a notification id other than 0, on a channel the app made
		assertNotEquals(0, shadowOf(s).getLastForegroundNotificationId());
		String channel = shadowOf(s).getLastForegroundNotification().getChannelId();
		assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(channel));

		DriverMapActivity map = Robolectric.buildActivity(DriverMapActivity.class).setup().get();
		BaiduMap m = ((MapView) map.findViewById(R.id.mapview)).getMap();
		await(() -> !m.getOverlays().isEmpty());
		Marker mine = (Marker) m.getOverlays().stream()
				.filter(o -> id.equals(((DriverInfo.Data) ((Marker) o).getExtraInfo().getSerializable("DriverInfo")).driver_id)).findFirst().get();
		// A tolerance of 1e-9 allows for double rounding on the way through the string fields and
		// the map's LatLng.
		assertEquals(LAT, mine.getPosition().latitude, 1e-9);
		assertEquals(LON, mine.getPosition().longitude, 1e-9);
	}

	@Test
	public void driverWithAnOrderInExecutionIsNotTracked() throws Exception {
		String id = login(DRIVER, "1").user_id;
		// Marks order 1 as status "3" before the service starts, so its first check finds an order
		// in execution.
		Backend.row("orders", "order_id", "1").put("order_status", "3");
		fix();
		LocationService s = start();
		await(() -> shadowOf(s).isStoppedBySelf());
		// The user row keeps the longitude it held before the start, which shows nothing was
		// uploaded. The line below shows that the fix was still saved on the device.
		assertEquals("121.4800", Backend.row("users", "user_id", id).get("driver_x_point"));
		assertEquals(String.valueOf(LAT), SharedPrefUtil.getLocInfo().lat);
	}

	/** The BgService alarm and screen unlocks start the service again; it keeps one client, one fix a scan. */
	@Test
	public void restartsDoNotPileUpLocationClients() {
		fix();
		LocationService s = start();
		await(() -> "杭州".equals(SharedPrefUtil.getCityName()));
		// Two more starts with startIds 2 and 3 stand in for an alarm and an unlock reaching a
		// service that is already running.
		s.onStartCommand(new Intent(), 0, 2);
		s.onStartCommand(new Intent(), 0, 3);
		await(() -> true);
		// Clearing here means only log lines written during the 120000 ms window below are
		// counted. Exactly one fix line means a single client produced a single result.
		ShadowLog.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120000));
		assertEquals(1, ShadowLog.getLogsForTag("LocationService").stream().filter(l -> l.msg.startsWith("他的经纬度")).count());
	}

	@Test
	public void bgServiceAlarmAndScreenUnlockStartTheLocationService() {
		ServiceController<BgService> bg = Robolectric.buildService(BgService.class).create().startCommand(0, 1);
		ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 4 * 60 * 1000 = 240000 ms, a repeating four-minute alarm.
		assertEquals(4 * 60 * 1000, alarm.getIntervalMs());
		am.fireAlarm(alarm);
		// getNextStartedService removes the intent it returns, so each later check sees only
		// starts made after this one.
		assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		bg.destroy();
		assertTrue(am.getScheduledAlarms().isEmpty());

		app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), LocationService.class);
		// Once ActivityManager reports LocationService as running, another unlock must not start
		// it again. The assertNull below checks that no start intent was queued.
		shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
