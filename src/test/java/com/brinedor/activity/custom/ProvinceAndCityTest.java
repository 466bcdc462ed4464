/*
 * Checks the province and city picker. It opens with the first province's cities, a province tap
 * replaces the city list, and a city tap puts that city's id and name into the result intent and
 * finishes.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.brinedor.AppCase;
import com.brinedor.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProvinceAndCityTest extends AppCase {

	@Test
	public void opensOnTheFirstProvincesCitiesAndReturnsThePick() {
		ProvinceAndCityActivity a = Robolectric.buildActivity(ProvinceAndCityActivity.class).setup().get();
		ListView provinces = a.findViewById(R.id.provice_list), cities = a.findViewById(R.id.city_list);
		await(() -> cities.getAdapter() != null);
		assertEquals(3, provinces.getAdapter().getCount());
		assertEquals("上海", text(cities.getAdapter().getView(0, null, cities).findViewById(R.id.city_list_item_text)));
		// Position 2 is the last of the three provinces, whose two cities replace the first list.
		provinces.performItemClick(null, 2, 2);
		await(() -> true);
		assertEquals(2, cities.getAdapter().getCount());
		// Position 1 is that province's second city, which the assertions expect to be id 122.
		cities.performItemClick(null, 1, 1);
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("122", r.getStringExtra("cityid"));
		assertEquals("苏州", r.getStringExtra("cityname"));
		assertTrue(a.isFinishing());
	}
}
