/*
 * Checks the nearby-driver list reached from the home tab: rows, distances, car plates, paging and
 * the hand-off to the detail screen, plus the empty state when no driver is online. The list
 * counts a header and a footer row, so five drivers give a count of seven. The footer row at index
 * 6 is the load-more control.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.at;
import static com.brinedor.activity.custom.DrinkDriverTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.activity.custom.DriverListActivity.DriverInfo;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

public class DriverListTest extends AppCase {

	@Test
	public void nearbyDriversPagedAndARowOpensTheDetail() throws Exception {
		login(CUSTOMER, "0");
		at("人民广场");
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		home.findViewById(R.id.btnRight).performClick();
		Intent open = awaitStarted(home);
		assertEquals(DriverListActivity.class.getName(), open.getComponent().getClassName());
		DriverListActivity a = Robolectric.buildActivity(DriverListActivity.class, open).setup().get();
		ListView list = a.findViewById(R.id.xlv_driver);
		await(() -> list.getCount() == 7); // header, the five online drivers, footer
		View nearest = list.getAdapter().getView(1, null, list);
		assertEquals("李师傅", text(nearest.findViewById(R.id.tv_driverName)));
		assertEquals("0.79公里", text(nearest.findViewById(R.id.driver_list_item_tv_distance)));
		assertEquals("王师傅", text(list.getAdapter().getView(2, null, list).findViewById(R.id.tv_driverName)));
		assertEquals("沪A12345", text(list.getAdapter().getView(2, null, list).findViewById(R.id.tv_car_number)));
		// Row 2's view is passed as the convert view for row 1, so the plate must be hidden again
		// rather than left over from the earlier driver.
		View recycled = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list); // 李师傅 has no car
		assertEquals(View.GONE, recycled.findViewById(R.id.tv_car_number).getVisibility());
		list.getAdapter().getView(6, null, list).performClick(); // "查看更多": page 2 is past the end
		assertEquals("已全部加载", awaitToast());
		// The empty page adds nothing, so the count stays at seven.
		assertEquals(7, list.getCount());
		list.performItemClick(nearest, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DriverDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the whole row as a serializable extra under "DriverInfo".
		assertEquals("2", ((DriverInfo.Data) detail.getSerializableExtra("DriverInfo")).driver_id);
	}

	@Test
	public void noDriverOnlineShowsNone() {
		at("人民广场");
		for (Map<String, Object> u : Backend.table("users"))
			u.put("online", "0");
		ActivityController<DriverListActivity> c = Robolectric.buildActivity(DriverListActivity.class).setup();
		DriverListActivity a = c.get();
		assertEquals("暂无司机", awaitToast());
		assertEquals(View.GONE, a.findViewById(R.id.xlv_driver).getVisibility());
		Backend.reset(); // the drivers come online; back on the screen it reloads
		// Pausing and resuming triggers the reload, and the list becomes visible again.
		c.pause().resume();
		await(() -> a.findViewById(R.id.xlv_driver).getVisibility() == View.VISIBLE);
	}
}
