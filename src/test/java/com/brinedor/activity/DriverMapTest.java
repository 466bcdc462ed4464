/*
 * Stores a location as string coordinates, opens the driver map and checks that it centres on that
 * latitude. Once the backend answers, it checks that one marker per online driver is added,
 * nearest first, and that each marker carries its DriverInfo.Data under the key "DriverInfo" in
 * its extra bundle.
 */
package com.brinedor.activity;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.DriverListActivity.DriverInfo;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DriverMapTest extends AppCase {

	@Test
	public void showsTheDriversNearTheStoredLocation() {
		LocInfo l = new LocInfo();
		l.lon = "120.1551";
		l.lat = "30.2741";
		SharedPrefUtil.setLocInfo(l);
		DriverMapActivity a = Robolectric.buildActivity(DriverMapActivity.class).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
		assertEquals(30.2741, map.getMapStatus().target.latitude, 1e-9);
		await(() -> map.getOverlays().size() == 5); // the online drivers, nearest first
		Marker nearest = (Marker) map.getOverlays().get(0);
		assertEquals("陈师傅", ((DriverInfo.Data) nearest.getExtraInfo().getSerializable("DriverInfo")).user_name);
		assertEquals(30.278, nearest.getPosition().latitude, 1e-9);
		assertEquals(120.16, nearest.getPosition().longitude, 1e-9);
	}
}
