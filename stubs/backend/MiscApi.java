// Stands in for the app's backend, which can't be had: modules Ad, Coupon, Goods and Price.
package backend;

import static backend.Backend.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MiscApi {
	static Object call(String module, String action, Map<String, String> p) {
		Map<String, Object> u = user(p.get("user_id"));
		switch (module + "/" + action) {
		case "ad/ads_list": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> a : where("ads", "type", p.get("type")))
				if (blank(s(a, "city_id")) || s(a, "city_id").equals(p.get("city_id"))) r.add(m("id", s(a, "id"), "image", abs(s(a, "image"))));
			return r.isEmpty() ? fail("暂无广告") : ok("", r);
		}
		case "coupon/coupon_list": {
			if (u == null) return fail("请先登录");
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> uc : where("user_coupons", "user_id", s(u, "user_id"))) {
				Map<String, Object> c = find("coupons", "coupon_sn", s(uc, "coupon_sn"));
				String state = !blank(s(uc, "use_time")) ? "1" : s(c, "end_time").compareTo(now()) < 0 ? "2" : "0";
				if (!state.equals(blank(p.get("type")) ? "0" : p.get("type"))) continue;
				Map<String, Object> row = pick(uc, "user_coupon_id", "coupon_sn", "receive_time", "use_time");
				row.putAll(m("coupon_name", s(c, "coupon_name"), "price", s(c, "price"), "image", abs(s(c, "image")), "end_time", s(c, "end_time")));
				r.add(0, row);
			}
			return ok("共" + r.size() + "张优惠券", page(r, p));
		}
		case "coupon/bind_coupon": {
			if (u == null) return fail("请先登录");
			Map<String, Object> c = find("coupons", "coupon_sn", p.get("coupon_sn") == null ? null : p.get("coupon_sn").trim());
			if (c == null) return fail("优惠券不存在");
			if (s(c, "end_time").compareTo(now()) < 0) return fail("优惠券已过期");
			if (find("user_coupons", "coupon_sn", s(c, "coupon_sn")) != null) return fail("该优惠券已被绑定");
			insert("user_coupons", "user_coupon_id", m("user_id", s(u, "user_id"), "coupon_sn", s(c, "coupon_sn"), "receive_time", now(), "use_time", "",
					"order_id", ""));
			return ok("绑定成功");
		}
		case "coupon/user_coupon": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> uc : where("user_coupons", "user_id", p.get("user_id"))) {
				if (!DriverOrderApi.usable(uc, p.get("user_id"))) continue;
				Map<String, Object> c = find("coupons", "coupon_sn", s(uc, "coupon_sn"));
				r.add(m("coupon_id", s(uc, "user_coupon_id"), "coupon_name", s(c, "coupon_name"), "price", s(c, "price"), "count", "1"));
			}
			return r.isEmpty() ? fail("暂无可用优惠券") : ok("", r);
		}
		case "goods/goods_list": {
			if (u == null) return fail("请先登录");
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> g : T("goods")) {
				if (!blank(s(g, "city_id")) && !s(g, "city_id").equals(p.get("city_id"))) continue;
				Map<String, Object> row = pick(g, "goods_id", "goods_name", "number", "price");
				row.put("goods_image", abs(s(g, "goods_image")));
				r.add(row);
			}
			// the rebates are what can be exchanged for gift cards
			Map<String, Object> res = ok("", r);
			res.put("money", s(u, "money"));
			res.put("price", num(d(s(u, "rebates"))));
			return res;
		}
		case "goods/exchange_goods": {
			if (u == null) return fail("请先登录");
			if (blank(p.get("tel"))) return fail("请输入联系电话");
			List<Object[]> items = new ArrayList<>();
			double total = 0;
			try {
				for (Object x : JSON.parseArray(p.get("goods"))) {
					JSONObject j = (JSONObject) x;
					int n = (int) d(j.getString("number"));
					if (n <= 0) continue;
					Map<String, Object> g = find("goods", "goods_id", j.getString("goods_id"));
					if (g == null) return fail("商品不存在");
					if (d(s(g, "number")) < n) return fail(s(g, "goods_name") + "库存不足");
					items.add(new Object[] { g, n });
					total += n * d(s(g, "price"));
				}
			} catch (RuntimeException e) {
				return fail("请选择兑换商品");
			}
			if (total <= 0) return fail("请选择兑换商品");
			if (total > d(s(u, "rebates"))) return fail("兑换商品不能超过" + num(d(s(u, "rebates"))) + "元");
			List<Object> lines = new ArrayList<>();
			for (Object[] it : items) {
				@SuppressWarnings("unchecked") Map<String, Object> g = (Map<String, Object>) it[0];
				g.put("number", String.valueOf((long) d(s(g, "number")) - (int) it[1]));
				lines.add(m("goods_id", s(g, "goods_id"), "number", String.valueOf(it[1]), "price", s(g, "price")));
			}
			entry(u, false, total, "rebates", "兑换礼品", "返利");
			Map<String, Object> ex = m("user_id", s(u, "user_id"), "goods", lines, "total", num(total), "create_time", now());
			put(ex, p, "contact", "tel", "address", "city_id");
			insert("exchanges", "exchange_id", ex);
			return ok("兑换成功");
		}
		case "price/price_list": {
			Map<String, Object> c = find("cities", "city_id", p.get("city_id"));
			if (c == null || c.get("prices") == null) return fail("该城市尚未开通");
			Object rows = ((Map<?, ?>) c.get("prices")).get(p.get("type"));
			Object notes = c.get("notes") == null ? null : ((Map<?, ?>) c.get("notes")).get(p.get("type"));
			Map<String, Object> res = ok("", rows == null ? new ArrayList<>() : rows);
			res.put("content", notes == null ? "" : notes);
			return res;
		}
		default: return null;
		}
	}
}
