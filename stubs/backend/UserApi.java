// Stands in for the app's backend, which can't be had: module User (accounts, notices, texts, invoices).
package backend;

import static backend.Backend.*;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class UserApi {
	static Object call(String action, Map<String, String> p) {
		Map<String, Object> u = user(p.get("user_id"));
		switch (action) {
		case "login": {
			u = find("users", "tel", p.get("tel"));
			if (u == null) return fail("该手机号未注册");
			if (!pwdOk(u, p.get("password"))) return fail("密码错误");
			if ("1".equals(p.get("type")) && !isDriver(u)) return fail("您还不是司机，请先注册");
			if ("1".equals(p.get("type"))) {
				u.put("online", "1");
				u.put("login_time", String.valueOf(System.currentTimeMillis()));
				put(u, p, "registrationid");
			}
			return ok("登录成功", userData(u));
		}
		case "get_captcha": {
			String tel = p.get("tel");
			if (blank(tel)) return fail("请输入手机号");
			String code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
			T("captchas").removeIf(c -> tel.equals(c.get("tel")));
			T("captchas").add(m("tel", tel, "code", code, "create_time", now()));
			return ok("验证码已发送", code);
		}
		case "about_us": {
			Object a = ((Map<?, ?>) S.get("abouts")).get(p.get("type"));
			return a == null ? fail("暂无内容") : ok("", a);
		}
		case "notice_list": return ok("", page(news(where("notices", "audience", p.get("type")), p.get("user_id")), p));
		case "my_message": return ok("", page(news(where("messages", "user_id", p.get("user_id")), p.get("user_id")), p));
		case "notice_detail": {
			Map<String, Object> n = find("notices", "news_id", p.get("news_id"));
			if (n == null) n = find("messages", "news_id", p.get("news_id"));
			if (n == null) return fail("通知不存在");
			@SuppressWarnings("unchecked") List<Object> read = (List<Object>) n.get("read_by");
			if (!blank(p.get("user_id")) && !read.contains(p.get("user_id"))) read.add(p.get("user_id"));
			return ok("", pick(n, "news_id", "title", "content"));
		}
		case "feedback": {
			if (blank(p.get("content"))) return fail("请输入反馈内容");
			insert("feedbacks", "feedback_id", m("content", p.get("content"), "city_id", p.get("city_id"), "user_id", p.get("user_id"), "create_time", now()));
			return ok("提交成功，感谢您的反馈");
		}
		case "remind": {
			boolean driver = "1".equals(p.get("type"));
			String id = p.get("user_id");
			int order = 0, appointment = 0, history = 0, message = unread(where("messages", "user_id", id), id),
					notice = unread(where("notices", "audience", driver ? "1" : "0"), id);
			if (driver) {
				order = DriverOrderApi.center(u, "0").size();
				appointment = DriverOrderApi.center(u, "1").size();
				for (Map<String, Object> o : where("orders", "driver_id", id)) if ("4".equals(o.get("order_status"))) history++;
			} else for (Map<String, Object> o : where("orders", "user_id", id)) {
				boolean active = DriverOrderApi.ACTIVE.contains(s(o, "order_status"));
				if (active && "1".equals(o.get("is_subscribe"))) appointment++;
				else if (active) order++;
				else history++;
			}
			// the driver's screen hides a badge on a blank count, the customer's on "0"
			String[] c = { "" + order, "" + appointment, "" + history, "" + message, "" + notice };
			if (driver) for (int i = 0; i < c.length; i++) if (c[i].equals("0")) c[i] = "";
			return ok("", m("order", c[0], "appointment", c[1], "history", c[2], "message", c[3], "notice", c[4]));
		}
		case "get_user": return u == null ? fail("用户不存在") : ok("", userData(u));
		case "edit_user": {
			if (u == null) return fail("用户不存在");
			put(u, p, "sex", "user_name", "link_tel", "driver_address", "driver_x_point", "driver_y_point");
			if (!blank(p.get("image"))) {
				u.put("image", "upload/head/" + s(u, "user_id") + "-" + System.currentTimeMillis() + ".png");
				u.put("image_data", p.get("image"));
			}
			return ok("修改成功", userData(u));
		}
		case "logout": {
			if (u == null) return fail("用户不存在");
			u.put("online", "0");
			return ok("退出成功");
		}
		case "change_type": {
			u = find("users", "tel", p.get("tel"));
			if (u == null) return fail("用户不存在");
			u.put("online", "0");
			return ok("已切换为客户");
		}
		case "user_account": {
			Map<String, Object> data = m("money", u == null ? "0" : s(u, "money"), "rebates", u == null ? "0" : s(u, "rebates"),
					"user_id", s(u, "user_id"), "list", u == null ? new ArrayList<>() : page(accounts(s(u, "user_id")), p));
			return res(u == null ? "0" : "1", u == null ? "用户不存在" : "", data);
		}
		case "user_history_order": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> o : orders(p.get("user_id"), "4", "5", "8")) {
				Map<String, Object> row = info(o);
				row.put("order_status", s(o, "order_status"));
				row.put("order_type", s(o, "order_type").isEmpty() ? "1" : s(o, "order_type"));
				row.put("actMoney", row.get("reality_price"));
				row.put("rebeteOrMoney", row.get("rebete_money"));
				row.put("is_coupon", d(s(o, "coupon_price")) > 0 ? "1" : "0");
				r.add(row);
			}
			return ok("", page(r, p));
		}
		case "order_info": {
			Map<String, Object> o = find("orders", "order_id", p.get("order_id"));
			return o == null ? fail("订单不存在") : ok("", info(o));
		}
		case "get_order_sn": {
			List<Object> r = new ArrayList<>();
			double sum = 0;
			for (Map<String, Object> o : orders(p.get("user_id"), "4")) {
				if ("1".equals(o.get("invoiced"))) continue;
				r.add(pick(o, "order_sn", "total_price"));
				sum += d(s(o, "total_price"));
			}
			if (r.isEmpty()) return fail("暂无已完成订单");
			Map<String, Object> res = ok("", r);
			res.put("price", num(sum));
			return res;
		}
		case "apply_invoice": {
			if (u == null) return fail("请先登录");
			List<String> sns;
			try {
				sns = JSON.parseArray(p.get("order"), String.class);
			} catch (RuntimeException e) {
				sns = null;
			}
			if (sns == null || sns.isEmpty()) return fail("请选择开票订单");
			List<Map<String, Object>> os = new ArrayList<>();
			double sum = 0;
			for (String sn : sns) {
				Map<String, Object> o = find("orders", "order_sn", sn);
				if (o == null || !s(u, "user_id").equals(o.get("user_id")) || !"4".equals(o.get("order_status")) || "1".equals(o.get("invoiced")))
					return fail("订单" + sn + "不可开票");
				os.add(o);
				sum += d(s(o, "total_price"));
			}
			for (Map<String, Object> o : os) o.put("invoiced", "1");
			Map<String, Object> inv = m("user_id", s(u, "user_id"), "orders", new ArrayList<>(sns), "price", num(sum), "create_time", now());
			put(inv, p, "title", "name", "tel", "address", "city_id");
			insert("invoices", "invoice_id", inv);
			return ok("发票申请已提交");
		}
		default: return null;
		}
	}

	/** Passwords are compared as sent; an MD5 hex of the stored one is taken too. */
	static boolean pwdOk(Map<String, Object> u, String pwd) {
		String stored = s(u, "password");
		if (blank(pwd)) return false;
		try {
			byte[] h = java.security.MessageDigest.getInstance("MD5").digest(stored.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return pwd.equals(stored) || pwd.equalsIgnoreCase(String.format("%032x", new java.math.BigInteger(1, h)));
		} catch (java.security.NoSuchAlgorithmException e) {
			return pwd.equals(stored);
		}
	}

	/** Notice rows for a user, newest first. */
	@SuppressWarnings("unchecked")
	static List<Object> news(List<Map<String, Object>> l, String userId) {
		List<Object> r = new ArrayList<>();
		for (Map<String, Object> n : l) {
			Map<String, Object> row = pick(n, "news_id", "create_time", "title", "type");
			row.put("is_read", ((List<Object>) n.get("read_by")).contains(userId) ? "1" : "0");
			r.add(0, row);
		}
		r.sort((a, b) -> s((Map<String, ?>) b, "create_time").compareTo(s((Map<String, ?>) a, "create_time")));
		return r;
	}

	@SuppressWarnings("unchecked")
	static int unread(List<Map<String, Object>> l, String userId) {
		int n = 0;
		for (Map<String, Object> o : l) if (!((List<Object>) o.get("read_by")).contains(userId)) n++;
		return n;
	}

	/** A user's orders in the given states, newest first. */
	static List<Map<String, Object>> orders(String userId, String... states) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> o : where("orders", "user_id", userId)) if (Arrays.asList(states).contains(s(o, "order_status"))) r.add(0, o);
		return r;
	}

	/** Order detail as the customer sees it, with the driver and the customer's rating. */
	static Map<String, Object> info(Map<String, Object> o) {
		Map<String, Object> r = pick(o, "order_id", "driver_id", "end_time", "departure", "destination", "mileage", "total_price",
				"reality_price", "rebete_money", "coupon_price");
		r.put("driver_name", s(user(s(o, "driver_id")), "user_name"));
		r.put("is_comment", "1".equals(o.get("is_comment")) ? "1" : "0");
		Map<String, Object> c = null;
		for (Map<String, Object> x : where("comments", "order_id", s(o, "order_id"))) if ("driver".equals(x.get("kind"))) c = x;
		r.put("comment_id", s(c, "comment_id"));
		r.put("star", s(c, "star"));
		r.put("content", s(c, "content"));
		return r;
	}
}
