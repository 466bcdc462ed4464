/*
 * Exercises parks, repair shops and rental shops through shared drivers that take the screen
 * class, view ids, backend table and id key, so each @Test is a single call and a change to one
 * flow applies to all three kinds. Before every test a stored location and city are set. Each
 * driver grows the table with copies so paging has a second page to load, then checks a list,
 * search or detail screen against the seeded rows. Further tests cover banner timers ending with
 * their list screen, detail screens for an unknown id, and the single-park map.
 */
package com.brinedor.activity.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.CustomLoginActivity;
import com.brinedor.bean.LocInfo;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** Parks, repair shops and rental shops: the lists, the keyword searches and the detail screens. */
@Config(qualifiers = "w360dp-h640dp")
public class ShopsTest extends AppCase {

	@Before
	public void atPeoplesSquare() {
		// Stores the same point as a LocInfo and as separate float longitude and latitude, plus
		// city 101; the distance check expects the first seeded row to be under a kilometre from
		// here.
		LocInfo l = new LocInfo();
		l.lon = "121.4737";
		l.lat = "31.2304";
		SharedPrefUtil.setLocInfo(l);
		SharedPrefUtil.setLng(121.4737f);
		SharedPrefUtil.setLat(31.2304f);
		SharedPrefUtil.setCityId("101");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Data row i of a list with a header row. */
	static View row(ListView lv, int i) {
		// The header takes adapter position 0, so data row i sits at i + 1. A null convertView
		// makes getView inflate a fresh row that is not attached to the list.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	/** Lets a layout pass run. */
	static void frame() {
		// Advances the main looper clock by 50 ms and runs whatever falls due, so posted scroll
		// and layout work is done before the next gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A finger drag over the view: dy > 0 pulls down, dy < 0 pulls up. */
	static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// A pull-down starts 10 px below the top and a pull-up 10 px above the bottom. For
		// example, dy = -600 on a view 640 px high starts at y 630 and ends at 30.
		float y = dy > 0 ? 10 : v.getHeight() - 10;
		// All three events share down time t and x 50, and the move at half the distance gives the
		// view one intermediate point before release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** Adds n copies of the first row of table, farther off, in the same city. */
	static void grow(String table, String key, int n) {
		List<Map<String, Object>> t = Backend.table(table);
		for (int i = 0; i < n; i++) {
			// Each copy is a shallow copy of row 0, so it keeps that row's city, name and other
			// fields, and the original row is not changed; an empty table makes get(0) throw.
			Map<String, Object> r = new LinkedHashMap<>(t.get(0));
			// For n = 10 the ids are 100 to 109.
			r.put(key, String.valueOf(100 + i));
			// This gives x_point 121.60 to 121.69, all east of the stored longitude 121.4737, so
			// nearest-first keeps the seeded row on top.
			r.put("x_point", "121.6" + i);
			t.add(r);
		}
	}

	/** The list screen: banner, nearest first, ten a page, load-more, pull-down, a row opens its detail. */
	void list(Class<? extends Activity> screen, int listId, int bannerId, int nameId, String table, String key, String first,
			Class<?> detail) {
		grow(table, key, 10);
		Activity a = Robolectric.buildActivity(screen).setup().get();
		ListView lv = a.findViewById(listId);
		// 12 is the header, one full page of ten rows and the load-more footer at the last
		// position.
		await(() -> lv.getCount() == 12);
		assertEquals(first, text(row(lv, 0), nameId));
		// The distance must show two decimals under one kilometre, for example 0.47KM.
		assertTrue(text(row(lv, 0), R.id.tv_distance).matches("0\\.\\d\\dKM"));
		LinearLayout banner = a.findViewById(bannerId);
		await(() -> banner.getChildCount() == 1);
		assertEquals(1, ((ViewPager) banner.getChildAt(0)).getAdapter().getCount());
		settle();
		lv.performItemClick(null, lv.getCount() - 1, 0);
		// Load-more brings the rest, two rows, making 14, which means the table holds twelve
		// matching rows. The pull-down then reloads page one and the count falls back to 12.
		await(() -> lv.getCount() == 14);
		drag(lv, 600);
		await(() -> lv.getCount() == 12);
		// Position 1 is the first data row, the seeded item 1, so the detail intent carries "1"
		// under the table's id key.
		lv.performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(detail.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra(key));
	}

	@Test
	public void parks() {
		list(ParkActivity.class, R.id.xlv_park, R.id.park_coupon_layout, R.id.tv_park, "parks", "park_id", "人民广场地下停车场",
				ParkDetailActivity.class);
	}

	@Test
	public void repairShops() {
		// Repair rows reuse the park name view id, while rental rows have their own.
		list(RepairCarActivity.class, R.id.xlv_repair, R.id.repaircar_ad_viewpager, R.id.tv_park, "repairs", "repair_id", "黄浦汽车维修中心",
				RepairDetailActivity.class);
	}

	@Test
	public void rentalShops() {
		list(RentCarActivity.class, R.id.xlv_rent, R.id.rentcar_ad_viewpager, R.id.tv_rentcar_name, "leases", "lease_id", "人民广场租车门店",
				RentCarDetailActivity.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void leavingAListEndsItsBannerRotation() throws Exception {
		for (String type : new String[] { "4", "5" })
			Backend.table("ads").add(new LinkedHashMap<>(Map.of("id", "1" + type, "type", type, "city_id", "", "image", "upload/ad/two.png")));
		for (Object[] s : new Object[][] { { ParkActivity.class, R.id.park_coupon_layout }, { RepairCarActivity.class, R.id.repaircar_ad_viewpager },
				{ RentCarActivity.class, R.id.rentcar_ad_viewpager } }) {
			// The thread snapshot taken before the build separates the new timer from threads left
			// by earlier screens or tests.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup();
			LinearLayout banner = c.get().findViewById((Integer) s[1]);
			await(() -> banner.getChildCount() == 1);
			// Keeps the first new thread named like a java.util.Timer thread ("Timer-" prefix); if
			// none started, get() throws and the test fails.
			Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
			c.destroy();
			// Destroying the activity must end the timer, so join waits up to three seconds and
			// the thread must then be dead.
			timer.join(3000);
			assertFalse(timer.isAlive());
		}
	}

	/** The search screen opened from the list's right button: empty keyword refused, matches paged, a row opens the detail. */
	void search(Class<? extends Activity> list, Class<? extends Activity> screen, int nameId, String table, String key, String kw,
			String first, Class<?> detail) {
		grow(table, key, 10);
		Activity home = Robolectric.buildActivity(list).setup().get();
		// Each kind's list opens its own search activity from the right button.
		home.findViewById(R.id.btnRight).performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, open).setup().get();
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals("请输入关键字", awaitToast());
		// This is the last dialog shown before the real search. The assertNotSame below proves the
		// keyword search opens a new loading dialog, and assertFalse proves that dialog is
		// dismissed once results arrive.
		Dialog listLoading = ShadowDialog.getLatestDialog();
		// Spaces around the keyword check that it is trimmed before matching.
		type(a, R.id.etSearch, " " + kw + " ");
		a.findViewById(R.id.btnSearch).performClick();
		ListView lv = a.findViewById(R.id.xlv_park);
		// Header, ten matches and the footer: every grown copy matches because it copies the first
		// row's fields.
		await(() -> lv.getCount() == 12);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(listLoading, loading);
		assertFalse(loading.isShowing());
		assertEquals(first, text(row(lv, 0), nameId));
		settle();
		lv.performItemClick(null, lv.getCount() - 1, 0);
		// Load-more adds one row, not two as on the list screen, so there are eleven matches in
		// all: the first row and its ten copies. The other seeded row does not match the keyword.
		await(() -> lv.getCount() == 13);
		type(a, R.id.etSearch, "没有这家");
		a.findViewById(R.id.btnSearch).performClick();
		// A keyword with no matches leaves only the header and the footer.
		await(() -> lv.getCount() == 2);
		type(a, R.id.etSearch, kw);
		a.findViewById(R.id.btnSearch).performClick();
		// Searching the keyword again must restart at page one rather than append to the empty
		// result.
		await(() -> lv.getCount() == 12);
		lv.performItemClick(null, 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(detail.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra(key));
	}

	@Test
	public void searchParks() {
		search(ParkActivity.class, SearchActivity.class, R.id.tv_park, "parks", "park_id", "人民", "人民广场地下停车场", ParkDetailActivity.class);
	}

	@Test
	public void searchRepairShops() {
		search(RepairCarActivity.class, SearchHotelActivity.class, R.id.tv_park, "repairs", "repair_id", "西藏中路", "黄浦汽车维修中心",
				RepairDetailActivity.class);
	}

	@Test
	public void searchRentalShops() {
		search(RentCarActivity.class, SearchShopActivity.class, R.id.tv_rentcar_name, "leases", "lease_id", "福州路", "人民广场租车门店",
				RentCarDetailActivity.class);
	}

	/**
	 * The detail screen of item 1: header, images, labels, the content and summary tabs, the comment tab (paged), rating and
	 * commenting (login first), calling the shop.
	 */
	void detail(Class<? extends Activity> screen, String kind, String table, String tel) throws Exception {
		Map<String, Object> it = Backend.table(table).get(0);
		List<Map<String, Object>> comments = Backend.table("comments");
		Map<String, Object> seeded = null; // the seed's comment on item 1, the newest one
		// The loop keeps the last comment of this kind. If a kind has none, seeded stays null and
		// the copy below throws.
		for (Map<String, Object> c : comments)
			if (kind.equals(c.get("kind")))
				seeded = c;
		// Ten older copies, ids 50 to 59, dated earlier and inserted at the head of the table,
		// push this item past one page of ten comments while the seeded comment stays newest.
		for (int i = 0; i < 10; i++) {
			Map<String, Object> c = new LinkedHashMap<>(seeded);
			c.putAll(Map.of("comment_id", "" + (50 + i), "content", "旧评论" + i, "create_time", "2014-06-01 10:00:00"));
			comments.add(0, c);
		}
		Activity a = Robolectric.buildActivity(screen, new Intent().putExtra(kind + "_id", "1")).setup().get();
		// Once the name shows, the detail reply has been applied and the other header fields can
		// be read.
		await(() -> text(a.getWindow().getDecorView(), R.id.tv_park).equals(it.get(kind + "_name")));
		assertEquals(it.get(kind + "_address"), text(a.getWindow().getDecorView(), R.id.tv_parkAddr));
		TextView content = a.findViewById(R.id.tvContent);
		assertEquals(it.get("summary"), content.getText().toString());
		assertEquals(2, ((ViewPager) a.findViewById(R.id.vpImage)).getAdapter().getCount());
		LinearLayout labels = a.findViewById(R.id.lltxt);
		// The label is expected as two words joined by one space, one per TextView, so only the
		// first two children are compared.
		assertEquals(it.get("label"), ((TextView) labels.getChildAt(0)).getText() + " " + ((TextView) labels.getChildAt(1)).getText());
		((RadioButton) a.findViewById(R.id.radio1)).setChecked(true);
		// The content and summary tabs both write into the same tvContent view.
		assertEquals(it.get("content"), content.getText().toString());
		((RadioButton) a.findViewById(R.id.radio2)).setChecked(true);
		assertEquals(it.get("summary"), content.getText().toString());

		((RadioButton) a.findViewById(R.id.radio3)).setChecked(true);
		PullToRefreshListView plv = a.findViewById(R.id.park_mPListView);
		ListView lv = plv.getRefreshableView();
		assertEquals(View.VISIBLE, plv.getVisibility());
		// The comment tab hides the shared text view and shows the pull-to-refresh list instead.
		assertEquals(View.GONE, content.getVisibility());
		// 12 is the header, ten comments and one trailing row; pulling up later adds the eleventh
		// comment, making 13.
		await(() -> lv.getCount() == 12);
		View r = row(lv, 0);
		String seededTel = (String) seeded.get("tel");
		assertEquals(seeded.get("content"), text(r, R.id.park_tvContent));
		// Only the date, the first ten characters of create_time, is shown.
		assertEquals(((String) seeded.get("create_time")).substring(0, 10), text(r, R.id.park_tvTime));
		// Masking keeps the first three characters and everything from the eighth on, with four
		// stars between; for example, 13800000001 shows as 138****0001.
		assertEquals(seededTel.substring(0, 3) + "****" + seededTel.substring(7), text(r, R.id.park_tvMobile));
		// Placing the second-to-last row far above the top scrolls the list to its end. frame lets
		// that layout run, so the upward drag then counts as load-more.
		lv.setSelectionFromTop(lv.getCount() - 2, -1000);
		frame();
		drag(plv, -600);
		await(() -> lv.getCount() == 13);

		// While logged out, both rating and calling must send the user to the login screen.
		for (int id : new int[] { R.id.park_evlation_btn, R.id.park_call_btn }) {
			a.findViewById(id).performClick();
			assertEquals(CustomLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		login(CUSTOMER, "0");
		a.findViewById(R.id.park_evlation_btn).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.etComment)).setText(" 很好 ");
		Thread.sleep(850); // OK ignores a tap within 800 ms of the last one, anywhere in the app
		d.findViewById(R.id.btnOk).performClick();
		// OK without a rating only asks for one and leaves the dialog open.
		assertEquals("请评分", awaitToast());
		((RatingBar) d.findViewById(R.id.park_detail_ratingbar)).setRating(4f);
		Thread.sleep(850);
		d.findViewById(R.id.btnOk).performClick();
		assertFalse(d.isShowing());
		assertEquals("评论成功", awaitToast());
		// A successful post reloads page one, so the count is back at 12 with the new comment
		// first.
		await(() -> lv.getCount() == 12 && text(row(lv, 0), R.id.park_tvContent).equals("很好"));
		// New comments are appended at the end of the table, unlike the copies inserted at its
		// head. The star is stored as the string 4.0, and tel equals the login constant.
		Map<String, Object> c = comments.get(comments.size() - 1);
		assertEquals(List.of(kind, "1", "1", "4.0", "很好", CUSTOMER),
				List.of(c.get("kind"), c.get("target_id"), c.get("user_id"), c.get("star"), c.get("content"), c.get("tel")));

		a.findViewById(R.id.park_call_btn).performClick();
		// When logged in, the call button starts ACTION_CALL with the number passed in as tel.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + tel, call.getDataString());
	}

	@Test
	public void parkDetail() throws Exception {
		detail(ParkDetailActivity.class, "park", "parks", "02163270001");
	}

	@Test
	public void repairShopDetail() throws Exception {
		detail(RepairDetailActivity.class, "repair", "repairs", "02163510001");
	}

	@Test
	public void rentalShopDetail() throws Exception {
		detail(RentCarDetailActivity.class, "lease", "leases", "02163220001");
	}

	@Test
	public void detailTabsAndCallWithoutADetail() throws Exception {
		login(CUSTOMER, "0");
		for (Class<? extends Activity> screen : List.of(ParkDetailActivity.class, RepairDetailActivity.class, RentCarDetailActivity.class)) {
			// Maps the screen to its id key prefix, so the extra is park_id, repair_id or
			// lease_id.
			String kind = screen == ParkDetailActivity.class ? "park" : screen == RepairDetailActivity.class ? "repair" : "lease";
			Activity a = Robolectric.buildActivity(screen, new Intent().putExtra(kind + "_id", "99")).setup().get();
			settle(); // the detail reply: no such shop
			((RadioButton) a.findViewById(R.id.radio1)).setChecked(true);
			((RadioButton) a.findViewById(R.id.radio2)).setChecked(true);
			a.findViewById(R.id.park_call_btn).performClick();
			// The call uses one fixed number for all three kinds.
			assertEquals("tel:13800000000", shadowOf(a).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void oneParkOnTheMapOpensItsDetail() {
		Map<String, Object> p = Backend.row("parks", "park_id", "2");
		// Fills the map screen's data object by hand from seeded park 2: name, coordinates and
		// price.
		ParkActivity.ParkInfo.Data d = new ParkActivity.ParkInfo.Data();
		d.park_id = "2";
		d.park_name = (String) p.get("park_name");
		d.x_point = (String) p.get("x_point");
		d.y_point = (String) p.get("y_point");
		d.price = (String) p.get("price");
		// Datatype "1" goes with park data here, and the marker click must open a park detail.
		Intent open = new Intent().putExtra("datatype", "1").putExtra("data", d);
		OnePointMapActivity a = Robolectric.buildActivity(OnePointMapActivity.class, open).setup().get();
		assertEquals(d.park_name, ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		BaiduMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
		// The single marker and zoom 17 arrive after setup, so the test waits for both together.
		await(() -> map.getOverlays().size() == 1 && map.getMapStatus().zoom == 17f);
		Marker m = (Marker) map.getOverlays().get(0);
		// x_point holds the longitude, as the 121.x values in grow show, so the marker latitude
		// comes from y_point; both are compared within 1e-9.
		assertEquals(31.2260, m.getPosition().latitude, 1e-9);
		assertEquals(121.4470, map.getMapStatus().target.longitude, 1e-9);
		map.clickMarker(m);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ParkDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("park_id"));
	}
}
