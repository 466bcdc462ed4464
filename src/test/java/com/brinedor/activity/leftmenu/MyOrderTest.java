/*
 * Covers the customer's order screens: current orders with their driver status and map, paged
 * order history, rating a finished order, and asking for an invoice. Orders are set up in two
 * ways. taken goes through the same API a driver's app uses, so the status comes from real state
 * changes, while settled copies order 1's row straight into the backend table. The tests then read
 * adapters and dialogs directly and finally check the rows the screens wrote.
 */
package com.brinedor.activity.leftmenu;

import static com.brinedor.activity.leftmenu.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class MyOrderTest extends AppCase {

	/** Calls the backend stand-in as another party (a driver's app) would. */
	public static String call(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder("http://www.service.example/Api.php/" + path + "?");
		// Keys go in as written and values URL-encoded, each pair followed by &, so call("p", "a",
		// "b c") ends in ?a=b+c&. An odd number of kv arguments throws
		// ArrayIndexOutOfBoundsException at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) q.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
		// Returns the whole response body read as UTF-8; try-with-resources closes the stream even
		// when reading fails.
		try (InputStream in = new URL(q.toString()).openStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	/** A new order of the customer, taken by the driver; its id. */
	static String taken(String driverId) throws Exception {
		// The new order belongs to user 1 in city 101, and its id is the data field of the JSON
		// answer.
		String id = com.alibaba.fastjson.JSON.parseObject(call("Driver_order/Api/add_order", "user_id", "1", "departure", "人民广场", "departur_x", "121.4737",
				"departur_y", "31.2304", "city_id", "101")).getString("data");
		// Accepting puts the order in the taken state for that driver.
		call("Driver_order/Api/accept_order", "order_id", id, "driver_id", driverId);
		return id;
	}

	/** A settled order of the customer. */
	static void settled(String id, String price) {
		// Starts from order 1's row, so every field not set below matches it; the edits go to the
		// copy.
		Map<String, Object> o = new HashMap<>(Backend.row("orders", "order_id", "1"));
		o.put("order_id", id);
		// order_sn is the fixed prefix plus the id, so id 10 gives YD201502010.
		o.put("order_sn", "YD2015020" + id);
		o.put("total_price", price);
		// is_comment 0 leaves the order unrated.
		o.put("is_comment", "0");
		Backend.table("orders").add(o);
	}

	static String child(ExpandableListAdapter ad, ExpandableListView lv, int group) {
		// Each group has one child holding a strip of steps; the strip's first row holds the views
		// state0 to state2.
		ListView strip = ad.getChildView(group, 0, true, null, lv).findViewById(R.id.lvChild);
		View row = strip.getAdapter().getView(0, null, strip);
		// The current step is the one whose background was created from order_current_state; its
		// text is returned, or null when no step has that background.
		for (int id : new int[] { R.id.state0, R.id.state1, R.id.state2 })
			if (row.findViewById(id).getBackground() != null && shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.order_current_state)
				return ((TextView) row.findViewById(id)).getText().toString();
		return null;
	}

	@Test
	public void myOrdersShowCurrentOrdersWithTheirOwnStatusAndPagedHistory() throws Exception {
		login(CUSTOMER, "0");
		taken("2");
		// The second order is taken by driver 3 and then marked arrived, so the two current orders
		// differ in status.
		call("Driver_order/Api/driver_arrive", "order_id", taken("3"), "driver_id", "3");
		for (int i = 10; i < 20; i++)
			settled("" + i, "50");
		MyOrderActivity a = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		assertEquals("当前订单", text(a, R.id.key_order_rad1));
		ExpandableListView current = a.findViewById(R.id.lvCurrentOrder);
		await(() -> current.getExpandableListAdapter() != null);
		ExpandableListAdapter ad = current.getExpandableListAdapter();
		// Group 0 holds the arrived order and group 1 the one only accepted.
		assertEquals(2, ad.getGroupCount());
		View g0 = ad.getGroupView(0, true, null, current), g1 = ad.getGroupView(1, false, null, current);
		assertEquals("王师傅", ((TextView) g0.findViewById(R.id.tvName)).getText().toString());
		assertEquals("司机已到达您的所在地", ((TextView) g0.findViewById(R.id.tvStatus)).getText().toString());
		assertEquals("司机已接受您的订单", ((TextView) g1.findViewById(R.id.tvStatus)).getText().toString());
		assertEquals("司机已到达", child(ad, current, 0));
		assertEquals("司机已接单", child(ad, current, 1));
		// Clicking group 1 shows that order on the map; every overlay must then be a Marker with a
		// position, or the cast or the check fails.
		current.performItemClick(null, current.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 1);
		await(() -> true);
		for (Overlay o : ((MapView) a.findViewById(R.id.my_order_map)).getMap().getOverlays())
			assertNotNull(((Marker) o).getPosition());

		PullToRefreshListView history = a.findViewById(R.id.mPListView);
		ListView hl = history.getRefreshableView();
		// The first page gives 12 adapter entries; pulling up loads the rest, bringing the count
		// to 15.
		await(() -> hl.getAdapter().getCount() == 12);
		pullUp(history);
		await(() -> hl.getAdapter().getCount() == 15);
		View cancelled = hl.getAdapter().getView(11, null, hl), unrated = hl.getAdapter().getView(12, null, hl);
		assertEquals("已取消", ((TextView) cancelled.findViewById(R.id.tvOrderStauts)).getText().toString());
		// A cancelled order hides the rating link, while a settled unrated order shows it.
		assertEquals(View.INVISIBLE, cancelled.findViewById(R.id.tvComment).getVisibility());
		assertEquals("已结算", ((TextView) unrated.findViewById(R.id.tvOrderStauts)).getText().toString());
		assertEquals(View.VISIBLE, unrated.findViewById(R.id.tvComment).getVisibility());
		hl.performItemClick(null, 12, 12);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(HistoryOrderDitailActivity.class.getName(), detail.getComponent().getClassName());
		// Position 12 is order 2, passed on as the order_id extra.
		assertEquals("2", detail.getStringExtra("order_id"));

		a.findViewById(R.id.btnRight).performClick();
		// btnRight opens the invoice screen.
		assertEquals(AskForBillActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void historyDetailRatesTheDriverOnce() throws Exception {
		login(CUSTOMER, "0");
		Intent i = new Intent(app(), HistoryOrderDitailActivity.class).putExtra("order_id", "2").putExtra("type", 0);
		HistoryOrderDitailActivity a = Robolectric.buildActivity(HistoryOrderDitailActivity.class, i).setup().get();
		// Order 2 is opened with type 0; the wait ends once the driver's name has loaded.
		await(() -> text(a, R.id.driver_name).equals("王师傅"));
		assertEquals("订单金额：79", text(a, R.id.total_price));
		assertEquals("起始地点：上海市静安区静安寺", text(a, R.id.native_place));
		// Submitting with no rating is refused with a toast.
		a.findViewById(R.id.his_orde_sumbit).performClick();
		assertEquals("请评分", awaitToast());
		((RatingBar) a.findViewById(R.id.driver_detai_ratingbar)).setRating(3.5f);
		type(a, R.id.etComment, "很准时");
		a.findViewById(R.id.his_orde_sumbit).performClick();
		// The wait looks for the dialog holding evaluation_btn, shown once the rating is saved.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.evaluation_btn) != null);
		Map<String, Object> c = Backend.row("comments", "order_id", "2");
		assertEquals("3.5", c.get("star"));
		assertEquals("很准时", c.get("content"));
		// Saving the rating also marks the order as commented.
		assertEquals("1", Backend.row("orders", "order_id", "2").get("is_comment"));
		ShadowDialog.getLatestDialog().findViewById(R.id.evaluation_btn).performClick();
		assertTrue(a.isFinishing());

		HistoryOrderDitailActivity again = Robolectric.buildActivity(HistoryOrderDitailActivity.class, i).setup().get();
		// A rated order opens with the comment area hidden, so it cannot be rated twice.
		await(() -> again.findViewById(R.id.llComment).getVisibility() == View.GONE);

		HistoryOrderDitailActivity gone = Robolectric.buildActivity(HistoryOrderDitailActivity.class, new Intent(i).putExtra("order_id", "999")).setup().get();
		// An unknown id toasts that the order does not exist, and rating it anyway ends in the
		// network failure toast.
		assertEquals("订单不存在", awaitToast());
		((RatingBar) gone.findViewById(R.id.driver_detai_ratingbar)).setRating(4f);
		gone.findViewById(R.id.his_orde_sumbit).performClick();
		assertEquals("网络请求失败，请稍后重试", awaitToast());
	}

	@Test
	public void invoiceForFinishedOrdersOfAtLeast500() throws Exception {
		login(CUSTOMER, "0");
		// Two orders at 236.5 and 263.75; neither alone reaches 500.
		settled("10", "236.5");
		settled("11", "263.75");
		AskForBillActivity a = Robolectric.buildActivity(AskForBillActivity.class).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("您没有选择任何订单", awaitToast());
		a.findViewById(R.id.tvOrderNum).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lvOrderNum) != null);
		Dialog closed = ShadowDialog.getLatestDialog();
		((CheckBox) ((ListView) closed.findViewById(R.id.lvOrderNum)).getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		// The box ticked here is dropped with the dialog, so the reopened list starts with nothing
		// chosen.
		closed.findViewById(R.id.ivCancel).performClick();
		// Clears the latest dialog so the wait below finds the new dialog, not the one just
		// closed.
		ShadowDialog.reset();
		a.findViewById(R.id.tvOrderNum).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lvOrderNum) != null);
		Dialog list = ShadowDialog.getLatestDialog();
		list.findViewById(R.id.btnSubmit).performClick();
		assertEquals("您没有选择任何订单", awaitToast());
		ListView lv = list.findViewById(R.id.lvOrderNum);
		// Four finished orders are offered.
		assertEquals(4, lv.getAdapter().getCount());
		((CheckBox) lv.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
		await(() -> true);
		// Row 0 alone totals 263.75, below 500, so the total carries the not-eligible note and
		// submit repeats it as a toast.
		assertEquals("总计：263.75元，未达到开票要求", shown(list, R.id.tvTotalMomey));
		list.findViewById(R.id.btnSubmit).performClick();
		assertEquals("总计：263.75元，未达到开票要求", awaitToast());
		((CheckBox) lv.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
		await(() -> true);
		// Row 1 adds 236.5: 263.75 + 236.5 = 500.25, enough to invoice.
		assertEquals("总计：500.25元", shown(list, R.id.tvTotalMomey));
		// Rebinding row 0 with its own view, as list recycling does, must keep the total and not
		// add row 0 a second time.
		lv.getAdapter().getView(0, lv.getChildAt(0), lv);
		await(() -> true);
		assertEquals("总计：500.25元", shown(list, R.id.tvTotalMomey));
		((CheckBox) list.findViewById(R.id.ckOrderId)).setChecked(true);
		// ckOrderId raises the total by 118, from 500.25 to 618.25.
		await(() -> shown(list, R.id.tvTotalMomey).equals("总计：618.25元"));
		CheckBox first = lv.getChildAt(0).findViewById(R.id.checkbox);
		first.setChecked(false);
		await(() -> true);
		lv.getAdapter().getView(0, lv.getChildAt(0), lv);
		await(() -> true);
		// The untick survives a rebind and takes off 263.75: 618.25 − 263.75 = 354.5, below 500
		// again.
		assertFalse(first.isChecked());
		assertEquals("总计：354.5元，未达到开票要求", shown(list, R.id.tvTotalMomey));
		first.setChecked(true);
		await(() -> true);
		assertEquals("总计：618.25元", shown(list, R.id.tvTotalMomey));
		// Title and name are typed on the screen behind the dialog before submitting.
		type(a, R.id.etTitle, "某某公司");
		type(a, R.id.etName, "张先生");
		list.findViewById(R.id.btnSubmit).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals("金额  : 618.25元", shown(sure, R.id.bill_num));
		// bill_sure_exit in the confirm dialog sends the request.
		sure.findViewById(R.id.bill_sure_exit).performClick();
		assertEquals("发票申请已提交", awaitToast());
		assertTrue(a.isFinishing());
		Map<String, Object> inv = Backend.row("invoices", "user_id", "1");
		assertEquals("618.25", inv.get("price"));
		assertEquals("某某公司", inv.get("title"));
		// The invoice row stores the total and the title, and order 1 is marked invoiced.
		assertEquals("1", Backend.row("orders", "order_id", "1").get("invoiced"));

		AskForBillActivity b = Robolectric.buildActivity(AskForBillActivity.class).setup().get();
		b.findViewById(R.id.tvOrderNum).performClick();
		// A fresh screen then finds no finished order to offer.
		assertEquals("暂无已完成订单!", awaitToast());
	}

	static String shown(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
