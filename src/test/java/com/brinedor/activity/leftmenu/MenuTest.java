/*
 * Drives the side-menu screens through Robolectric against the backend, checking both what each
 * screen shows and what it writes back. Each test logs in or sets the saved city first, builds the
 * screen, waits for its data, then clicks views and follows the intents the screen starts. The
 * helpers open and pickCity turn a recorded intent into the next live screen, so every step begins
 * from what the previous screen really asked for. Results are checked on screen, in toasts, in
 * backend rows and in the saved preferences.
 */
package com.brinedor.activity.leftmenu;

import static com.brinedor.activity.leftmenu.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.ProvinceAndCityActivity;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;

public class MenuTest extends AppCase {

	/** Starts the screen that a tap on id opens, as the system would. */
	static <T extends Activity> T open(Activity from, int id, Class<T> c) {
		from.findViewById(id).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails here if the tap starts a different screen; if it starts none, i is null and
		// getComponent throws a NullPointerException.
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building from the recorded intent hands the new screen the extras the tapping screen put
		// in, such as an id.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void profileEditsNameSexAndPhoto() throws Exception {
		login(CUSTOMER, "0");
		// The photo steps below run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CustomCompleteInfoActivity a = Robolectric.buildActivity(CustomCompleteInfoActivity.class).setup().get();
		// Waits for the saved profile to load; the logged-in user starts as 张先生 with the male
		// button checked.
		await(() -> text(a, R.id.etName).equals("张先生"));
		assertEquals(CUSTOMER, text(a, R.id.tvAccount));
		assertTrue(((RadioButton) a.findViewById(R.id.rbMan)).isChecked());
		type(a, R.id.etName, "张三");
		a.findViewById(R.id.rbWomem).performClick();
		a.findViewById(R.id.ivAddIcon).performClick();
		// Item 1 of the photo dialog leads to the gallery pick asserted next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Each receiveResult answers the request recorded just before it, so the order is pick,
		// then crop, then save: the picked file makes the screen ask for a crop, and the crop's
		// result carries the 100x100 bitmap in the extra named data.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/head.jpg"))));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		a.findViewById(R.id.btnRight).performClick();
		assertEquals("修改成功", awaitToast());
		assertTrue(a.isFinishing());
		Map<String, Object> u = Backend.row("users", "user_id", "1");
		assertEquals("张三", u.get("user_name"));
		// Choosing rbWomem is stored as sex 1.
		assertEquals("1", u.get("sex"));
		// The stored image path starts with the head folder and then the user id 1.
		assertTrue(u.get("image").toString().startsWith("upload/head/1-"));
		// The saved login data must follow the change as well, not only the backend row.
		assertEquals("张三", SharedPrefUtil.getLoginBean().user_name);
	}

