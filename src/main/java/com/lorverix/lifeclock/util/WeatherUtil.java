/*
 * Fetches weather for a place name. getJson finds the city id in a json.txt resource on the
 * classpath, requests baseUrl + id + ".html" and returns the body; parseJson cuts out the inner
 * object and returns weather1, weather2, temp1 and temp2. readInputstream drains any stream into
 * bytes for both reads.
 */
package com.lorverix.lifeclock.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WeatherUtil {
	public static final String baseUrl = "http://m.weather.com.cn/data/";

	public String[] parseJson(String addr) {
		
		String result = getJson(addr);
		// A missing body, or one of ten characters or fewer, counts as failure and gives four
		// "N/A" values.
		if(result == null || result.length() <=10)
			return new String[]{"N/A", "N/A", "N/A", "N/A"};
		
		try{
			// Cuts from two characters before "city" up to the final character, extracting the
			// inner object from the wrapper. If "city" is missing this index becomes negative and
			// throws, which gives the fallback values below.
			String data = result.substring(result.indexOf("city")-2, result.length()-1);
			JSONObject object = new JSONObject(data);
			return new String[]{
				object.optString("weather1"),
				object.optString("weather2"),
				object.optString("temp1"),
				object.optString("temp2")
			};
		}catch (Exception e) {
			e.printStackTrace();
		}
		return new String[]{"N/A", "N/A", "N/A", "N/A"};
	}

	public String getJson(String addr) {
		try {
			InputStream is = getClass().getClassLoader().getResourceAsStream(
					"json.txt");
			// new String(byte[]) decodes with the platform default charset, both here and for the
			// response below.
			String json = new String(readInputstream(is));
			JSONObject jsonObj = new JSONObject(json);
			// optString returns "" for a place not in the file, giving the URL baseUrl + ".html".
			String cityId = jsonObj.optString(addr);

			String weatherUrl = baseUrl + cityId + ".html";
			URL url = new URL(weatherUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);

			byte[] data = readInputstream(conn.getInputStream());
			return new String(data);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] readInputstream(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		try {
			byte[] buffer = new byte[1024];

			int len = -1;

			// Read errors are printed and the bytes gathered so far are returned; a null stream
			// gives an empty array.
			while ((len = is.read(buffer)) != -1 )  {
					baos.write(buffer, 0, len);
			}
			baos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();

	}
}
