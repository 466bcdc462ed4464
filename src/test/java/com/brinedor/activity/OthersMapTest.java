/*
 * Checks the nearby-places map that one activity shows for the listType extra: 1 for parks, 2 for
 * repair shops and 3 for rental shops. markers stores the user's position, opens the map, waits
 * until the reply has added three markers and zoomed to 17, then reads each marker's data object
 * from the bundle key for that type. The second test opens the screen without listType and checks
 * that the locate button re-centres on the last known GPS fix and stores it.
 */
package com.brinedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.ParkActivity;
import com.brinedor.activity.custom.RentCarActivity;
import com.brinedor.activity.custom.RepairCarActivity;
import com.brinedor.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OthersMapTest extends AppCase {

	/** The map of listType: its title and the names on its markers, nearest first. */
	List<String> markers(int listType, String title) {
		SharedPrefUtil.setLng(121.4737f);
		SharedPrefUtil.setLat(31.2304f);
		OthersMapActivity a = Robolectric.buildActivity(OthersMapActivity.class, new Intent().putExtra("listType", listType)).setup().get();
		assertEquals(title, ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		BaiduMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
		// the reply adds the markers and zooms in
		await(() -> map.getOverlays().size() == 3 && map.getMapStatus().zoom == 17f && map.getOverlays().stream().allMatch(o -> o.getExtraInfo() != null));
		List<String> names = new ArrayList<>();
		for (Overlay o : map.getOverlays()) {
			// Key by type: 1 gives parkInfo, 2 gives repairInfo, and any other value gives
			// rentInfo.
			Object d = o.getExtraInfo().get(listType == 1 ? "parkInfo" : listType == 2 ? "repairInfo" : "rentInfo");
			// The data class decides which name field is read; an object of neither of the first
			// two classes is cast to the rental data.
			names.add(d instanceof ParkActivity.ParkInfo.Data ? ((ParkActivity.ParkInfo.Data) d).park_name
					: d instanceof RepairCarActivity.RepairCarInfo.Data ? ((RepairCarActivity.RepairCarInfo.Data) d).repair_name
					: ((RentCarActivity.RentCarInfo.Data) d).lease_name);
		}
		Marker first = (Marker) map.getOverlays().get(0);
		// The nearest place lies within 0.01 degrees of the stored latitude 31.2304.
		assertEquals(31.23, first.getPosition().latitude, 0.01);
		return names;
	}

	@Test
	public void parksRepairAndRentalShopsNearTheUser() {
		// Each list follows the overlays' order, so these check the nearest-first sort as well as
		// the names.
		assertEquals(List.of("人民广场地下停车场", "静安寺露天停车场", "西湖文化广场停车场"), markers(1, "停车位置"));
		assertEquals(List.of("黄浦汽车维修中心", "徐汇快修店", "西湖汽修"), markers(2, "修车位置"));
		assertEquals(List.of("人民广场租车门店", "陆家嘴商务租车", "西湖租车"), markers(3, "租车位置"));
	}

	@Test
	public void locateButtonCentresOnTheUser() throws Exception {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The last known GPS fix is where the screen takes the user's position from.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.2304, 121.4737));
		OthersMapActivity a = Robolectric.buildActivity(OthersMapActivity.class).create().start().resume().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
		// Sleeps up to three seconds (30 × 100 ms) without idling the main looper, so a reply can
		// arrive off-thread but nothing it posts gets run.
		for (int k = 0; k < 30 && map.getOverlays().isEmpty(); k++)
			Thread.sleep(100);
		assertTrue(map.getOverlays().isEmpty()); // the reply is drawn on the main thread, once its looper runs
		await(() -> map.getOverlays().size() == 3);
		// The map first centres on the first fix.
		assertEquals(31.2304, map.getMapStatus().target.latitude, 1e-9);
		// A new fix followed by a tap: by the time the toast is read, the map is centred on it,
		// the location data is set and the position is stored.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.1880, 121.4365));
		a.findViewById(R.id.btnLocation).performClick();
		assertEquals("正在定位……", awaitToast());
		assertEquals(31.1880, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(121.4365, map.getLocationData().longitude, 1e-9);
		// Stored as floats, so these are only checked to within 1e-4.
		assertEquals(121.4365f, SharedPrefUtil.getLng(), 1e-4);
		assertEquals(31.1880f, SharedPrefUtil.getLat(), 1e-4);
	}

	/**
	 * A GPS Location with only latitude and longitude set.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}
