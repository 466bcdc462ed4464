// Stands in for the app's backend, which can't be had: module Driver_order (orders, dispatch, fare meter, settlement).
package backend;

import static backend.Backend.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Order states: 1 waiting for a driver, 2 accepted, 3 arrived / charging, 4 settled, 5 cancelled, 8 cancelled by the
 * system; appointments use 6 (accepted) and 7 (arrived) in place of 2 and 3.
 */
final class DriverOrderApi {
	static final List<String> ACTIVE = Arrays.asList("1", "2", "3", "6", "7"), RUNNING = Arrays.asList("2", "3", "6", "7"),
			TAKEN = Arrays.asList("2", "3", "4", "6", "7");

	static Object call(String action, Map<String, String> p) {
		Map<String, Object> o = find("orders", "order_id", p.get("order_id")), dr = user(p.get("driver_id"));
		switch (action) {
		case "add_order": return add(p);
		case "get_order_status":
			if (o == null) return fail("订单不存在");
			if (TAKEN.contains(s(o, "order_status"))) return ok("司机已接单");
			return fail(s(o, "order_status").equals("1") ? "正在等待司机接单" : "订单已取消");
		case "order_cancel": {
			if (o == null) return fail("订单不存在");
			if ("4".equals(o.get("order_status"))) return fail("订单已完成，无法取消");
			if (!ACTIVE.contains(s(o, "order_status"))) return fail("订单已取消");
			o.putAll(m("order_status", "5", "cancel_time", now(), "cancel_by", blank(p.get("driver_id")) ? "user" : p.get("driver_id")));
			put(o, p, "cancel_remark");
			return ok("订单已取消");
		}
		case "order_resetting": {
			if (o == null) return fail("订单不存在");
			if (!"1".equals(o.get("order_status"))) return fail("订单状态已变更");
			o.putAll(m("driver_id", "", "assigned", "0", "ignored", new ArrayList<>()));
			return ok("订单已重置");
		}
		case "carpooling_price": {
			double k = Math.max(0, km(p.get("departur_x"), p.get("departur_y"), p.get("destination_x"), p.get("destination_y")));
			Map<String, Object> c = city(p.get("city_id"), p.get("departur_x"), p.get("departur_y"));
			if (c == null) return fail("该城市尚未开通");
			String t = blank(p.get("start_time")) ? now() : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(1000 * (long) d(p.get("start_time"))));
			return ok("", m("price", num(fare(c, "3", t, k, 0)), "mileage", String.format("%.1f", k)));
		}
		case "driver_now_order": {
			if (o == null && dr != null) for (Map<String, Object> x : where("orders", "driver_id", s(dr, "user_id")))
				if (RUNNING.contains(s(x, "order_status"))) o = x;
			return o == null ? fail("订单不存在") : ok("", data(o, true));
		}
		case "accept_order": {
			if (o == null) return fail("订单不存在");
			if (!isDriver(dr)) return fail("司机不存在");
			if (!"1".equals(o.get("order_status")) || !(blank(s(o, "driver_id")) || s(o, "driver_id").equals(p.get("driver_id"))))
				return res("2", "该订单已被其他司机接走", null);
			o.putAll(m("driver_id", p.get("driver_id"), "order_status", "1".equals(o.get("is_subscribe")) ? "6" : "2", "accept_time", now()));
			return ok("接单成功");
		}
		case "ignore_order": {
			if (o == null) return fail("订单不存在");
			if (!isDriver(dr)) return fail("司机不存在");
			@SuppressWarnings("unchecked") List<Object> ig = (List<Object>) o.computeIfAbsent("ignored", k -> new ArrayList<>());
			if (!ig.contains(p.get("driver_id"))) ig.add(p.get("driver_id"));
			if ("1".equals(o.get("order_status")) && s(o, "driver_id").equals(p.get("driver_id"))) o.putAll(m("driver_id", "", "assigned", "0"));
			dr.put("ignore_count", String.valueOf((long) d(s(dr, "ignore_count")) + 1));
			return ok("已忽略该订单", s(dr, "ignore_count"));
		}
		case "driver_arrive": {
			if (o == null) return fail("订单不存在");
			if (!RUNNING.contains(s(o, "order_status"))) return fail("订单状态错误");
			arrive(o);
			return ok("已通知客户司机到达");
		}
		case "order_begin": {
			if (o == null) return fail("订单不存在");
			if (dr != null && !s(o, "driver_id").equals(p.get("driver_id"))) return fail("这不是您的订单");
			if (!RUNNING.contains(s(o, "order_status"))) return fail("订单状态错误，不能计费");
			arrive(o);
			if (blank(s(o, "begin_time"))) {
				o.putAll(m("begin_time", now(), "wait_time", "0", "points", new ArrayList<>()));
				point(o, p);
			}
			return income(o, "开始计费");
		}
		case "driver_upload_location": {
			if (dr != null) putPosition(dr, p);
			if (o == null) return fail("订单不存在");
			if (blank(s(o, "begin_time")) || !RUNNING.contains(s(o, "order_status"))) return fail("订单未在计费中");
			point(o, p);
			if (p.containsKey("driver_time")) o.put("wait_time", num(d(p.get("driver_time"))));
			return income(o, "");
		}
		case "order_end": {
			if (o == null) return fail("订单不存在");
			if (blank(s(o, "begin_time")) || !RUNNING.contains(s(o, "order_status"))) return fail("订单未在计费中");
			Map<String, Object> in = income(o, "");
			if (!"1".equals(in.get("status"))) return in;
			double total = d(s(o, "total_price")), coupon = Math.min(couponPrice(o), total), bal = d(s(customer(o), "money")),
					acc = Math.min(bal, total - coupon);
			Map<String, Object> part = m("total_price", num(total), "coupon_price", num(coupon), "account", num(acc), "money", num(bal - acc),
					"pay_price", num(total - coupon - acc));
			Map<String, Object> ali = new java.util.LinkedHashMap<>(part);
			ali.put("qrcode", "upload/qrcode/" + s(o, "order_sn") + ".png");
			return ok("", m("cash", part, "account", new java.util.LinkedHashMap<>(part), "alipay", ali));
		}
		case "order_check": {
			if (o == null) return fail("订单不存在");
			if (!RUNNING.contains(s(o, "order_status"))) return fail("4".equals(o.get("order_status")) ? "订单已结算" : "订单状态错误");
			put(o, p, "mileage", "wait_time", "pay_type");
			double total = blank(p.get("total_price")) ? d(s(o, "total_price")) : d(p.get("total_price"));
			settle(o, total, Math.min(couponPrice(o), total), find("user_coupons", "user_coupon_id", s(o, "coupon_id")));
			return ok("结算成功");
		}
		case "other_order_check": {
			if (o == null) return fail("订单不存在");
			if (!RUNNING.contains(s(o, "order_status"))) return fail("4".equals(o.get("order_status")) ? "订单已结算" : "订单状态错误");
			double total = d(p.get("total_price")), coupon = 0;
			Map<String, Object> uc = null;
			if (!blank(p.get("coupon_sn"))) {
				Object c = card(p.get("coupon_sn"), s(o, "user_id"));
				if (c instanceof String) return fail((String) c);
				uc = (Map<String, Object>) c;
				coupon = Math.min(total, d(s(find("coupons", "coupon_sn", p.get("coupon_sn")), "price")));
			}
			for (String k : new String[] { "contacts", "departure", "destination", "mileage", "memo", "fail_remark", "is_invoice", "start_time", "end_time" })
				if (!blank(p.get(k))) o.put(k, p.get(k));
			double acc = settle(o, total, coupon, uc);
			return ok("订单已完成", m("used", num(acc), "need", num(total - coupon - acc)));
		}
		case "rebate": {
			if (o == null) return fail("订单不存在");
			if (!"4".equals(o.get("order_status"))) return fail("订单未完成");
			if (!blank(s(o, "rebete_money"))) return fail("该订单已返利");
			Map<String, Object> cu = customer(o), c = city(s(o, "city_id"), s(o, "departur_x"), s(o, "departur_y"));
			double r = Math.round(d(s(o, "total_price")) * d(s(meter(c), "rebate")) * 100) / 100.0;
			o.put("rebete_money", num(r));
			if (cu != null && r > 0) entry(cu, true, r, "rebates", "订单" + s(o, "order_sn") + "返利", "返利");
			return ok("返利" + num(r) + "元");
		}
		case "order_settle": {
			if (o == null) return fail("订单不存在");
			Map<String, Object> r = pick(o, "order_id", "order_sn", "order_type", "subscribe_time", "tel", "contacts", "departure", "end_time",
					"mileage", "wait_time", "total_price");
			r.put("money", s(user(s(o, "driver_id")), "money"));
			return ok("", r);
		}
		case "getfillorder": {
			if (!isDriver(dr)) return fail("司机不存在");
			if (blank(p.get("user_mobile"))) return fail("请输入客户手机号");
			Map<String, Object> cu = find("users", "tel", p.get("user_mobile"));
			o = newOrder(m("user_id", s(cu, "user_id"), "tel", p.get("user_mobile"), "contacts", cu == null ? p.get("user_mobile") : s(cu, "user_name"),
					"driver_id", s(dr, "user_id"), "assigned", "1", "city_id", p.get("city_id"), "departure", s(dr, "driver_address"),
					"departur_x", p.get("loc_x"), "departur_y", p.get("loc_y"), "order_status", "3", "accept_time", now(), "arrive_time", now(),
					"order_from", "司机补单"));
			Map<String, Object> res = ok("补单成功", s(o, "order_id"));
			res.put("order_id", s(o, "order_id"));
			return res;
		}
		case "fill_order": {
			if (!isDriver(dr)) return fail("司机不存在");
			if (blank(p.get("tel")) || blank(p.get("departure"))) return fail("请填写客户电话和出发地");
			Map<String, Object> cu = find("users", "tel", p.get("tel"));
			o = newOrder(m("user_id", s(cu, "user_id"), "contacts", cu == null ? p.get("tel") : s(cu, "user_name"), "driver_id", s(dr, "user_id"),
					"assigned", "1", "departur_x", p.get("departure_x"), "departur_y", p.get("departure_y"), "subscribe_time", p.get("start_time"),
					"begin_time", p.get("start_time")));
			put(o, p, "tel", "order_from", "departure", "destination", "destination_x", "destination_y", "mileage", "city_id");
			finish(o, d(p.get("total_price")), 0);
			return ok("补单成功");
		}
		case "report_order": {
			if (o == null || dr == null || !s(o, "driver_id").equals(p.get("driver_id"))) return fail("订单不存在");
			if (!"4".equals(o.get("order_status"))) return fail("订单未完成，不能报单");
			if ("1".equals(o.get("is_report"))) return fail("该订单已报单");
			double coupon = 0;
			if (!blank(p.get("coupon_sn"))) {
				Object c = card(p.get("coupon_sn"), s(o, "user_id"));
				if (c instanceof String) return fail((String) c);
				((Map<String, Object>) c).putAll(m("use_time", now(), "order_id", s(o, "order_id")));
				coupon = d(s(find("coupons", "coupon_sn", p.get("coupon_sn")), "price"));
			}
			if (!blank(p.get("mileage"))) o.put("mileage", p.get("mileage"));
			if (!blank(p.get("total_price"))) finish(o, d(p.get("total_price")), d(s(o, "coupon_price")) + coupon);
			put(o, p, "contact", "sex", "remark", "is_invoice", "car_model");
			double fee = d(s(o, "information")) + d(s(o, "premiums"));
			if (coupon > 0) entry(dr, true, coupon, "money", "订单" + s(o, "order_sn") + "优惠券", "平台");
			if (fee > 0) entry(dr, false, fee, "money", "订单" + s(o, "order_sn") + "信息费及保险", "账户");
			o.put("is_report", "1");
			Map<String, Object> res = ok("报单成功");
			res.put("driver_account", s(dr, "money"));
			return res;
		}
		case "driver_center_order": {
			if (!isDriver(dr)) return fail("司机不存在");
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> x : center(dr, p.get("type"))) l.add(data(x, false));
			return rows(l, p, "1".equals(p.getOrDefault("page", "1")) ? "暂无订单" : null);
		}
		case "user_now_order": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> x : UserApi.orders(p.get("user_id"), RUNNING.toArray(new String[0]))) {
				Map<String, Object> du = user(s(x, "driver_id"));
				if (du == null) continue;
				Map<String, Object> row = pick(x, "create_time", "order_status", "driver_id");
				row.putAll(m("driver_name", s(du, "user_name"), "image", abs(s(du, "image")), "star", s(du, "star"), "x_point", s(du, "driver_x_point"),
						"y_point", s(du, "driver_y_point"),
						"distance", kmText(km(s(du, "driver_x_point"), s(du, "driver_y_point"), s(x, "departur_x"), s(x, "departur_y")))));
				l.add(row);
			}
			return l.isEmpty() ? fail("暂无当前订单") : ok("", l);
		}
		case "empty_driver_upload_location": {
			if (!isDriver(dr)) return fail("司机不存在");
			putPosition(dr, p);
			return ok("位置已更新");
		}
		default: return null;
		}
	}

	static Object add(Map<String, String> p) {
		Map<String, Object> cu = user(p.get("user_id")), dr = user(p.get("driver_id"));
		if (cu == null) return fail("请先登录");
		if (blank(p.get("departure"))) return fail("请选择出发地");
		if (!blank(p.get("driver_id"))) {
			if (!isDriver(dr) || !"1".equals(dr.get("online"))) return fail("该司机已下线，请选择其他司机");
			for (Map<String, Object> x : where("orders", "driver_id", s(dr, "user_id")))
				if (RUNNING.contains(s(x, "order_status"))) return fail("该司机正忙，请选择其他司机");
		}
		Map<String, Object> uc = find("user_coupons", "user_coupon_id", p.get("coupon_id"));
		if (!blank(p.get("coupon_id")) && !usable(uc, s(cu, "user_id"))) return fail("优惠券不可用");
		String contacts = s(cu, "user_name").isEmpty() ? s(cu, "tel") : s(cu, "user_name");
		if ("1".equals(p.get("is_other")) && !blank(p.get("data"))) {
			List<String> names = new ArrayList<>();
			try {
				for (Object x : JSON.parseArray(p.get("data"))) if (x instanceof JSONObject && !blank(((JSONObject) x).getString("name"))) names.add(((JSONObject) x).getString("name"));
			} catch (RuntimeException ignored) {
			}
			if (!names.isEmpty()) contacts = String.join(",", names);
		}
		String y = !blank(p.get("departur_y")) ? p.get("departur_y") : p.get("y_point");
		Map<String, Object> o = m("user_id", s(cu, "user_id"), "tel", blank(p.get("tel")) ? s(cu, "tel") : p.get("tel"), "contacts", contacts,
				"driver_id", s(dr, "user_id"), "assigned", dr == null ? "0" : "1", "departur_x", blank(p.get("departur_x")) ? p.get("x_point") : p.get("departur_x"),
				"departur_y", y, "appoint_end", p.get("end_time"), "others", p.get("data"), "coupon_id", uc == null ? "" : s(uc, "user_coupon_id"));
		put(o, p, "order_type", "is_subscribe", "subscribe_time", "start_city", "end_city", "driver_number", "departure", "destination", "destination_x",
				"destination_y", "is_car", "is_other", "city_id", "remark", "tip", "etotal_price", "emileage", "customer_number");
		if (blank(s(o, "order_type"))) o.put("order_type", "1");
		if (blank(s(o, "city_id"))) o.put("city_id", nearestCity(s(o, "departur_x"), s(o, "departur_y")));
		o = newOrder(o);
		if (uc != null) uc.put("order_id", s(o, "order_id"));
		return ok("下单成功，正在为您寻找司机", s(o, "order_id"));
	}

	/** Adds an order waiting for a driver, with its number. */
	static Map<String, Object> newOrder(Map<String, Object> o) {
		Map<String, Object> r = m("order_status", "1", "is_subscribe", "0", "order_type", "1", "create_time", now(), "subscribe_time", now(),
				"is_comment", "0", "is_report", "0", "invoiced", "0");
		for (Map.Entry<String, Object> e : o.entrySet()) if (!blank(String.valueOf(e.getValue())) || !r.containsKey(e.getKey())) r.put(e.getKey(), e.getValue());
		insert("orders", "order_id", r);
		r.put("order_sn", "YD" + now().replaceAll("\\D", "").substring(0, 8) + String.format("%04d", (long) d(s(r, "order_id"))));
		return r;
	}

	/** The driver's order centre: its own running orders and the open ones it hasn't ignored, within its range. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> center(Map<String, Object> dr, String type) {
		List<Map<String, Object>> r = new ArrayList<>();
		if (dr == null) return r;
		String id = s(dr, "user_id");
		double range = d(s(dr, "range"));
		for (Map<String, Object> o : T("orders")) {
			if (!("1".equals(type) ? "1" : "0").equals("1".equals(o.get("is_subscribe")) ? "1" : "0")) continue;
			boolean mine = id.equals(o.get("driver_id")) && ACTIVE.contains(s(o, "order_status"));
			boolean open = "1".equals(o.get("order_status")) && blank(s(o, "driver_id")) && !((List<Object>) o.getOrDefault("ignored", new ArrayList<>())).contains(id);
			double k = km(s(dr, "driver_x_point"), s(dr, "driver_y_point"), s(o, "departur_x"), s(o, "departur_y"));
			if (mine || (open && (range <= 0 || k < 0 || k <= range))) r.add(0, o);
		}
		return r;
	}

	/** An order as the driver's screens read it (OrderBean / OrderCenterBean). */
	static Map<String, Object> data(Map<String, Object> o, boolean full) {
		Map<String, Object> cu = customer(o);
		Map<String, Object> r = pick(o, "order_id", "order_sn", "subscribe_time", "tel", "contacts", "departure", "departur_x", "departur_y",
				"destination", "end_city", "end_time", "mileage", "wait_time", "total_price", "etotal_price", "emileage", "tip", "order_status", "driver_id");
		r.putAll(m("order_type", s(o, "order_type").isEmpty() ? "1" : s(o, "order_type"), "is_subscribe", "1".equals(o.get("is_subscribe")) ? "1" : "0",
				"user_type", cu == null || blank(s(cu, "user_type")) ? "1" : s(cu, "user_type"), "money", cu == null ? "0" : s(cu, "money"),
				"coupon_price", num(couponPrice(o)), "surplus_time", surplus(o), "type", "1".equals(o.get("assigned")) ? "1" : "0"));
		if (full) r.put("remark", s(o, "remark"));
		return r;
	}

	static Map<String, Object> customer(Map<String, Object> o) {
		Map<String, Object> u = user(s(o, "user_id"));
		return u != null ? u : find("users", "tel", s(o, "tel"));
	}

	/** Seconds left until an appointment (0 for orders to be served now). */
	static String surplus(Map<String, Object> o) {
		if (!"1".equals(o.get("is_subscribe"))) return "0";
		String v = s(o, "subscribe_time").trim();
		long t = 0;
		if (v.matches("\\d{9,13}")) t = v.length() > 10 ? Long.parseLong(v) : Long.parseLong(v) * 1000;
		else for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" })
			try {
				t = new java.text.SimpleDateFormat(f).parse(v).getTime();
				break;
			} catch (java.text.ParseException ignored) {
			}
		if (t == 0 && v.matches("\\d{2}-\\d{2} \\d{2}:\\d{2}")) try {
			t = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day(0).substring(0, 5) + v).getTime();
		} catch (java.text.ParseException ignored) {
		}
		return String.valueOf(Math.max(0, (t - System.currentTimeMillis()) / 1000));
	}

	static void arrive(Map<String, Object> o) {
		String st = s(o, "order_status");
		if (st.equals("2") || st.equals("6")) o.putAll(m("order_status", st.equals("2") ? "3" : "7", "arrive_time", now()));
	}

	/** Stores the driver's position. */
	static void putPosition(Map<String, Object> dr, Map<String, String> p) {
		if (blank(p.get("x_point")) || blank(p.get("y_point"))) return;
		dr.put("driver_x_point", p.get("x_point"));
		dr.put("driver_y_point", p.get("y_point"));
	}

	@SuppressWarnings("unchecked")
	static void point(Map<String, Object> o, Map<String, String> p) {
		if (blank(p.get("x_point")) || blank(p.get("y_point")) || d(p.get("x_point")) == 0) return;
		((List<Object>) o.get("points")).add(m("x", p.get("x_point"), "y", p.get("y_point"), "t", p.get("phone_time")));
	}

	/** Distance driven: the sum of the segments between the uploaded points. */
	@SuppressWarnings("unchecked")
	static double path(Map<String, Object> o) {
		double k = 0;
		List<Map<String, Object>> ps = (List<Map<String, Object>>) o.getOrDefault("points", new ArrayList<>());
		for (int i = 1; i < ps.size(); i++) k += Math.max(0, km(s(ps.get(i - 1), "x"), s(ps.get(i - 1), "y"), s(ps.get(i), "x"), s(ps.get(i), "y")));
		return k;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> meter(Map<String, Object> c) { return c == null ? null : (Map<String, Object>) c.get("meter"); }

	/** The meter's answer (IncomeBean): the city's table applied to the distance and the waiting minutes. */
	static Map<String, Object> income(Map<String, Object> o, String msg) {
		Map<String, Object> c = city(s(o, "city_id"), s(o, "departur_x"), s(o, "departur_y")), cu = customer(o);
		if (c == null) return fail("该城市尚未开通");
		double k = path(o), wait = d(s(o, "wait_time")), total = fare(c, s(o, "order_type"), s(o, "begin_time"), k, wait);
		o.put("mileage", String.format("%.1f", k));
		o.put("total_price", num(total));
		return ok(msg, m("total_price", num(total), "wait_price", num(waitFee(c, wait)), "money", cu == null ? "0" : s(cu, "money"),
				"type", cu == null || blank(s(cu, "user_type")) ? "1" : s(cu, "user_type"), "distance", String.format("%.1f", k),
				"coupon_price", num(couponPrice(o)), "price", s(meter(c), "price"), "km", s(meter(c), "km")));
	}

	/** Start price (by time of day, or by distance band for long trips), plus each started km step past the base, plus waiting. */
	@SuppressWarnings("unchecked")
	static double fare(Map<String, Object> c, String type, String time, double k, double wait) {
		Map<String, Object> mt = meter(c), prices = (Map<String, Object>) c.get("prices");
		String key = Arrays.asList("2", "3", "4").contains(type) ? type : "1";
		List<Map<String, Object>> rows = (List<Map<String, Object>>) prices.get(key);
		double start = d(s(rows.get(0), "start_price")), extra = 0;
		if (key.equals("3")) {
			for (Map<String, Object> r : rows) if (k >= d(s(r, "start_time"))) start = d(s(r, "start_price"));
		} else {
			String hm = time.length() >= 16 ? time.substring(11, 16) : now().substring(11, 16);
			int t = mins(hm);
			for (Map<String, Object> r : rows) {
				int a = mins(s(r, "start_time")), b = mins(s(r, "end_time"));
				if (a <= b ? (t >= a && t < b) : (t >= a || t < b)) {
					start = d(s(r, "start_price"));
					break;
				}
			}
			double base = d(s(mt, "base_km")), step = d(s(mt, "km"));
			if (k > base && step > 0) extra = Math.ceil((k - base) / step) * d(s(mt, "price"));
		}
		return start + extra + waitFee(c, wait);
	}

	static int mins(String hm) {
		String[] a = hm.split(":");
		return a.length < 2 ? 0 : (int) (d(a[0]) * 60 + d(a[1]));
	}

	static double waitFee(Map<String, Object> c, double wait) {
		Map<String, Object> mt = meter(c);
		double free = d(s(mt, "wait_free")), unit = d(s(mt, "wait_unit"));
		return mt == null || wait <= free || unit <= 0 ? 0 : Math.ceil((wait - free) / unit) * d(s(mt, "wait_price"));
	}

	/** A bound coupon that is the user's, unused, unexpired and on no other open order. */
	static boolean usable(Map<String, Object> uc, String userId) {
		if (uc == null || !userId.equals(uc.get("user_id")) || !blank(s(uc, "use_time"))) return false;
		if (s(find("coupons", "coupon_sn", s(uc, "coupon_sn")), "end_time").compareTo(now()) < 0) return false;
		Map<String, Object> o = find("orders", "order_id", s(uc, "order_id"));
		return o == null || !ACTIVE.contains(s(o, "order_status"));
	}

	static double couponPrice(Map<String, Object> o) {
		Map<String, Object> uc = find("user_coupons", "user_coupon_id", s(o, "coupon_id"));
		if (uc == null || !blank(s(uc, "use_time")) && !s(o, "order_id").equals(uc.get("order_id"))) return 0;
		return d(s(find("coupons", "coupon_sn", s(uc, "coupon_sn")), "price"));
	}

	/** A card or coupon given by its number at closing: the bound row to mark used, or the reason it can't be used. */
	static Object card(String sn, String userId) {
		Map<String, Object> c = find("coupons", "coupon_sn", sn);
		if (c == null) return "卡号无效";
		if (s(c, "end_time").compareTo(now()) < 0) return "该卡已过期";
		Map<String, Object> uc = find("user_coupons", "coupon_sn", sn);
		if (uc != null && !blank(s(uc, "use_time"))) return "该卡已使用";
		return uc != null ? uc : insert("user_coupons", "user_coupon_id", m("user_id", userId, "coupon_sn", sn, "receive_time", now(), "use_time", "", "order_id", ""));
	}

	/** Closes an order that the customer pays: coupon first, then the customer's balance; the driver gets both. */
	static double settle(Map<String, Object> o, double total, double coupon, Map<String, Object> uc) {
		Map<String, Object> cu = customer(o), dr = user(s(o, "driver_id"));
		double acc = cu == null ? 0 : Math.max(0, Math.min(d(s(cu, "money")), total - coupon));
		String sn = s(o, "order_sn");
		if (acc > 0) entry(cu, false, acc, "money", "订单" + sn + "支付", "余额");
		if (uc != null && coupon > 0) uc.putAll(m("use_time", now(), "order_id", s(o, "order_id")));
		if (dr != null && acc + coupon > 0) entry(dr, true, acc + coupon, "money", "订单" + sn + "线上支付", "平台");
		o.put("account_pay", num(acc));
		finish(o, total, coupon);
		return acc;
	}

	/** Marks an order settled, with its price, the platform's fee (from the driver's share) and the insurance. */
	static void finish(Map<String, Object> o, double total, double coupon) {
		Map<String, Object> dr = user(s(o, "driver_id")), c = city(s(o, "city_id"), s(o, "departur_x"), s(o, "departur_y"));
		double share = d(scale(dr).replace("%", "")) / 100;
		boolean first = !"4".equals(o.get("order_status"));
		o.putAll(m("total_price", num(total), "coupon_price", num(coupon), "reality_price", num(total - coupon),
				"information", num(Math.round(total * (share > 0 ? 1 - share : 0))), "premiums", s(meter(c), "premiums"), "order_status", "4"));
		if (first) {
			if (blank(s(o, "end_time"))) o.put("end_time", now());
			if (dr != null) dr.put("score", String.valueOf((long) d(s(dr, "score")) + 1));
		}
	}
}
