package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's own backend on app.lifeclock.example, a working replacement derived from
 * YuepaoService and the activities that call it: phone.php?do=adduserapi and nao.php?do=
 * get_interest_top, interest_add, user_area_update, user_search_beta, user_talk_set,
 * user_talk_check and nao_recommend. It keeps users (one id per username and platform), their
 * locations and interests, and the messages in memory and answers from them. stubs/data/backend.json
 * seeds runners (ids 1, 2, ... in file order, each last active its active_minutes_ago before now
 * until it logs in) and lists the recommended apps. Every answer is
 * {"type":0 or 1 on error,"message":..,"msg":..,"data":..}; /nao/app/*.html are the pages of the
 * apps whose link is not an .apk.
 */
class BackendServer {
	private static final int PAGE_SIZE = 5;
	private final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
	private final JSONArray apps;

	BackendServer() {
		try {
			JSONObject seed = new JSONObject(StandInServers.data("backend.json"));
			JSONArray runners = seed.getJSONArray("runners");
			for (int i = 0; i < runners.length(); i++) {
				JSONObject r = runners.getJSONObject(i);
				Map<String, String> q = new HashMap<String, String>();
				for (String k : new String[] { "username", "bang", "realname", "user_face", "sex",
						"self_text", "latitude", "longitude" })
					q.put(k, r.getString(k));
				Map<String, Object> u = login(q);
				u.put("ago", r.getLong("active_minutes_ago") * 60); // a seeded runner stays active so long ago
				for (int j = 0; j < r.getJSONArray("interests").length(); j++)
					interests(u).add(r.getJSONArray("interests").getString(j));
			}
			apps = seed.getJSONArray("apps");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	synchronized void handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		String act = String.valueOf(q.get("do"));
		if (path.matches("/nao/app/\\w+\\.html")) {
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				if (app.getString("a_url").endsWith(path)) {
					StandInServers.send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>"
							+ app.getString("title") + "</h1><p>" + app.getString("txt")
							+ "</p></body></html>").getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			StandInServers.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		if (!(path.endsWith("/phone.php") && act.equals("adduserapi") || path.endsWith("/nao.php"))) {
			StandInServers.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		Map<String, Object> me = find(q.get("uid"));
		Object data = "";
		String error = null;
		if (act.equals("adduserapi")) {
			if (empty(q.get("username")) || empty(q.get("bang")))
				error = "username and bang are needed";
			else
				data = new JSONObject().put("id", login(q).get("id"));
		} else if (act.equals("get_interest_top")) {
			data = topInterests();
		} else if (act.equals("nao_recommend")) {
			data = apps;
		} else if (act.equals("user_talk_set")) {
			Map<String, Object> from = find(q.get("from_uid"));
			if (from == null || find(q.get("to_uid")) == null || empty(q.get("msg")))
				error = "from_uid, to_uid and msg are needed";
			else
				say(from, (Integer) find(q.get("to_uid")).get("id"), q.get("msg"),
						empty(q.get("from_realname")) ? null : q.get("from_realname"));
		} else if (me == null) {
			error = "no user " + q.get("uid");
		} else if (act.equals("interest_add")) {
			if (empty(q.get("interest_name")))
				error = "interest_name is needed";
			else if (!interests(me).contains(q.get("interest_name")))
				interests(me).add(q.get("interest_name"));
		} else if (act.equals("user_area_update")) {
			me.put("latitude", number(q.get("latitude"), (Double) me.get("latitude")));
			me.put("longitude", number(q.get("longitude"), (Double) me.get("longitude")));
		} else if (act.equals("user_search_beta")) {
			data = search(me, q);
		} else if (act.equals("user_talk_check")) {
			JSONArray ja = new JSONArray();
			for (Map<String, Object> m : msgs)
				if (m.get("to_uid").equals(me.get("id").toString()) && !(Boolean) m.get("delivered")) {
					m.put("delivered", true);
					ja.put(new JSONObject().put("from_uid", m.get("from_uid"))
							.put("to_uid", m.get("to_uid")).put("from_realname", m.get("from_realname"))
							.put("msg", m.get("msg")).put("now", m.get("now")));
				}
			data = ja;
		} else {
			error = "unknown action " + act;
		}
		String message = error == null ? "ok" : error;
		StandInServers.sendJson(ex, 200, new JSONObject().put("type", error == null ? 0 : 1)
				.put("message", message).put("msg", message).put("data", data).toString());
	}

	/** Finds or adds the user of this username and platform ("bang") and updates the profile. */
	private Map<String, Object> login(Map<String, String> q) {
		Map<String, Object> u = null;
		for (Map<String, Object> x : users)
			if (x.get("username").equals(q.get("username")) && x.get("bang").equals(q.get("bang")))
				u = x;
		if (u == null) {
			u = new LinkedHashMap<String, Object>();
			u.put("id", users.size() + 1);
			u.put("username", q.get("username"));
			u.put("bang", q.get("bang"));
			u.put("interests", new ArrayList<String>());
			users.add(u);
		}
		for (String k : new String[] { "realname", "user_face", "sex", "self_text" })
			u.put(k, q.get(k) == null ? "" : q.get(k));
		u.put("latitude", number(q.get("latitude"), 0));
		u.put("longitude", number(q.get("longitude"), 0));
		u.put("lastlogin", now());
		u.remove("ago");
		return u;
	}

	private JSONArray topInterests() throws Exception {
		final Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> u : users)
			for (String in : interests(u))
				count.put(in, count.containsKey(in) ? count.get(in) + 1 : 1);
		List<String> names = new ArrayList<String>(count.keySet());
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return count.get(b) - count.get(a);
			}
		});
		JSONArray ja = new JSONArray();
		for (String n : names.subList(0, Math.min(5, names.size())))
			ja.put(new JSONObject().put("interest_name", n).put("num", count.get(n)));
		return ja;
	}

	/**
	 * The other users, nearest first, that have the asked sex and interest and were last logged in
	 * within act_time (2: an hour, 3: a day, 4: three days, else any time), page by page.
	 */
	private JSONArray search(Map<String, Object> me, Map<String, String> q) throws Exception {
		double lat = number(q.get("latitude"), (Double) me.get("latitude"));
		double lng = number(q.get("longitude"), (Double) me.get("longitude"));
		int act = (int) number(q.get("act_time"), 0);
		long since = act == 2 ? 3600 : act == 3 ? 86400 : act == 4 ? 3 * 86400 : -1;
		final Map<Map<String, Object>, Double> way = new HashMap<Map<String, Object>, Double>();
		for (Map<String, Object> u : users)
			if (u != me && (empty(q.get("sex")) || q.get("sex").equals(u.get("sex")))
					&& (empty(q.get("interest_name")) || interests(u).contains(q.get("interest_name")))
					&& (since < 0 || now() - lastlogin(u) <= since))
				way.put(u, km(lat, lng, (Double) u.get("latitude"), (Double) u.get("longitude")));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>(way.keySet());
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(way.get(a), way.get(b));
			}
		});
		int page = Math.max(1, (int) number(q.get("page"), 1));
		JSONArray ja = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			Map<String, Object> u = found.get(i);
			ja.put(new JSONObject().put("id", u.get("id").toString()).put("realname", u.get("realname"))
					.put("user_face", u.get("user_face")).put("sex", u.get("sex"))
					.put("self_text", u.get("self_text")).put("lastloginin", String.valueOf(lastlogin(u)))
					.put("way", String.format(Locale.US, "%.3f", way.get(u)))
					.put("latitude", u.get("latitude")).put("longitude", u.get("longitude")));
		}
		return ja;
	}

	synchronized void say(int fromId, int toId, String text) {
		say(find(String.valueOf(fromId)), toId, text, null);
	}

	private void say(Map<String, Object> from, int toId, String text, String realname) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("from_uid", from.get("id").toString());
		m.put("to_uid", String.valueOf(toId));
		m.put("from_realname", realname == null ? from.get("realname") : realname);
		m.put("msg", text);
		m.put("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		m.put("delivered", false);
		msgs.add(m);
	}

	synchronized List<Map<String, Object>> users() {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> u : users) {
			Map<String, Object> c = new LinkedHashMap<String, Object>(u);
			c.put("interests", new ArrayList<String>(interests(u)));
			c.put("lastlogin", lastlogin(u));
			c.remove("ago");
			copy.add(c);
		}
		return copy;
	}

	synchronized List<Map<String, Object>> messages() {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : msgs)
			copy.add(new LinkedHashMap<String, Object>(m));
		return copy;
	}

	private Map<String, Object> find(String id) {
		for (Map<String, Object> u : users)
			if (u.get("id").toString().equals(id))
				return u;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static List<String> interests(Map<String, Object> u) {
		return (List<String>) u.get("interests");
	}

	private static long lastlogin(Map<String, Object> u) {
		return u.containsKey("ago") ? now() - (Long) u.get("ago") : (Long) u.get("lastlogin");
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static double number(String s, double fallback) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
