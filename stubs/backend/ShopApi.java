// Stands in for the app's backend, which can't be had: modules Park, Repair and Lease (places, details, comments).
package backend;

import static backend.Backend.*;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ShopApi {
	static final Map<String, String[]> ROW = Map.of(
			"park", new String[] { "park_id", "park_name", "label", "label_id", "label_name", "park_address", "tel", "x_point", "y_point", "price", "image" },
			"repair", new String[] { "repair_id", "repair_name", "repair_address", "label", "image", "x_point", "y_point", "tel" },
			"lease", new String[] { "lease_id", "brand_id", "lease_name", "image", "lease_address", "label_name", "brand_name", "x_point", "y_point", "tel", "price" });

	/** k is park, repair or lease. */
	static Object call(String k, String action, Map<String, String> p) {
		String table = k + "s", id = k + "_id";
		Map<String, Object> it = find(table, id, p.get(id));
		if (action.equals(k + "_list") || action.equals("search_" + k)) {
			String kw = action.startsWith("search") ? p.get("keywords") : null;
			List<Map<String, Object>> r = new ArrayList<>();
			for (Map<String, Object> x : T(table)) {
				if (kw == null && !blank(p.get("city_id")) && !p.get("city_id").equals(x.get("city_id"))) continue;
				if (kw == null && k.equals("park") && !blank(p.get("user_id")) && !p.get("user_id").equals(x.get("user_id"))) continue;
				if (kw != null && !(s(x, k + "_name") + " " + s(x, k + "_address") + " " + s(x, "label")).contains(kw.trim())) continue;
				Map<String, Object> row = pick(x, ROW.get(k));
				double dk = km(p.get("x_point"), p.get("y_point"), s(x, "x_point"), s(x, "y_point"));
				row.put("distance", kmText(dk));
				row.put("_k", dk < 0 ? Double.MAX_VALUE : dk);
				r.add(row);
			}
			r.sort((a, b) -> Double.compare((Double) a.get("_k"), (Double) b.get("_k")));
			for (Map<String, Object> row : r) row.remove("_k");
			return ok("", page(r, p));
		}
		if (action.equals(k + "_info")) {
			if (it == null) return fail("信息不存在");
			Map<String, Object> r = pick(it, id, k + "_name", k + "_address", "x_point", "y_point", "summary", "contact", "remark", "content", "tel",
					"price", "label", "label_id");
			r.put("distance", kmText(km(p.get("x_point"), p.get("y_point"), s(it, "x_point"), s(it, "y_point"))));
			double sum = 0;
			int n = 0;
			for (Map<String, Object> c : comments(k, s(it, id))) { sum += d(s(c, "star")); n++; }
			r.put("star", n == 0 ? "" : num(sum / n));
			List<Object> imgs = new ArrayList<>();
			@SuppressWarnings("unchecked") List<Object> src = (List<Object>) it.getOrDefault("images", new ArrayList<>());
			for (Object i : src) imgs.add(m("img_id", String.valueOf(imgs.size() + 1), "image", i));
			r.put("image", imgs);
			return ok("", r);
		}
		switch (action) {
		case "comment_list": case "reply_list": {
			List<Object> r = new ArrayList<>();
			for (Map<String, Object> c : comments(k, p.get(id))) {
				Map<String, Object> row = pick(c, "comment_id", "star", "tel", "create_time", "content");
				if (action.equals("reply_list")) {
					if (blank(s(c, "reply"))) continue;
					row.put("content", s(c, "reply"));
				}
				r.add(0, row);
			}
			return ok("", page(r, p));
		}
		case "add_comment": {
			if (it == null) return fail("信息不存在");
			if (user(p.get("user_id")) == null) return fail("请先登录");
			if (d(p.get("star")) <= 0) return fail("请评分");
			insert("comments", "comment_id", m("kind", k, "target_id", s(it, id), "user_id", p.get("user_id"),
					"tel", blank(p.get("tel")) ? s(user(p.get("user_id")), "tel") : p.get("tel"), "star", p.get("star"), "content", p.get("content"),
					"create_time", now(), "is_appeal", "0", "appeal", ""));
			return ok("评论成功");
		}
		case "park_label": return k.equals("park") ? ok("", labels()) : null;
		case "add_park": {
			if (!k.equals("park")) return null;
			if (user(p.get("user_id")) == null) return fail("请先登录");
			if (blank(p.get("park_name")) || blank(p.get("park_address"))) return fail("请填写车位名称和地址");
			List<String> names;
			try {
				names = blank(p.get("label")) ? new ArrayList<>() : JSON.parseArray(p.get("label"), String.class);
			} catch (RuntimeException e) {
				names = List.of(p.get("label"));
			}
			Map<String, Object> first = names.isEmpty() ? null : find("park_labels", "label_name", names.get(0));
			Map<String, Object> park = m("label", String.join(" ", names), "label_name", names.isEmpty() ? "" : names.get(0),
					"label_id", s(first, "label_id"), "city_id", nearestCity(p.get("x_point"), p.get("y_point")), "image", "", "images", new ArrayList<>(),
					"summary", p.get("remark"), "content", p.get("remark"), "contact", s(user(p.get("user_id")), "user_name"));
			put(park, p, "user_id", "x_point", "y_point", "park_number", "park_name", "park_address", "price", "remark", "tel");
			insert("parks", "park_id", park);
			return ok("车位发布成功", labels());
		}
		default: return null;
		}
	}

	static List<Map<String, Object>> comments(String kind, String target) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> c : where("comments", "target_id", target)) if (kind.equals(c.get("kind"))) r.add(c);
		return r;
	}

	static List<Object> labels() {
		List<Object> r = new ArrayList<>();
		for (Map<String, Object> l : T("park_labels")) r.add(pick(l, "label_id", "label_name"));
		return r;
	}
}
