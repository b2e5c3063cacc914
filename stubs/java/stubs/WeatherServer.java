package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the weather service on m.weather.com.cn that WeatherUtil reads: GET
 * /data/&lt;city id&gt;.html answers the two-day forecast of that city from stubs/data/weather.json
 * (keyed by the city ids of json.txt) as {"weatherinfo":{"city":..,"weather1":..,"weather2":..,
 * "temp1":..,"temp2":..}} in UTF-8, "city" first and nothing after the last brace, since
 * WeatherUtil.parseJson cuts the inner object out by those places. Unknown ids answer 404.
 */
class WeatherServer {
	private static final String[] KEYS = { "city", "weather1", "weather2", "temp1", "temp2" };
	private final JSONObject cities;

	WeatherServer() {
		try {
			cities = new JSONObject(StandInServers.data("weather.json"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	void handle(HttpExchange ex, String path) throws IOException {
		JSONObject city = path.matches("/data/\\w+\\.html") ? cities.optJSONObject(path.substring(6,
				path.length() - 5)) : null;
		if (city == null) {
			StandInServers.sendJson(ex, 404, "{}");
			return;
		}
		StringBuilder sb = new StringBuilder("{\"weatherinfo\":{");
		for (String k : KEYS)
			sb.append(k.equals("city") ? "" : ",").append(JSONObject.quote(k)).append(':')
					.append(JSONObject.quote(city.optString(k)));
		StandInServers.sendJson(ex, 200, sb.append("}}").toString());
	}
}
