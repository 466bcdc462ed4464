/*
 * Checks the driver's personal centre and the screens it leads to, with DRIVER logged in before
 * each test. Tests seed backend tables with row(), open screens with Robolectric, and poll with
 * await until asynchronous loads land. Row-level assertions go through rowView, rowText and rows,
 * which all skip list header rows. pullUpThenResume is shared by the paged notice and ledger
 * lists. It checks that a page still on its way when the screen resumes does not replace the first
 * page.
 */
package com.brinedor.activity.driver;

import static com.brinedor.activity.driver.DriverAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.leftmenu.ChargeMoneyActivity;
import com.brinedor.activity.leftmenu.CheckVersionActivity;
import com.brinedor.activity.leftmenu.FeedBackActivity;
import com.brinedor.activity.leftmenu.ServiceAgreementActivity;
import com.brinedor.bean.UserBean;
import com.brinedor.help.YueDriverHelper;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/** The driver's personal centre and the screens it leads to. */
public class PersonalCentreTest extends AppCase {

	@Before
	public void driver() throws Exception {
		login(DRIVER, "1");
	}

	/**
	 * Builds a table row from name/value pairs; names are cast to String, and an odd count throws.
	 */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> r = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	/** Row i of a list (after its header rows) as the list shows it. */
	static View rowView(ListView lv, int i) {
		// Adapter positions count header views, so the row index is shifted past them. A null
		// convertView makes the adapter build a fresh view each call.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	static String rowText(ListView lv, int i, int id) {
		return ((TextView) rowView(lv, i).findViewById(id)).getText().toString();
	}