	@Test
	public void moreAboutCountsUnreadAndOpensItsPages() throws Exception {
		login(CUSTOMER, "0");
		ActivityController<MoreAboutActivity> mc = Robolectric.buildActivity(MoreAboutActivity.class).setup();
		MoreAboutActivity m = mc.get();
		// The counts start at 2 unread company notices and 1 unread personal notice.
		await(() -> text(m, R.id.company_unread_tv).equals("2"));
		assertEquals("1", text(m, R.id.myinfo_unread_tv));

		CompanyNoticeActivity notices = open(m, R.id.about_company, CompanyNoticeActivity.class);
		ListView nl = ((PullToRefreshListView) notices.findViewById(R.id.lvMapList)).getRefreshableView();
		// The company list has 4 adapter entries; position 1 is the row checked as the top notice,
		// and clicking it carries news_id 2.
		await(() -> nl.getAdapter().getCount() == 4);
		View top = nl.getAdapter().getView(1, null, nl);
		assertEquals("酒后请勿驾车", ((TextView) top.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("重要", ((TextView) top.findViewById(R.id.tvImportance)).getText().toString());
		nl.performItemClick(null, 1, 1);
		Intent di = shadowOf(notices).getNextStartedActivity();
		assertEquals("2", di.getStringExtra("news_id"));
		CompanyNoticeDetailActivity detail = Robolectric.buildActivity(CompanyNoticeDetailActivity.class, di).setup().get();
		await(() -> text(detail, R.id.notice_detail_title).equals("酒后请勿驾车"));
		// The notice body reaches the WebView through loadDataWithBaseURL, so the shadow's last
		// call holds it.
		assertTrue(shadowOf((WebView) detail.findViewById(R.id.webContent)).getLastLoadDataWithBaseURL().data.contains("一键呼叫代驾"));
		// Pausing and resuming the menu screen is what makes it count again: reading notice 2
		// drops the company count from 2 to 1.
		mc.pause().resume();
		await(() -> text(m, R.id.company_unread_tv).equals("1"));

		CompanyNoticeActivity mine = open(m, R.id.about_my_info, CompanyNoticeActivity.class);
		ListView ml = ((PullToRefreshListView) mine.findViewById(R.id.lvMapList)).getRefreshableView();
		await(() -> ml.getAdapter().getCount() == 3);
		// The personal list has 3 entries, and its row at position 1 is marked 普通.
		assertEquals("普通", ((TextView) ml.getAdapter().getView(1, null, ml).findViewById(R.id.tvImportance)).getText().toString());

		int[] ids = { R.id.about_deal, R.id.about_yuedriver, R.id.about_more };
		// All three entries open the same agreement screen with different content; the third has
		// no title to check, which null marks.
		String[] titles = { "悦驾代驾协议", "关于悦驾", null }, texts = { "服务协议", "代驾服务", "文明乘车" };
		for (int k = 0; k < ids.length; k++) {
			ServiceAgreementActivity s = open(m, ids[k], ServiceAgreementActivity.class);
			WebView wv = s.findViewById(R.id.wvcontent);
			String want = texts[k];
			// want copies texts[k] because the lambda may only capture effectively final locals,
			// and k changes. The last load is null until the page arrives, hence the null check
			// first.
			await(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null && shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(want));
			if (titles[k] != null)
				assertEquals(titles[k], text(s, R.id.tvTitle));
		}
		CheckVersionActivity v = open(m, R.id.about_check_new, CheckVersionActivity.class);
		await(() -> true);
		// With 1.0 reported as current, the update button stays hidden.
		assertEquals("您当前使用是最新版1.0无需更新", text(v, R.id.tvVersion));
		assertEquals(View.GONE, v.findViewById(R.id.btnUpdate).getVisibility());
		m.findViewById(R.id.phone).performClick();
		// The phone row starts a dial intent for the fixed tel: number.
		assertEquals("tel:4000000000", shadowOf(m).getNextStartedActivity().getData().toString());
		m.findViewById(R.id.about_set).performClick();
		// about_set starts no screen at all.
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void feedbackNeedsTextAndIsStored() throws Exception {
		login(CUSTOMER, "0");
		// Feedback records the saved city id, 101 here.
		SharedPrefUtil.setCityId("101");
		MoreAboutActivity m = Robolectric.buildActivity(MoreAboutActivity.class).setup().get();
		FeedBackActivity f = open(m, R.id.about_feedback, FeedBackActivity.class);
		f.findViewById(R.id.btnSubmit).performClick();
		// An empty box is refused with a toast before anything is sent.
		assertEquals("您还没有输入任何内容", awaitToast());
		type(f, R.id.etFeedBack, "希望增加夜间优惠");
		f.findViewById(R.id.btnSubmit).performClick();
		assertEquals("提交成功，感谢您的反馈", awaitToast());
		assertTrue(f.isFinishing());
		Map<String, Object> fb = Backend.row("feedbacks", "content", "希望增加夜间优惠");
		assertEquals("101", fb.get("city_id"));
	}

	@Test
	public void inviteSharesToWeiboWechatAndSms() {
		InviteFriendActivity a = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
		a.findViewById(R.id.shareWeibo).performClick();
		a.findViewById(R.id.shareWeixin).performClick();
		// Each share tap is seen as one ShadowLog entry under the ShareSDK tag, in tap order, so
		// exactly two entries are expected.
		assertEquals(2, ShadowLog.getLogsForTag("ShareSDK").size());
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.startsWith("SinaWeibo"));
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(1).msg.startsWith("Wechat"));
		a.findViewById(R.id.shareMsg).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The smsto: data carries no number, leaving the recipient open; only the message body is
		// filled in.
		assertEquals("smsto:", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("推荐你使用这款代驾软件"));
	}

	/** Picks a city of 浙江 (0 杭州, 1 宁波) in the picker that the price screen opens, and hands it back. */
	static void pickCity(PriceActivity p, int city) {
		p.findViewById(R.id.price_list_city_btn).performClick();
		// The picker is started for a result, so the chosen city comes back through receiveResult
		// rather than as a plain start.
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(ProvinceAndCityActivity.class.getName(), pick.getComponent().getClassName());
		ProvinceAndCityActivity c = Robolectric.buildActivity(ProvinceAndCityActivity.class, pick).setup().get();
		((ListView) c.findViewById(R.id.provice_list)).performItemClick(null, 1, 1);
		// Province row 1 is 浙江; this wait lets its cities fill the second list before one of them
		// is clicked.
		await(() -> true);
		((ListView) c.findViewById(R.id.city_list)).performItemClick(null, city, city);
		// The picker's own result intent is handed back unchanged, as the system would.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, shadowOf(c).getResultIntent());
	}

	static String row(LinearLayout rows, int i, int id) {
		// Reads the text of view id inside the i-th row of the price table; throws if that row or
		// view is missing.
		return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void priceTableByTypeAndCity() {
		SharedPrefUtil.setCityId("101");
		SharedPrefUtil.setCityName("上海市");
		PriceActivity p = Robolectric.buildActivity(PriceActivity.class).setup().get();
		LinearLayout rows = p.findViewById(R.id.price_item);
		// City 101 starts on the default type with three rows; row 1 is the 22:00-24:00 band at
		// 59元.
		await(() -> rows.getChildCount() == 3);
		assertEquals("上海市", text(p, R.id.price_list_city_btn));
		assertEquals("22:00-24:00", row(rows, 1, R.id.tvPriceTime));
		assertEquals("59元", row(rows, 1, R.id.tvPrice));
		p.findViewById(R.id.radiobutton4).performClick();
		p.findViewById(R.id.radiobutton1).performClick();
		// Switching to type 4 and straight back before waiting must leave the type-1 table, so a
		// late answer for type 4 may not replace it.
		settle();
		assertEquals(3, rows.getChildCount());
		assertEquals("22:00-24:00", row(rows, 1, R.id.tvPriceTime));
		p.findViewById(R.id.radiobutton4).performClick();
		await(() -> rows.getChildCount() == 3 && row(rows, 0, R.id.tvPrice).equals("300元"));
		// Type 4 is priced by distance, so the header reads distance and the first row is 300元.
		assertEquals("距  离", text(p, R.id.tvTime));
		pickCity(p, 0);
		// After picking 杭州, type 4 has two rows, the second being the 100-300 band at 600元.
		await(() -> rows.getChildCount() == 2);
		assertEquals("杭州", text(p, R.id.price_list_city_btn));
		assertEquals("100-300", row(rows, 1, R.id.tvPriceTime));
		assertEquals("600元", row(rows, 1, R.id.tvPrice));
		p.findViewById(R.id.radiobutton2).performClick();
		// Type 2 fills carpool_tvPrice instead of tvPrice.
		await(() -> rows.getChildCount() == 2 && row(rows, 0, R.id.carpool_tvPrice).equals("45元"));
		pickCity(p, 1);
		// A city without prices clears the table instead of keeping the previous city's rows.
		assertEquals("该城市尚未开通", awaitToast());
		assertEquals(0, rows.getChildCount());
	}
}
