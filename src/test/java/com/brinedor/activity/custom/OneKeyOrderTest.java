/*
 * Drives the one-key order screen from the home tab bar. The test checks that the second radio
 * button starts OneKeyOrderActivity, builds that activity from the started intent, and then checks
 * the ad banner, the two tabs and the radio buttons that switch between them. A second instance,
 * built after the ads table is emptied, must hide the banner container. Tabs are compared by the
 * class their content intent targets, read through Robolectric shadows, not by what they render.
 */
package com.brinedor.activity.custom;

import static com.brinedor.activity.custom.DrinkDriverTest.at;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.MainTabActivity;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

public class OneKeyOrderTest extends AppCase {

	/**
	 * Finds the tab spec by tag, takes the intent that spec launches as its content, and returns
	 * the class name of that intent's component.
	 */
	static String tabContent(TabHost tabs, String tag) {
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void bannerAndTheTwoOrderTabs() {
		at("西湖");
		SharedPrefUtil.setCityId("111"); // only the ad for every city shows here
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		home.findViewById(R.id.radio_button2).performClick();
		// The click starts a separate activity instead of switching a home tab, and the intent it
		// fires is reused so the order screen gets the same extras.
		Intent open = awaitStarted(home);
		assertEquals(OneKeyOrderActivity.class.getName(), open.getComponent().getClassName());
		OneKeyOrderActivity a = Robolectric.buildActivity(OneKeyOrderActivity.class, open).setup().get();
		LinearLayout banner = a.findViewById(R.id.order_ad_viewpager);
		await(() -> banner.getChildCount() == 1);
		assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
		TabHost tabs = a.getTabHost();
		assertEquals(DrinkDriverActivity.class.getName(), tabContent(tabs, "A_TAB"));
		assertEquals(AppoOrderActivity.class.getName(), tabContent(tabs, "B_TAB"));
		assertEquals("A_TAB", tabs.getCurrentTabTag());
		a.findViewById(R.id.key_order_rad2).performClick();
		assertEquals("B_TAB", tabs.getCurrentTabTag());
		a.findViewById(R.id.key_order_rad1).performClick();
		assertEquals("A_TAB", tabs.getCurrentTabTag());

		// With the ads table empty, the second instance takes the no-ad path; the first activity
		// is left untouched.
		Backend.table("ads").clear();
		OneKeyOrderActivity none = Robolectric.buildActivity(OneKeyOrderActivity.class).setup().get();
		await(() -> none.findViewById(R.id.order_ad_viewpager).getVisibility() == View.GONE);
	}
}
