package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app-union ad and statistics service that StatsReporter and RequestBuilder
 * address. The app-list address (POST http://ads.example/getAdInfo?app=&lt;package&gt;, mode 0)
 * answers {"errno":0,"errmsg":"","packageId":n,"data":[{"appId","appName","pkgName",
 * "appVersion","appDesp","downloadCount","pkg_icon_url","apkUrl","apkSize","md5"}]} with the apps
 * stubs/data/union.json lists for that package (errno 1 for a package not in the union); icon
 * and .apk are served here, apkSize and md5 are those of the served .apk. The report addresses
 * (stat.example/union/other.htm, down.htm, install.htm; GET with an encoded "para") record what
 * they get and answer 200 "OK".
 */
class UnionServer {
	private final JSONObject lists;
	private final List<String> reports = new ArrayList<String>();

	UnionServer() {
		try {
			lists = new JSONObject(StandInServers.data("union.json"));
			for (Iterator<String> it = lists.keys(); it.hasNext();) {
				JSONArray apps = lists.getJSONObject(it.next()).getJSONArray("data");
				for (int i = 0; i < apps.length(); i++) {
					JSONObject app = apps.getJSONObject(i);
					String apk = "/union/apk/" + app.getString("pkgName") + ".apk";
					app.put("pkg_icon_url", "http://ads.example/union/icon/" + app.getInt("appId") + ".png");
					app.put("apkUrl", "http://ads.example" + apk);
					app.put("apkSize", StandInServers.file(apk).length);
					app.put("md5", StandInServers.md5(StandInServers.file(apk)));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		if (path.equals("/getAdInfo")) {
			JSONObject list = lists.optJSONObject(String.valueOf(q.get("app")));
			JSONObject rsp = new JSONObject().put("errno", list == null ? 1 : 0)
					.put("errmsg", list == null ? "not in union" : "")
					.put("packageId", list == null ? -1 : list.getInt("packageId"))
					.put("data", list == null ? new JSONArray() : list.getJSONArray("data"));
			StandInServers.sendJson(ex, 200, rsp.toString());
		} else if (path.matches("/union/(other|down|install)\\.htm")) {
			synchronized (reports) {
				reports.add(path + "?para=" + q.get("para"));
			}
			StandInServers.send(ex, 200, "text/plain", "OK".getBytes());
		} else {
			StandInServers.send(ex, 404, "text/plain", new byte[0]);
		}
	}

	List<String> reports() {
		synchronized (reports) {
			return new ArrayList<String>(reports);
		}
	}
}