	/**
	 * A missing adapter counts as no rows. Headers and footers are excluded; for example, 12
	 * adapter items with one header and one footer give 10.
	 */
	static int rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a == null ? 0 : a.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Pulls up and comes back to the screen while that page is on its way: the list then shows the first page, never the late one. */
	static void pullUpThenResume(ActivityController<?> c, PullToRefreshListView p) throws Exception {
		ListView lv = p.getRefreshableView();
		// The list settles first so the observer only sees the change from the pull.
		settle();
		List<Integer> shown = new ArrayList<>();
		// Records the row count at every data change, so a late second page would show up as an
		// extra entry.
		lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() { shown.add(rows(lv)); }
		});
		// forName with initialize false only fetches the class object from the system class loader
		// to lock on. The lock is held until the pause and resume are done.
		synchronized (Class.forName("backend.Backend", false, ClassLoader.getSystemClassLoader())) { // the backend answers once we are back
			pullUp(p);
			c.pause().resume();
		}
		await(() -> !shown.isEmpty());
		settle();
		// Exactly one change, showing the first page's ten rows, means the late page was dropped.
		assertEquals("[10]", shown.toString());
	}

	static String webData(Activity a, int id) {
		// Waits until the WebView has been given data. The data is read again after the wait
		// because the first read happens inside await.
		await(() -> shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL() != null);
		return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	static String day(int offset) {
		// Adds whole days in milliseconds to now and formats them in the default time zone. For
		// example, day(-1) is yesterday's date.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	@Test
	public void profileShowsIncomeFromOrdersOpensEntriesAndLogsOut() {
		List<Map<String, Object>> orders = Backend.table("orders");
		// Orders 90 and 91 are closed (status 4) and end yesterday and today; order 92 has status
		// 2.
		orders.add(row("order_id", "90", "driver_id", "2", "order_status", "4", "total_price", "50", "end_time", day(-1) + " 23:00:00"));
		orders.add(row("order_id", "91", "driver_id", "2", "order_status", "4", "total_price", "30", "end_time", day(0) + " 00:10:00"));
		orders.add(row("order_id", "92", "driver_id", "2", "order_status", "2", "total_price", "70", "end_time", day(0) + " 00:20:00"));
		// With the GPS provider enabled, the screen reports GPS as connected.
		shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		await(() -> text(a, R.id.tvName).contains("李师傅"));
		assertEquals("李师傅|GPS连接正常", text(a, R.id.tvUsername) + "|" + text(a, R.id.tvGps));
		assertEquals("工号： SH0002|等级： 4.5星|工作手机： 13900000002", text(a, R.id.tvNumber) + "|" + text(a, R.id.tvGrade) + "|" + text(a, R.id.tvPhone));
		// Yesterday's 50 counts toward this month only if yesterday falls in the same month. On
		// the first of a month, only today's 30 remains.
		String month = day(-1).startsWith(day(0).substring(0, 7)) ? "80" : "30";
		assertEquals("50元|" + month + "元|119元", text(a, R.id.tvYesMoney) + "|" + text(a, R.id.tvMonthMoney) + "|" + text(a, R.id.tvTotalMoney).trim());
		a.findViewById(R.id.llComment).performClick();
		assertEquals(DriverCommentsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.llPwd).performClick();
		assertEquals(PwdChangeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Logging out finishes the screen, clears the stored login and type, and marks the driver
		// offline in the backend.
		a.findViewById(R.id.btnExist).performClick();
		await(a::isFinishing);
		assertFalse(SharedPrefUtil.checkLogin());
		assertEquals("0", SharedPrefUtil.getType());
		assertEquals("0", Backend.row("users", "tel", DRIVER).get("online"));
	}

	@Test
	public void moreScreenOpensWhatEachEntryNames() {
		MoreAboutDriverActivity a = Robolectric.buildActivity(MoreAboutDriverActivity.class).setup().get();
		// Each entry is a view id, the screen it must open, and the "type" extra expected on the
		// intent (null when none is sent).
		Object[][] entries = { { R.id.about_company, InformActivity.class, null }, { R.id.about_deal, ServiceAgreementActivity.class, "2" },
				{ R.id.about_yuedriver, ServiceAgreementActivity.class, "1" }, { R.id.about_user_deal, ServiceAgreementActivity.class, "4" },
				{ R.id.about_feedback, FeedBackActivity.class, null }, { R.id.about_check_new, CheckVersionActivity.class, null },
				{ R.id.set_music, VoiceSetActivity.class, null } };
		for (Object[] e : entries) {
			a.findViewById((Integer) e[0]).performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), i.getComponent().getClassName());
			assertEquals(e[2], i.getStringExtra("type"));
		}
		a.findViewById(R.id.phone).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void voiceSettingSetsTheOrderAlertSound() {
		VoiceSetActivity a = Robolectric.buildActivity(VoiceSetActivity.class).setup().get();
		// The ringtone picker is started when the screen opens, without a click.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked tone becomes the notification default before the screen finishes.
		assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(a.isFinishing());
	}

	@Test
	public void noticesArePagedAndOpeningOneMarksItRead() throws Exception {
		// Ten older notices, built by index i, are added to the seeded ones. Ten rows, then twelve
		// after one more pull, show a first page of ten and a second of two, with 旧通知0 last.
		for (int i = 0; i < 10; i++)
			Backend.table("notices").add(row("news_id", "" + (50 + i), "audience", "1", "type", "1", "title", "旧通知" + i, "content", "<p>旧</p>",
					"create_time", "2014-11-1" + i + " 08:00:00", "read_by", new java.util.ArrayList<>()));
		ActivityController<InformActivity> c = Robolectric.buildActivity(InformActivity.class).setup();
		PullToRefreshListView p = c.get().findViewById(R.id.lvInform);
		ListView lv = p.getRefreshableView();
		await(() -> rows(lv) == 10);
		assertEquals("关于规范着装的通知|重要|2015-01-13 08:00:00", rowText(lv, 0, R.id.tvTitle) + "|" + rowText(lv, 0, R.id.tvImportance) + "|"
				+ rowText(lv, 0, R.id.tvReleaseTime));
		assertEquals("普通", rowText(lv, 1, R.id.tvImportance));
		pullUpThenResume(c, p);
		// After the stale pull was dropped, a real pull loads the second page.
		pullUp(p);
		await(() -> rows(lv) == 12);
		assertEquals("旧通知0", rowText(lv, 11, R.id.tvTitle));
		// The click position counts the header, so position 1 is row 0. That is the seeded notice
		// with news_id 4.
		lv.performItemClick(null, 1, 1);
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("4", open.getStringExtra("news_id"));
		InformDetailActivity d = Robolectric.buildActivity(InformDetailActivity.class, open).setup().get();
		assertTrue(webData(d, R.id.webContent).contains("接单时请统一穿着工作服并佩戴工牌。"));
		assertEquals("关于规范着装的通知", text(d, R.id.tv_Title));
		// Resuming reloads the first page. The opened notice's title turns gray (#A9A9A9), while
		// the unopened one in row 1 stays black.
		c.pause().resume();
		int gray = Color.parseColor("#A9A9A9");
		await(() -> rows(lv) == 10 && ((TextView) rowView(lv, 0).findViewById(R.id.tvTitle)).getCurrentTextColor() == gray);
		assertEquals(Color.BLACK, ((TextView) rowView(lv, 1).findViewById(R.id.tvTitle)).getCurrentTextColor());
	}

	@Test
	public void recommendingADriverChecksTheFieldsAndKeepsTheRecommendation() {
		// City 101 is what the recommendation row stores as city_id.
		SharedPrefUtil.setCityId("101");
		RecommendDriverActivity a = Robolectric.buildActivity(RecommendDriverActivity.class).setup().get();
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入被推荐人的姓名", awaitToast());
		type(a, R.id.etName, "吴师傅");
		a.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入被推荐人的手机号", awaitToast());
		type(a, R.id.etTel, "13900000003");
		a.findViewById(R.id.btnSubmit).performClick();
		// A number that already belongs to a driver is refused.
		assertEquals("该手机号已是司机", awaitToast());
		type(a, R.id.etTel, "13700000001");
		// rbFemen stores sex "0". driver_id 2 is the recommending driver.
		a.findViewById(R.id.rbFemen).performClick();
		a.findViewById(R.id.btnSubmit).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvcontent) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dlg.findViewById(R.id.tvcontent)).getText().toString().startsWith("您成功推荐司机吴师傅，"));
		Map<String, Object> r = Backend.row("recommends", "tel", "13700000001");
		assertEquals("吴师傅|0|2|101", r.get("name") + "|" + r.get("sex") + "|" + r.get("driver_id") + "|" + r.get("city_id"));
		dlg.findViewById(R.id.btnReport).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void accountShowsBalanceAndPagedLedgerAndOpensRechargeAndFund() throws Exception {
		// Ten ledger rows of 5 each, with the balance after each falling from 495 by 5.
		for (int i = 0; i < 10; i++)
			Backend.table("accounts").add(row("account_id", "" + (50 + i), "user_id", "2", "type", "2", "account_price", "5", "money", "" + (495 - 5 * i),
					"remark", "信息费", "create_time", "2015-01-0" + i + " 22:00:00"));
		ActivityController<MyAccountDetailActivity> c = Robolectric.buildActivity(MyAccountDetailActivity.class).setup();
		MyAccountDetailActivity a = c.get();
		PullToRefreshListView p = a.findViewById(R.id.lvMyAccount);
		ListView lv = p.getRefreshableView();
		await(() -> rows(lv) == 10);
		assertEquals("￥500悦点|￥500.0悦点|￥0悦点|￥100悦点", text(a, R.id.tvMoney) + "|" + text(a, R.id.tvMyMoney) + "|" + text(a, R.id.tvFanli) + "|"
				+ text(a, R.id.tvFund));
		// Row 0 is the last added entry, balance 450, so the ledger lists newest first.
		assertEquals("-5|450|信息费", rowText(lv, 0, R.id.tvRemain) + "|" + rowText(lv, 0, R.id.tvMoney) + "|" + rowText(lv, 0, R.id.tvReson));
		pullUpThenResume(c, p);
		pullUp(p);
		await(() -> rows(lv) == 11);
		// The second page adds one row: a recharge of 500.
		assertEquals("+500|账户充值", rowText(lv, 10, R.id.tvRemain) + "|" + rowText(lv, 10, R.id.tvReson));
		a.findViewById(R.id.tvRecharge).performClick();
		assertEquals(ChargeMoneyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.llFund).performClick();
		Intent fund = shadowOf(a).getNextStartedActivity();
		assertEquals(YueFundActivity.class.getName(), fund.getComponent().getClassName());
		YueFundActivity f = Robolectric.buildActivity(YueFundActivity.class, fund).setup().get();
		assertTrue(webData(f, R.id.wvcontent).contains("司机基金用于司机意外保障"));
	}

	@Test
	public void scoreAndLevelTableOnTheScreenAndThroughTheHelper() throws Exception {
		IntegralActivity a = Robolectric.buildActivity(IntegralActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.lvIntegral);
		await(() -> rows(lv) == 3);
		assertEquals("目前积分：120分|您的对应收益分成比例为每单总价的75%", text(a, R.id.tvScore) + "|" + text(a, R.id.tvscale));
		// Row 2 of the level table needs 300 points for 80%.
		assertEquals("300|80%", rowText(lv, 2, R.id.tvNeedIntegral) + "|" + rowText(lv, 2, R.id.tvTicheng));
		// The helper called directly returns the same score, rate and three-row table as JSON.
		JSONObject o = new YueDriverHelper().getIntegral("2");
		assertEquals("1|120|75%|3", o.getString("status") + "|" + o.getJSONObject("data").getString("score") + "|"
				+ o.getJSONObject("data").getString("scale") + "|" + o.getJSONObject("data").getJSONArray("list").length());
	}

	@Test
	public void scoreScreenSurvivesAnErrorWithoutData() {
		// User 99 has no backend record, so the score request fails. The screen still hides its
		// progress and never sets an adapter.
		UserBean.data gone = SharedPrefUtil.getLoginBean();
		gone.user_id = "99";
		SharedPrefUtil.setLoginBean(gone);
		IntegralActivity a = Robolectric.buildActivity(IntegralActivity.class).setup().get();
		await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertNull(((ListView) a.findViewById(R.id.lvIntegral)).getAdapter());
	}

	@Test
	public void commentsAreListedAndOneIsAppealed() {
		DriverCommentsActivity a = Robolectric.buildActivity(DriverCommentsActivity.class).setup().get();
		ListView lv = a.findViewById(R.id.lvComment);
		await(() -> rows(lv) == 2);
		// Settling lets the list lay out, so both rows exist as child views.
		settle();
		assertEquals(2, lv.getChildCount());
		View r = rowView(lv, 0);
		// The customer's phone is shown masked.
		assertEquals("138****0003|到得有点慢。", rowText(lv, 0, R.id.tvMobile) + "|" + rowText(lv, 0, R.id.tvContent));
		assertEquals(3f, ((RatingBar) r.findViewById(R.id.ratingbar)).getRating(), 0);
		r.findViewById(R.id.btnAppeal).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入申诉理由!", awaitToast());
		((TextView) dlg.findViewById(R.id.etContent)).setText("当天大雨堵车");
		dlg.findViewById(R.id.btnSubmit).performClick();
		assertEquals("申诉已提交，请等待处理", awaitToast());
		assertFalse(dlg.isShowing());
		// The reloaded row 0 hides its appeal button, while row 1 keeps its button. The comment
		// with comment_id 2 is row 0.
		await(() -> rowView(lv, 0).findViewById(R.id.btnAppeal).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, rowView(lv, 1).findViewById(R.id.btnAppeal).getVisibility());
		Map<String, Object> c = Backend.row("comments", "comment_id", "2");
		assertEquals("1|当天大雨堵车", c.get("is_appeal") + "|" + c.get("appeal"));
	}
}
