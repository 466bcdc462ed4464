// Stands in for the app's backend, which can't be had: a small local HTTP/HTTPS server with its own state.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiFunction;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves http://127.0.0.1:80 and https://127.0.0.1:443 (www.service.example). Routes /Api.php/Module/Api/action
 * to the module classes; any other path answers a one-colour PNG. Started once per JVM: the entry point lives in
 * the System properties, so every class loader (Robolectric sandboxes) reaches the same server and state.
 */
public final class Backend {
	static final String KEY = "backend.server", MARK = "backend.started", PASS = "backend";
	public static final String IMAGE_URL = "http://www.service.example/";
	static Map<String, Object> S;

	// ---- JVM-wide entry points (callable from any class loader) ----

	public static void start() {
		Properties sp = System.getProperties();
		synchronized (sp) {
			if (sp.get(KEY) != null) return;
			try {
				Class<?> c;
				try {
					c = Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader());
				} catch (ClassNotFoundException e) {
					c = Backend.class;
				}
				sp.put(KEY, c.getMethod("boot").invoke(null));
				sp.setProperty(MARK, "true");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static Object op(String name, Object... a) {
		start();
		return ((BiFunction<String, Object[], Object>) System.getProperties().get(KEY)).apply(name, a);
	}

	/** Reloads the seed state. */
	public static void reset() { op("reset"); }

	/** The whole state: tables of java.util Maps and Lists holding Strings. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> state() { return (Map<String, Object>) op("state"); }

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> table(String name) { return (List<Map<String, Object>>) op("table", name); }

	@SuppressWarnings("unchecked")
	public static Map<String, Object> row(String table, String key, String value) {
		return (Map<String, Object>) op("row", table, key, value);
	}

	/** Runs in the class loader that owns the server (the system one when it can see this class). */
	public static BiFunction<String, Object[], Object> boot() throws Exception {
		load();
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl()));
		// servers started from a daemon thread get daemon dispatcher threads, so they never hold the JVM
		Thread t = new Thread(() -> {
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", Backend::serve);
				s.start();
			}
		});
		t.setDaemon(true);
		t.start();
		t.join();
		return (o, a) -> {
			synchronized (Backend.class) {
				switch (o) {
				case "reset": load(); return null;
				case "state": return S;
				case "table": return T((String) a[0]);
				case "row": return find((String) a[0], (String) a[1], (String) a[2]);
				default: throw new IllegalArgumentException(o);
				}
			}
		};
	}

	static SSLContext ssl() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(file("backend.jks").toPath())) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	/** A file in stubs/ (seed.json is in stubs/backend/): from the working directory, else beside the trust store. */
	static File file(String name) {
		String rel = name.endsWith(".json") ? "backend/" + name : name;
		File f = new File("stubs", rel);
		if (f.exists()) return f;
		String ts = System.getProperty("javax.net.ssl.trustStore");
		if (ts != null) f = new File(new File(ts).getAbsoluteFile().getParentFile(), rel);
		return f;
	}

	static synchronized void load() {
		try {
			S = plainMap(JSON.parseObject(new String(Files.readAllBytes(file("seed.json").toPath()), StandardCharsets.UTF_8)));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static Object plain(Object v) {
		if (v instanceof JSONObject) return plainMap((JSONObject) v);
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<>();
			for (Object o : (JSONArray) v) l.add(plain(o));
			return l;
		}
		return v == null ? "" : v instanceof String ? v : String.valueOf(v);
	}

	static Map<String, Object> plainMap(Map<String, Object> m) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : m.entrySet()) r.put(e.getKey(), plain(e.getValue()));
		return r;
	}

	// ---- HTTP ----

	static void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			byte[] out;
			int code = 200;
			if (path.startsWith("/Api.php/")) {
				Map<String, String> p = params(x);
				Object r;
				synchronized (Backend.class) {
					r = route(path.substring(9), p);
				}
				if (r == null) {
					code = 404;
					r = fail("接口不存在");
				}
				out = JSON.toJSONString(r, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
				x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else {
				out = png(path);
				x.getResponseHeaders().set("Content-Type", "image/png");
			}
			x.sendResponseHeaders(code, out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				x.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static Object route(String path, Map<String, String> p) {
		List<String> seg = new ArrayList<>();
		for (String s : path.split("/")) if (!s.isEmpty()) seg.add(s.toLowerCase());
		if (seg.size() < 2) return null;
		String module = seg.get(0), action = seg.get(seg.size() - 1);
		switch (module) {
		case "user": return UserApi.call(action, p);
		case "driver": return DriverApi.call(action, p);
		case "driver_order": return DriverOrderApi.call(action, p);
		case "park": case "repair": case "lease": return ShopApi.call(module, action, p);
		case "ad": case "coupon": case "goods": case "price": return MiscApi.call(module, action, p);
		default: return null;
		}
	}

	/** Query string plus the body (application/x-www-form-urlencoded or multipart/form-data). */
	static Map<String, String> params(HttpExchange x) throws Exception {
		Map<String, String> p = new LinkedHashMap<>();
		form(x.getRequestURI().getRawQuery(), p);
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
			String b = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(b))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, h));
				if (!m.find()) continue;
				String v = part.substring(h + 4);
				if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
				p.put(m.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else form(new String(body, StandardCharsets.UTF_8), p);
		return p;
	}

	static void form(String s, Map<String, String> p) throws Exception {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty()) continue;
			p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** A small placeholder image, one colour taken from the path. */
	static byte[] png(String path) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- helpers for the module classes ----

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return r;
	}

	static Map<String, Object> res(String status, String msg, Object data) {
		Map<String, Object> r = m("status", status, "msg", msg);
		if (data != null) r.put("data", data);
		return r;
	}

	static Map<String, Object> ok(String msg, Object data) { return res("1", msg, data); }
	static Map<String, Object> ok(String msg) { return res("1", msg, null); }
	static Map<String, Object> fail(String msg) { return res("0", msg, null); }

	/** A list answer; an empty first page answers status "0" with the given msg where the screens take that for "none". */
	static Map<String, Object> rows(List<?> all, Map<String, String> p, String none) {
		List<?> l = page(all, p);
		return l.isEmpty() && none != null ? fail(none) : ok("", l);
	}

	static <E> List<E> page(List<E> all, Map<String, String> p) {
		int size = (int) d(p.get("pagesize")), page = Math.max(1, (int) d(p.get("page")));
		if (size <= 0) return all;
		int from = Math.min(all.size(), (page - 1) * size);
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> T(String name) {
		Object l = S.get(name);
		if (l == null) S.put(name, l = new ArrayList<Map<String, Object>>());
		return (List<Map<String, Object>>) l;
	}

	static Map<String, Object> find(String table, String key, String value) {
		if (blank(value)) return null;
		for (Map<String, Object> r : T(table)) if (value.equals(r.get(key))) return r;
		return null;
	}

	static List<Map<String, Object>> where(String table, String key, String value) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> o : T(table)) if (String.valueOf(value).equals(o.get(key))) r.add(o);
		return r;
	}

	/** Adds a row with the next numeric id under key. */
	static Map<String, Object> insert(String table, String key, Map<String, Object> row) {
		long max = 0;
		for (Map<String, Object> r : T(table)) max = Math.max(max, (long) d(s(r, key)));
		row.put(key, String.valueOf(max + 1));
		T(table).add(row);
		return row;
	}

	static String s(Map<String, ?> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	/** Copies the named fields as strings ("" when absent). */
	static Map<String, Object> pick(Map<String, ?> src, String... keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys) r.put(k, s(src, k));
		return r;
	}

	/** Stores the named params that were sent. */
	static void put(Map<String, Object> dst, Map<String, String> p, String... keys) {
		for (String k : keys) if (p.containsKey(k)) dst.put(k, p.get(k));
	}

	static boolean blank(String v) { return v == null || v.trim().isEmpty(); }

	static double d(String v) {
		try {
			return blank(v) ? 0 : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Money: at most two decimals, no trailing zeros. */
	static String num(double v) {
		return java.math.BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
	}

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	static String day(int offset) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	/** Great-circle distance in km between two lng/lat points; -1 when one is unknown. */
	static double km(String x1, String y1, String x2, String y2) {
		if (blank(x1) || blank(y1) || blank(x2) || blank(y2)) return -1;
		double la1 = Math.toRadians(d(y1)), la2 = Math.toRadians(d(y2)), dl = Math.toRadians(d(x2) - d(x1));
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
		return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static String kmText(double km) { return km < 0 ? "" : String.format("%.2f", km); }

	static String abs(String path) { return blank(path) || path.startsWith("http") ? path : IMAGE_URL + path; }

	static Map<String, Object> user(String id) { return find("users", "user_id", id); }

	static boolean isDriver(Map<String, Object> u) { return u != null && "1".equals(u.get("type")); }

	/** Login bean (UserBean.data). */
	static Map<String, Object> userData(Map<String, Object> u) {
		Map<String, Object> r = pick(u, "user_id", "money", "tel", "type", "star", "user_name", "driver_address", "driver_x_point",
				"driver_y_point", "link_tel", "sex");
		r.put("image", abs(s(u, "image")));
		r.put("HeadImg", abs(s(u, "image")));
		return r;
	}

	/** Adds an account line after a balance change (type "1" in, "2" out); money is the balance after. */
	static void entry(Map<String, Object> u, boolean in, double amount, String field, String remark, String payment) {
		double bal = d(s(u, field)) + (in ? amount : -amount);
		u.put(field, num(bal));
		Map<String, Object> e = m("user_id", s(u, "user_id"), "type", in ? "1" : "2", "account_price", num(amount), "money", num(bal),
				"status", "1", "remark", remark, "account_type", field.equals("rebates") ? "2" : "1", "payment", payment, "create_time", now());
		insert("accounts", "account_id", e);
		e.put("account_sn", "AC" + now().replaceAll("\\D", "").substring(0, 8) + String.format("%04d", (long) d(s(e, "account_id"))));
	}

	/** The account lines of a user, newest first. */
	static List<Map<String, Object>> accounts(String userId) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> a : where("accounts", "user_id", userId)) r.add(0, a);
		return r;
	}

	/** The driver's share of each order, from the score table: the last row whose score the driver has reached. */
	static String scale(Map<String, Object> u) {
		String r = "";
		for (Map<String, Object> row : T("score_scale")) if (d(s(u, "score")) >= d(s(row, "score"))) r = s(row, "scale");
		return r;
	}

	/** The city whose tables apply: the given one when it is open, else the open city nearest to the point. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> city(String cityId, String x, String y) {
		Map<String, Object> c = find("cities", "city_id", cityId), best = null;
		if (c != null && c.get("meter") != null) return c;
		double bd = Double.MAX_VALUE;
		for (Map<String, Object> o : T("cities")) {
			if (o.get("meter") == null) continue;
			double k = km(x, y, s(o, "x"), s(o, "y"));
			if (best == null || (k >= 0 && k < bd)) {
				best = o;
				bd = k < 0 ? bd : k;
			}
		}
		return best;
	}

	/** The nearest city to a point (for rows posted without a city). */
	static String nearestCity(String x, String y) {
		String id = "";
		double bd = Double.MAX_VALUE;
		for (Map<String, Object> o : T("cities")) {
			double k = km(x, y, s(o, "x"), s(o, "y"));
			if (k >= 0 && k < bd) {
				bd = k;
				id = s(o, "city_id");
			}
		}
		return id;
	}
}
