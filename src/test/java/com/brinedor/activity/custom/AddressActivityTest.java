/*
 * Tests the address picker, which returns an address and its coordinates as the activity result:
 * row 0 is the stored current location, typed addresses are geocoded and kept for next time, and
 * blank or unmatched text is refused with a toast. geocoderFinds primes the Android geocoder
 * returned by GeoCoder.androidGeocoder with the addresses its next lookup reports.
 */
package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.widget.ListView;

import com.baidu.mapapi.search.geocode.GeoCoder;
import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressActivityTest extends AppCase {

	private static AddressActivity open() {
		return Robolectric.buildActivity(AddressActivity.class).setup().get();
	}

	private static void geocoderFinds(Address... found) {
		// Called with no arguments, it makes the lookup find nothing.
		shadowOf(GeoCoder.androidGeocoder()).setFromLocation(java.util.Arrays.asList(found));
	}

	@Test
	public void currentLocationIsTheDefaultPick() {
		LocInfo loc = new LocInfo();
		loc.lon = "121.47";
		loc.lat = "31.23";
		loc.addr = "人民广场";
		loc.city = "上海";
		SharedPrefUtil.setLocInfo(loc);
		AddressActivity a = open();
		ListView list = a.findViewById(R.id.lvAddr);
		// Row 0 is a fixed prefix followed by the stored addr.
		assertEquals("当前位置：人民广场", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("人民广场", r.getStringExtra("addr"));
		// loc_x carries the longitude and loc_y the latitude: 121.47 and 31.23 here.
		assertEquals(121.47, r.getDoubleExtra("loc_x", 0), 1e-9);
		assertEquals(31.23, r.getDoubleExtra("loc_y", 0), 1e-9);
	}

	@Test
	public void typedAddressIsGeocodedAndKeptForNextTime() {
		Address found = new Address(Locale.CHINA);
		found.setLatitude(30.25);
		found.setLongitude(120.16);
		geocoderFinds(found);
		AddressActivity a = open();
		type(a, R.id.etAddr, "西湖");
		a.findViewById(R.id.btnSearch).performClick();
		// The lookup finishes later; the screen finishing means the result has been set.
		await(a::isFinishing);
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("西湖", r.getStringExtra("addr"));
		assertEquals(120.16, r.getDoubleExtra("loc_x", 0), 1e-9);
		assertEquals(30.25, r.getDoubleExtra("loc_y", 0), 1e-9);
		// A newly opened picker lists the typed address at row 1, after the current-location row,
		// so the history outlives the screen.
		assertEquals("西湖", ((ListView) open().findViewById(R.id.lvAddr)).getAdapter().getItem(1));
	}

	@Test
	public void blankOrUnknownAddressIsRefused() {
		AddressActivity a = open();
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals("地址不能为空", awaitToast());
		// From here on, lookups find no address.
		geocoderFinds();
		type(a, R.id.etAddr, "无此地");
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals("未找到该地址", awaitToast());
		// A refused lookup adds nothing, so only the current-location row remains.
		assertEquals(1, ((ListView) a.findViewById(R.id.lvAddr)).getAdapter().getCount());
	}
}
