// Stands in for the app's backend, which can't be had: module Driver (driver accounts, lists, comments, stats).
package backend;

import static backend.Backend.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class DriverApi {
	static Object call(String action, Map<String, String> p) {
		Map<String, Object> u = user(p.get("driver_id"));
		switch (action) {
		case "forget_password": {
			u = find("users", "tel", p.get("tel"));
			if (u == null) return fail("该手机号未注册");
			if (blank(p.get("password"))) return fail("请输入新密码");
			u.put("password", p.get("password"));
			return ok("密码修改成功，请重新登录");
		}
		case "edit_password": {
			if (u == null) return fail("用户不存在");
			if (!UserApi.pwdOk(u, p.get("old_password"))) return fail("原密码错误");
			if (blank(p.get("new_password"))) return fail("请输入新密码");
			u.put("password", p.get("new_password"));
			return ok("密码修改成功，请重新登录");
		}
		case "driver_info": {
			if (!isDriver(u)) return fail("司机不存在");
			Map<String, Object> r = pick(u, "user_name", "driver_sn", "star", "tel", "score");
			r.putAll(pick(stats(u), "yesterday_money", "month_money", "total_money", "driver_count", "scale"));
			return ok("", r);
		}
		case "driverdata": case "driverstatus": case "checklogout":
			return isDriver(u) ? ok("", pick(u, "user_id", "user_name", "driver_sn", "tel", "star", "online", "driver_x_point", "driver_y_point"))
					: fail("司机不存在");
		case "driverorderdetail": {
			Map<String, Object> o = find("orders", "order_id", p.get("order_id"));
			return o == null ? fail("订单不存在") : ok("", DriverOrderApi.data(o, true));
		}
		case "driverdelay": {
			Map<String, Object> c = city(p.get("city_id"), null, null);
			return ok("", m("money", num(DriverOrderApi.waitFee(c, d(p.get("time"))))));
		}
		case "logout": {
			if (u == null) return fail("用户不存在");
			u.put("online", "0");
			return ok("退出成功");
		}
		case "recommend_driver": {
			if (blank(p.get("name")) || blank(p.get("tel"))) return fail("请填写被推荐人的姓名和手机号");
			if (isDriver(find("users", "tel", p.get("tel")))) return fail("该手机号已是司机");
			Map<String, Object> r = m("create_time", now());
			put(r, p, "name", "tel", "sex", "driver_id", "city_id");
			insert("recommends", "recommend_id", r);
			return ok("推荐成功");
		}
		case "driver_account": {
			Map<String, Object> data = m("money", u == null ? "0" : s(u, "money"), "rebates", u == null ? "0" : s(u, "rebates"),
					"fund", u == null ? "0" : s(u, "fund"), "list", u == null ? new ArrayList<>() : page(accounts(s(u, "user_id")), p));
			return res(u == null ? "0" : "1", u == null ? "司机不存在" : "", data);
		}
		case "driver_score_scale": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> r : T("score_scale")) l.add(pick(r, "score", "scale"));
			return u == null ? fail("司机不存在") : ok("", m("score", s(u, "score"), "scale", scale(u), "list", l));
		}
		case "driver_comment_list": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> c : where("comments", "target_id", p.get("driver_id")))
				if ("driver".equals(c.get("kind"))) r.add(0, pick(c, "comment_id", "star", "tel", "create_time", "content", "is_appeal"));
			return ok("", page(r, p));
		}
		case "comment_appeal": {
			Map<String, Object> c = find("comments", "comment_id", p.get("comment_id"));
			if (c == null || !"driver".equals(c.get("kind")) || !s(c, "target_id").equals(p.get("driver_id"))) return fail("评论不存在");
			if ("1".equals(c.get("is_appeal"))) return fail("该评论已申诉");
			if (blank(p.get("content"))) return fail("请输入申诉理由");
			c.put("is_appeal", "1");
			c.put("appeal", p.get("content"));
			return ok("申诉已提交，请等待处理");
		}
		case "apply_driver": {
			String tel = p.get("tel");
			if (blank(tel) || blank(p.get("password"))) return fail("请输入手机号和密码");
			u = find("users", "tel", tel);
			if (isDriver(u)) return fail("该手机号已注册");
			if (u == null) u = insert("users", "user_id", m("tel", tel, "user_type", "1", "money", "0", "rebates", "0", "fund", "0", "sex", "0",
					"link_tel", tel, "driver_address", "", "driver_x_point", "", "driver_y_point", "", "image", ""));
			u.putAll(m("type", "1", "password", p.get("password"), "user_name", p.get("name"), "star", "0", "score", "0", "online", "0",
					"range", "0", "ignore_count", "0", "is_car", "1".equals(p.get("cardri")) ? "1" : "0", "order_type", "2",
					"car_number", "", "car_style", "", "car_info", "",
					"driver_sn", "D" + String.format("%04d", (long) d(s(u, "user_id")))));
			put(u, p, "invite_tel", "driver_code", "driver_year", "city_id", "driver_type");
			if (!blank(p.get("image"))) u.put("image", "upload/head/" + s(u, "user_id") + ".png");
			// the application with its three photos: image (ID photo), code (ID card), icences (licence)
			Map<String, Object> a = m("user_id", s(u, "user_id"), "create_time", now());
			put(a, p, "tel", "name", "invite_tel", "driver_code", "driver_year", "city_id", "driver_type", "cardri", "image", "code", "icences");
			insert("applications", "application_id", a);
			return ok("注册成功，请登录");
		}
		case "history_order": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> o : where("orders", "driver_id", p.get("driver_id")))
				if ("4".equals(o.get("order_status"))) {
					Map<String, Object> row = pick(o, "contacts", "information", "premiums", "destination", "order_id", "order_sn", "mileage",
							"departure", "end_time");
					row.put("order_type", s(o, "order_type").isEmpty() ? "1" : s(o, "order_type"));
					row.put("total_price", num(d(s(o, "total_price"))));
					row.put("is_report", "1".equals(o.get("is_report")) ? "1" : "0");
					r.add(0, row);
				}
			return rows(r, p, "暂无历史订单");
		}
		case "driver_list": {
			List<Map<String, Object>> r = new ArrayList<>();
			for (Map<String, Object> x : T("users")) {
				if (!isDriver(x) || !"1".equals(x.get("online")) || blank(s(x, "driver_x_point"))) continue;
				Map<String, Object> row = pick(x, "driver_sn", "is_car", "user_name", "star", "car_number", "car_style", "car_info", "image",
						"driver_year", "order_type", "driver_x_point", "driver_y_point");
				row.put("driver_id", s(x, "user_id"));
				row.put("driver_count", stats(x).get("driver_count"));
				double k = km(p.get("x_point"), p.get("y_point"), s(x, "driver_x_point"), s(x, "driver_y_point"));
				row.put("distance", kmText(k));
				row.put("_k", k < 0 ? Double.MAX_VALUE : k);
				r.add(row);
			}
			r.sort((a, b) -> Double.compare((Double) a.get("_k"), (Double) b.get("_k")));
			for (Map<String, Object> row : r) row.remove("_k");
			return rows(r, p, "1".equals(p.getOrDefault("page", "1")) ? "暂无司机" : "已全部加载");
		}
		case "comment_driver": {
			Map<String, Object> o = find("orders", "order_id", p.get("order_id"));
			if (o == null || !s(o, "user_id").equals(p.get("user_id"))) return fail("订单不存在");
			if (!"4".equals(o.get("order_status"))) return fail("订单未完成，不能评价");
			if ("1".equals(o.get("is_comment"))) return fail("该订单已评价");
			Map<String, Object> c = m("kind", "driver", "target_id", s(o, "driver_id"), "order_id", s(o, "order_id"), "user_id", p.get("user_id"),
					"tel", s(user(p.get("user_id")), "tel"), "star", num(d(p.get("star"))), "content", p.get("content"), "create_time", now(),
					"is_appeal", "0", "appeal", "");
			insert("comments", "comment_id", c);
			o.put("is_comment", "1");
			Map<String, Object> dr = user(s(o, "driver_id"));
			if (dr != null) {
				double sum = 0;
				int n = 0;
				for (Map<String, Object> x : where("comments", "target_id", s(dr, "user_id")))
					if ("driver".equals(x.get("kind"))) { sum += d(s(x, "star")); n++; }
				dr.put("star", num(Math.round(sum / n * 2) / 2.0));
			}
			return ok("评价成功");
		}
		case "execution_order":
			for (Map<String, Object> o : where("orders", "driver_id", p.get("driver_id")))
				if (DriverOrderApi.RUNNING.contains(s(o, "order_status"))) return ok("您有正在执行的订单");
			return fail("暂无执行中的订单");
		case "driver_center_order": {
			if (!isDriver(u)) return fail("司机不存在");
			put(u, p, "registrationid");
			return ok("", stats(u));
		}
		case "driver_distance": {
			if (!isDriver(u)) return fail("司机不存在");
			u.put("range", blank(p.get("distance")) ? "0" : p.get("distance"));
			if (p.containsKey("addr")) u.put("area", p.get("addr"));
			if (!blank(p.get("x_point"))) { u.put("driver_x_point", p.get("x_point")); u.put("driver_y_point", p.get("y_point")); }
			return ok("接单范围设置成功");
		}
		default: return null;
		}
	}

	/** The driver's figures, from the finished orders, comments and login time. */
	static Map<String, Object> stats(Map<String, Object> u) {
		String id = s(u, "user_id"), y = day(-1), month = day(0).substring(0, 7);
		double yes = 0, mon = 0, tot = 0, wait = 0, arrive = 0;
		int count = 0, subs = 0, arrived = 0, praise = 0, rated = 0;
		SimpleTime t = new SimpleTime();
		for (Map<String, Object> o : where("orders", "driver_id", id)) {
			if ("1".equals(o.get("is_subscribe"))) subs++;
			if (!blank(s(o, "accept_time")) && !blank(s(o, "arrive_time"))) {
				arrive += (t.ms(s(o, "arrive_time")) - t.ms(s(o, "accept_time"))) / 60000.0;
				arrived++;
			}
			if (!"4".equals(o.get("order_status"))) continue;
			double v = d(s(o, "total_price"));
			count++;
			tot += v;
			wait += d(s(o, "wait_time"));
			if (s(o, "end_time").startsWith(y)) yes += v;
			if (s(o, "end_time").startsWith(month)) mon += v;
		}
		for (Map<String, Object> c : where("comments", "target_id", id))
			if ("driver".equals(c.get("kind"))) {
				rated++;
				if (d(s(c, "star")) >= 4) praise++;
			}
		long online = "1".equals(u.get("online")) && !blank(s(u, "login_time")) ? (System.currentTimeMillis() - (long) d(s(u, "login_time"))) / 1000 : 0;
		String rate = (rated == 0 ? 100 : Math.round(praise * 100.0 / rated)) + "%";
		return m("average", String.valueOf(arrived == 0 ? 0 : Math.round(arrive / arrived)), "total_wait_time", num(wait), "praise", rate,
				"subscribe_order", "" + subs, "score", s(u, "score").isEmpty() ? "0" : s(u, "score"), "scale", scale(u), "online_time", "" + online,
				"driver_count", "" + count, "yesterday_money", num(yes), "month_money", num(mon), "total_money", num(tot));
	}

	/** Reads the "yyyy-MM-dd HH:mm:ss" times kept in the state. */
	static final class SimpleTime {
		final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long ms(String v) {
			try {
				return f.parse(v).getTime();
			} catch (java.text.ParseException e) {
				return 0;
			}
		}
	}
}
