/*
 * Checks the driver's home tab, the open-order and appointment lists and the tab host that holds
 * both, against Backend data changed through api and placeOrder. The lists sit in a
 * HeaderViewListAdapter, so row waits for two entries more than the rows wanted and reads rows
 * from the wrapped adapter, where item clicks use list position 1 for wrapped row 0. Screens built
 * through controllers are paused and resumed to force a reload after orders change. Rows fetched
 * with a reused convertView check that the adapters reset fields that differ between orders.
 */
package com.brinedor.activity.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinedor.R;
import com.brinedor.util.SharedPrefUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The driver's home tab, its order centre lists and the tabbed order centre. */
public class WaitOrderTest extends DriverCase {

	@Test
	public void homeShowsTheDriversFiguresBadgesAndEntries() {
		// The distance pref set here is what the home screen shows as "6 公里".
		SharedPrefUtil.setDistance("6");
		WaitOrderActivity a = open(WaitOrderActivity.class);
		// The driver's figures load asynchronously; the code count showing text means the whole
		// block has arrived.
		await(() -> text(a, R.id.driver_numbers).length() > 0);
		assertEquals("您的平均到达时间为 11 分钟", text(a, R.id.tvArriveTime));
		assertEquals("您的累计等待时间为 3 分钟", text(a, R.id.tvWaitTime));
		assertEquals("您的好评率为 50% ", text(a, R.id.tvGoodComment));
		assertEquals("代驾次数: 1 次", text(a, R.id.driver_numbers));
		assertEquals("积分: 120 分", text(a, R.id.driver_integral));
		assertEquals("分成比例: 75%", text(a, R.id.driver_rate));
		assertEquals("39元", text(a, R.id.tvTotalMoney));
		assertEquals("6 公里", text(a, R.id.tvDistance).trim());
		assertEquals("李师傅", text(a, R.id.tvUsername));
		await(() -> a.findViewById(R.id.tvOrderNum).getVisibility() == View.VISIBLE);
		assertEquals("1", text(a, R.id.tvOrderNum));
		assertEquals("1", text(a, R.id.tvHistoryNum));
		assertEquals("2", text(a, R.id.tvNoticeNum));
		// The appointment badge stays hidden while the other badges are shown.
		assertEquals(View.GONE, a.findViewById(R.id.tvAppointOrderNum).getVisibility());
		// After passes(61), the online-time line must read exactly one minute.
		passes(61);
		assertEquals("累计在线时间 0 天0小时1分钟", text(a, R.id.tvOnline));
		int[] ids = { R.id.llOrderRange, R.id.llAccount, R.id.llMyorder, R.id.llBuOrder, R.id.llAppointOrder, R.id.llMyHistoryOrder, R.id.llNotice };
		String[] screens = { "OrderRangeSetActivity", "MyAccountDetailActivity", "MyOrderListFragment", "BuOrderActivity", "AppointmentOrderListFragment",
				"OrderHistoryActivity", "InformActivity" };
		// Each view in ids must open the screen at the same index in screens, so the two arrays
		// have to stay in step.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i], started(a));
		}
	}

	@Test
	public void emptyOrderListsShowOrdersThatComeLater() throws Exception {
		// Order 4 is taken by driver 3 first, so both lists start empty and hidden.
		api("Driver_order/Api/accept_order", "order_id", "4", "driver_id", "3");
		ActivityController<MyOrderListFragment> c = Robolectric.buildActivity(MyOrderListFragment.class).setup();
		ListView list = c.get().findViewById(R.id.xlv_orderList);
		await(() -> list.getVisibility() == View.GONE);
		placeOrder();
		placeOrder("order_type", "3");
		placeOrder("order_type", "5");
		c.pause().resume();
		// Waits for all three new orders to be listed before checking that the list is shown.
		row(list, 3);
		assertEquals(View.VISIBLE, list.getVisibility());
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Reuses row 1's view for row 0, so this checks that the adapter hides llDestination again
		// on a recycled view.
		assertEquals(View.GONE, rows.getView(0, rows.getView(1, null, list), list).findViewById(R.id.llDestination).getVisibility());

		ActivityController<AppointmentOrderListFragment> ca = Robolectric.buildActivity(AppointmentOrderListFragment.class).setup();
		ListView appointments = ca.get().findViewById(R.id.xlv_orderList);
		await(() -> appointments.getVisibility() == View.GONE);
		placeOrder("order_type", "3", "is_subscribe", "1", "subscribe_time", "2099-01-01 20:00");
		// One appointment is already assigned to driver 2, so the two appointment rows differ in
		// state.
		placeOrder("driver_id", "2", "is_subscribe", "1", "subscribe_time", "2099-01-02 20:00");
		ca.pause().resume();
		row(appointments, 2);
		assertEquals(View.VISIBLE, appointments.getVisibility());
		ListAdapter booked = ((HeaderViewListAdapter) appointments.getAdapter()).getWrappedAdapter();
		// Rendered into a reused view, row 0's accept button must end up with empty text.
		assertEquals("", text(booked.getView(0, booked.getView(1, null, appointments), appointments), R.id.btnAccept));
	}

	@Test
	public void openOrderInRangeIsListedAfterTheRangeIsConfirmedWithoutAFix() {
		OrderRangeSetActivity r = open(OrderRangeSetActivity.class, "order_range_set_string", "1");
		// Picks 浦西 and rb6; after confirming, the open list must still show the 浦东 order with the
		// grab badge.
		r.findViewById(R.id.btnPuxi).performClick();
		r.findViewById(R.id.rb6).performClick();
		r.findViewById(R.id.btnOk).performClick();
		awaitStarted(r);
		View open = row(open(MyOrderListFragment.class).findViewById(R.id.xlv_orderList), 1);
		assertEquals("上海市浦东新区陆家嘴|抢", text(open, R.id.tvAddress) + "|" + text(open, R.id.btnAccept));
	}

	/** The first row of an order list, once the list has count rows. */
	private static View row(ListView list, int count) {
		// The two extra entries are the ones the HeaderViewListAdapter adds around the wrapped
		// rows.
		await(() -> list.getAdapter().getCount() == count + 2);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
	}

	static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	@Test
	public void orderCentreListsOrdersAndOpensEachByItsState() throws Exception {
		ActivityController<MyOrderListFragment> c = Robolectric.buildActivity(MyOrderListFragment.class).setup();
		MyOrderListFragment now = c.get();
		ListView list = now.findViewById(R.id.xlv_orderList);
		View r = row(list, 1);
		assertEquals("服务对象：孙女士", text(r, R.id.tvName));
		assertEquals("上海市浦东新区陆家嘴", text(r, R.id.tvAddress));
		assertEquals("抢", text(r, R.id.btnAccept));
		String[] next = { "MyOrderDetailActivity", "OrderRunningActivity", "ChargeActivity" };
		for (int i = 0; i < next.length; i++) {
			// Each round moves order 4 one state further (open, accepted by driver 2, driver
			// arrived) before reloading.
			if (i == 1) api("Driver_order/Api/accept_order", "order_id", "4", "driver_id", "2");
			if (i == 2) api("Driver_order/Api/driver_arrive", "order_id", "4");
			c.pause().resume();
			String badge = i == 0 ? "抢" : i == 1 ? "已抢单" : "执行中";
			// Waits for the reload to show the new badge before clicking, so the click opens the
			// screen for the new state.
			await(() -> text(row(list, 1), R.id.btnAccept).equals(badge));
			// Position 1 is wrapped row 0, because the list position counts the header.
			list.performItemClick(null, 1, 0);
			Intent open = awaitStarted(now);
			// Strips the package so that only the class name is compared.
			assertEquals(next[i], open.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			assertEquals("4", open.getStringExtra("order_id"));
		}
		now.findViewById(R.id.btnRight).performClick();
		assertEquals("DriverSupplyActivity", started(now));

		// placeOrder returns the new order's id, which the appointment row must pass on when
		// clicked.
		String appointment = placeOrder("order_type", "3", "is_subscribe", "1", "subscribe_time", "2099-01-01 20:00", "destination", "杭州市西湖区");
		AppointmentOrderListFragment ap = open(AppointmentOrderListFragment.class);
		View a = row(ap.findViewById(R.id.xlv_orderList), 1);
		assertEquals("预约类型：长途代驾", text(a, R.id.tvType));
		assertEquals("杭州市西湖区", text(a, R.id.tvDestination));
		((ListView) ap.findViewById(R.id.xlv_orderList)).performItemClick(null, 1, 0);
		assertEquals(appointment, awaitStarted(ap).getStringExtra("order_id"));

		DriverOrderListActivity tabs = open(DriverOrderListActivity.class);
		TabHost host = tabs.getTabHost();
		// Each tab's content is an intent for one list screen, found through the tab's tag.
		assertEquals(MyOrderListFragment.class.getName(), shadowOf(shadowOf(host).getSpecByTag("A_TAB")).getContentAsIntent().getComponent().getClassName());
		assertEquals(AppointmentOrderListFragment.class.getName(),
				shadowOf(shadowOf(host).getSpecByTag("B_TAB")).getContentAsIntent().getComponent().getClassName());
		((RadioButton) tabs.findViewById(R.id.tb2)).setChecked(true);
		// Checking tb2 switches the host to the appointment tab.
		assertEquals("B_TAB", host.getCurrentTabTag());
	}
}
