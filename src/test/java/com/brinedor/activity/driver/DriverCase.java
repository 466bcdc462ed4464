/*
 * Base class for the driver screen tests. Before each test it logs DRIVER in, stores city 101 and
 * a saved location in Shanghai. It also provides helpers that post orders to the backend the way
 * the customer screens do and read the rows back. Further helpers open activities with string
 * extras, set the phone's GPS fix and advance the main looper clock. An order advances through
 * placeOrder, then accept_order, then optionally driver_arrive. Tests choose that stage through
 * acceptedOrder.
 */
package com.brinedor.activity.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinedor.AppCase;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.robolectric.Robolectric;

import backend.Backend;

/** The driver's screens: a logged-in driver in Shanghai, and orders placed through the backend as the customer screens post them. */
public abstract class DriverCase extends AppCase {
	/**
	 * Same coordinates as the LocInfo stored in driver(). Tests expect a driver-made order's
	 * departur_x to equal LNG.
	 */
	static final String LNG = "121.4800", LAT = "31.2350";

	@Before
	public void driver() throws Exception {
		login(DRIVER, "1");
		SharedPrefUtil.setCityId("101");
		LocInfo l = new LocInfo();
		l.lon = LNG;
		l.lat = LAT;
		l.addr = "上海市黄浦区南京东路";
		SharedPrefUtil.setLocInfo(l);
	}

	/** A form POST to the backend, as the app's screens send it. */
	static JSONObject api(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		// kv is read as key/value pairs, and an odd count throws on kv[i + 1]. Only values are
		// URL-encoded in UTF-8; keys go as they are. For example, "order_id", "7", "tip", "3"
		// gives order_id=7&tip=3.
		for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.service.example/Api.php/" + path).openConnection();
		// Setting output on makes the connection send the encoded pairs as the request body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		// The whole response is read and parsed as one JSON object. A reply that is not JSON makes
		// this throw.
		return JSON.parseObject(IOUtils.toString(c.getInputStream(), "UTF-8"));
	}

	/** Customer 1 orders through Driver_order/Api/add_order; kv adds or overrides params. Returns the order id. */
	static String placeOrder(String... kv) throws Exception {
		// Default order from customer 1 with a departure in Pudong. kv is appended after these
		// defaults, so a key repeated in kv is sent after the default of the same name.
		String[] p = { "user_id", "1", "tel", CUSTOMER, "departure", "上海市浦东新区陆家嘴", "departur_x", "121.5020", "departur_y", "31.2400",
				"destination", "上海市徐汇区徐家汇", "order_type", "1", "city_id", "101" };
		String[] all = java.util.Arrays.copyOf(p, p.length + kv.length);
		System.arraycopy(kv, 0, all, p.length, kv.length);
		// The backend answers with the new order id in "data".
		return api("Driver_order/Api/add_order", all).getString("data");
	}

	/** An order of this driver, accepted (and arrived if asked). */
	static String acceptedOrder(boolean arrived, String... kv) throws Exception {
		String id = placeOrder(kv);
		// Driver id "2" is the logged-in DRIVER, as the tests' driver_id assertions expect.
		api("Driver_order/Api/accept_order", "order_id", id, "driver_id", "2");
		// Arrival is optional because OrderRunningTest needs orders that are accepted but not yet
		// arrived.
		if (arrived) api("Driver_order/Api/driver_arrive", "order_id", id);
		return id;
	}

	static Map<String, Object> order(String id) { return Backend.row("orders", "order_id", id); }

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	static <T extends Activity> T open(Class<T> c, Intent i) { return Robolectric.buildActivity(c, i).setup().get(); }

	/**
	 * Extras are name/value pairs, and an odd count throws.
	 */
	static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent i = new Intent(app(), c);
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return open(c, i);
	}

	/** The phone's last GPS fix (what the location stand-in hands on), speed in km/h, accuracy in m. */
	static void fix(double lng, double lat, float kmh, float acc) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(lng);
		l.setLatitude(lat);
		l.setAccuracy(acc);
		// Location speed is in metres per second, so km/h is divided by 3.6. For example, 36 km/h
		// becomes 10 m/s.
		l.setSpeed(kmh / 3.6f);
		// The fix is stamped with the current time so it reads as fresh.
		l.setTime(System.currentTimeMillis());
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	static void passes(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

	static String started(Activity a) {
		Intent i = awaitStarted(a);
		// Drops everything up to the last dot. For example, ".driver.ChargeActivity" becomes
		// "ChargeActivity".
		return i.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}
}
