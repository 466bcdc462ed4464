/*
 * Exercises the customer's account screens: the tab host with its balance and coupon tabs, the
 * paged ledger and recharge, gift-card exchange, and coupon binding. Each test logs in the seeded
 * customer (user 1) and checks both the views and the Backend rows afterwards. Screens are built
 * with Robolectric, and activities started by a click are read from the shadow and built from that
 * same intent. The exchange test keeps the account screen's controller so that resuming it later
 * forces its figures to reload.
 */
package com.brinedor.activity.leftmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brinedor.AppCase;
import com.brinedor.R;
import com.brinedor.activity.custom.AddressActivity;
import com.brinedor.fragment.CustomAccountFrgment;
import com.brinedor.fragment.CustomCouponFrgment;
import com.brinedor.util.SharedPrefUtil;
import com.brinedor.view.plistview.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

public class AccountTest extends AppCase {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The intent of a tab of the account screen. */
	static String tab(CustomAccountActivity a, String tag) {
		// Reads the content intent that the host's TabHost keeps for the given tag, and returns
		// that intent's target class.
		TabHost.TabSpec spec = shadowOf(a.getTabHost()).getSpecByTag(tag);
		return shadowOf(spec).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void accountTabShowsBalanceLedgerPagedAndRecharge() throws Exception {
		login(CUSTOMER, "0");
		CustomAccountActivity host = Robolectric.buildActivity(CustomAccountActivity.class).setup().get();
		assertEquals(CustomAccountFrgment.class.getName(), tab(host, "A_TAB"));
		assertEquals(CustomCouponFrgment.class.getName(), tab(host, "B_TAB"));
		// Clicking the coupon button must switch the host to its second tab.
		host.findViewById(R.id.rb_coupon).performClick();
		assertEquals("B_TAB", host.getTabHost().getCurrentTabTag());
		// 23 more ledger lines: the first page holds 20, pulling up adds the other 5
		for (int i = 0; i < 23; i++) {
			Map<String, Object> e = new HashMap<>();
			// Ids count up from 10 while money falls from 199, so every added line is distinct and
			// the newest comes first.
			e.put("account_id", "" + (10 + i));
			e.put("user_id", "1");
			e.put("type", "2");
			e.put("account_price", "1");
			e.put("money", "" + (199 - i));
			e.put("remark", "订单支付" + i);
			e.put("create_time", "2015-02-01 10:00:00");
			Backend.table("accounts").add(e);
		}
		CustomAccountFrgment a = Robolectric.buildActivity(CustomAccountFrgment.class).setup().get();
		PullToRefreshListView p = a.findViewById(R.id.lvMapList);
		ListView lv = p.getRefreshableView();
		// 22 entries are the 20 rows of the first page plus two extra adapter entries.
		await(() -> lv.getAdapter().getCount() == 22);
		// The total is the balance plus rebates: 200 + 30 = 230.0.
		assertEquals("￥230.0悦点", text(a, R.id.tvTotalMoney));
		assertEquals("￥200悦点", text(a, R.id.tvMyMoney));
		assertEquals("￥30悦点", text(a, R.id.tvBackMoney));
		pullUp(p);
		await(() -> lv.getAdapter().getCount() == 27);
		// Position 1 holds the line added last (i = 22) and position 25 the seeded recharge, so
		// rows are listed newest first behind one leading entry.
		View first = lv.getAdapter().getView(1, null, lv), last = lv.getAdapter().getView(25, null, lv);
		assertEquals("订单支付22", ((TextView) first.findViewById(R.id.changeReason)).getText().toString());
		// A type 2 line with account_price 1 is shown as a charge of "-1".
		assertEquals("-1", ((TextView) first.findViewById(R.id.tvChanges)).getText().toString());
		assertEquals("账户充值", ((TextView) last.findViewById(R.id.changeReason)).getText().toString());
		assertEquals("+200", ((TextView) last.findViewById(R.id.tvChanges)).getText().toString());
		assertEquals("200", ((TextView) last.findViewById(R.id.accountBalance)).getText().toString());

		a.findViewById(R.id.tvCharge).performClick();
		Intent charge = shadowOf(a).getNextStartedActivity();
		assertEquals(ChargeMoneyActivity.class.getName(), charge.getComponent().getClassName());
		ChargeMoneyActivity c = Robolectric.buildActivity(ChargeMoneyActivity.class, charge).setup().get();
		c.findViewById(R.id.btnSubmit).performClick();
		// Submitting with no amount is refused before any payment starts.
		assertEquals("请输入充值金额", awaitToast());
		type(c, R.id.etMoney, "100");
		c.findViewById(R.id.btnSubmit).performClick();
		// The payment does not complete, so the balance in the users row must stay at 200.
		assertEquals("支付未完成", awaitToast());
		assertEquals("200", Backend.row("users", "user_id", "1").get("money"));
	}

	/** Exchanges one 20 yuan card from the account tab; back there the rebates are reloaded. */
	@Test
	public void exchangeAGiftCardLowersTheBalance() throws Exception {
		login(CUSTOMER, "0");
		SharedPrefUtil.setCityId("101");
		// The controller is kept so that the account screen can be resumed after the exchange.
		ActivityController<CustomAccountFrgment> ac = Robolectric.buildActivity(CustomAccountFrgment.class).setup();
		CustomAccountFrgment account = ac.get();
		await(() -> text(account, R.id.tvBackMoney).equals("￥30悦点"));
		account.findViewById(R.id.tvExchange).performClick();
		Intent xi = shadowOf(account).getNextStartedActivity();
		assertEquals(ExchangeActivity.class.getName(), xi.getComponent().getClassName());
		ExchangeActivity x = Robolectric.buildActivity(ExchangeActivity.class, xi).setup().get();
		// Stopped while the exchange screen is in front, so the resume at the end reloads the
		// figures.
		ac.pause().stop();
		LinearLayout goods = x.findViewById(R.id.lvGoods);
		await(() -> goods.getChildCount() == 3);
		// The rebates cap what can be exchanged: with 30 in rebates, at most 30 yuan of cards.
		assertEquals("您有200元，可兑换最多30元的礼品卡", text(x, R.id.tv_Exchange));
		assertEquals("洗车卡 20元", ((TextView) goods.getChildAt(1).findViewById(R.id.goods_name)).getText().toString());
		x.findViewById(R.id.ivPickAddr).performClick();
		assertEquals(AddressActivity.class.getName(), shadowOf(x).getNextStartedActivityForResult().intent.getComponent().getClassName());
		x.findViewById(R.id.ivContact).performClick();
		// The contact picker is started by an implicit intent, so it has no component.
		assertNull(shadowOf(x).getNextStartedActivityForResult().intent.getComponent());
		x.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请选择兑换商品!", awaitToast());
		goods.getChildAt(2).findViewById(R.id.ivAdd).performClick();
		// Adding to the third item is refused because its remaining stock does not allow more.
		assertEquals("不能超过礼品剩余的最大数量！", awaitToast());
		goods.getChildAt(0).findViewById(R.id.ivAdd).performClick();
		x.findViewById(R.id.btnSubmit).performClick();
		// Adding the first item pushes the chosen value past the 30-yuan cap, so the submit is
		// refused.
		assertEquals("兑换商品不能超过30.0元", awaitToast());
		goods.getChildAt(0).findViewById(R.id.ivCut).performClick();
		((TextView) goods.getChildAt(1).findViewById(R.id.tvGoodsNum)).setText("");
		// After the count field is cleared, one add still yields a count of one.
		goods.getChildAt(1).findViewById(R.id.ivAdd).performClick();
		// An empty phone is refused even with goods chosen.
		type(x, R.id.tvPhone, "");
		x.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入联系电话！", awaitToast());
		type(x, R.id.tvUserName, "张先生");
		type(x, R.id.tvPhone, CUSTOMER);
		x.findViewById(R.id.btnSubmit).performClick();
		// Success shows a dialog that has an iv_cancel view; the test waits for it before checking
		// rows.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel) != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// One 20-yuan card takes the rebates from 30 to 10, and that goods row's stock drops to
		// 49.
		assertEquals("10", Backend.row("users", "user_id", "1").get("rebates"));
		assertEquals("49", Backend.row("goods", "goods_id", "2").get("number"));
		Map<String, Object> ex = Backend.row("exchanges", "user_id", "1");
		assertNotNull(ex);
		assertEquals("张先生", ex.get("contact"));
		assertEquals("20", ex.get("total"));
		ac.resume();
		// After the resume the rebates read 10 and the total 200 + 10 = 210.0.
		await(() -> text(account, R.id.tvBackMoney).equals("￥10悦点"));
		assertEquals("￥210.0悦点", text(account, R.id.tvTotalMoney));
	}

	@Test
	public void couponTabsListAndBindByCode() throws Exception {
		login(CUSTOMER, "0");
		CustomCouponFrgment a = Robolectric.buildActivity(CustomCouponFrgment.class).setup().get();
		ListView lv = a.findViewById(R.id.lvCoupon);
		// Each list load reports its size in a toast; the first tab holds one coupon.
		assertEquals("共1张优惠券", awaitToast());
		assertEquals("YD0001", coupon(lv, 0));
		a.findViewById(R.id.radiobutton2).performClick();
		assertEquals("共1张优惠券", awaitToast());
		assertEquals("YD0002", coupon(lv, 0));
		a.findViewById(R.id.btn_code_bind).performClick();
		assertEquals("请输入要绑定的优惠券密码！", awaitToast());
		type(a, R.id.et_coupon_code, "YD7777");
		a.findViewById(R.id.btn_code_bind).performClick();
		// A code that is not in the coupon table is refused.
		assertEquals("优惠券不存在", awaitToast());
		// Surrounding spaces are trimmed, so this binds YD8888 and then clears the field.
		type(a, R.id.et_coupon_code, " YD8888 ");
		a.findViewById(R.id.btn_code_bind).performClick();
		assertEquals("绑定成功", awaitToast());
		assertEquals("", text(a, R.id.et_coupon_code));
		assertEquals("1", Backend.row("user_coupons", "coupon_sn", "YD8888").get("user_id"));
		a.findViewById(R.id.radiobutton1).performClick();
		assertEquals("共2张优惠券", awaitToast());
		// Back on the first tab the bound coupon is listed first, making two.
		assertEquals("YD8888", coupon(lv, 0));
	}

	static String coupon(ListView lv, int i) {
		// The adapter's items are the parsed coupon records, so the code comes straight from the
		// item.
		return ((CustomCouponFrgment.CouponInfo.Data) lv.getAdapter().getItem(i)).coupon_sn;
	}
}
