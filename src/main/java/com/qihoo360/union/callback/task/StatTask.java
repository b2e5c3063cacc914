package com.qihoo360.union.callback.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.union.callback.StatCallback;
import com.qihoo360.union.net.HttpClientManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one report on its own thread and answers the callback on the main thread: mode 0 with
 * onSuccess(mode, map of the JSON answer) or onFailure(mode, status), modes 1 to 3 with
 * onEvent(mode, status).
 */
public class StatTask implements Runnable {
	private final Context context;
	private final int mode;
	private final StatCallback callback;
	private final Object params;

	public StatTask(Context context, int mode, StatCallback callback, Object params) {
		this.context = context;
		this.mode = mode;
		this.callback = callback;
		this.params = params;
	}

	public void execute() {
		// Every call starts a new thread, so executing twice sends twice.
		new Thread(this).start();
	}

	public void run() {
		int status = -1;
		Object result = null;
		HttpUriRequest request = null;
		try {
			// A mode outside urls throws and is answered like a lost request, with status -1.
			String url = RequestBuilder.buildUrl(context, mode, StatsReporter.urls[mode], params);
			request = RequestBuilder.createRequest(url, mode, context);
			HttpResponse response = HttpClientManager.getInstance().getClient("qihoo_union").execute(request);
			status = response.getStatusLine().getStatusCode();
			// A missing entity reads as an empty body; in mode 0 that fails to parse and gives
			// onFailure with status 200.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// Only mode 0 parses the answer; other modes report just the status.
			if (mode == 0 && status == HttpStatus.SC_OK)
				result = toJava(new JSONObject(body));
		} catch (Exception e) {
			// no answer, or an answer that is not JSON: status or result stays unset
		} finally {
			// Runs in every case, even after an exception.
			if (request != null)
				request.abort();
		}
		final int code = status;
		final Object data = result;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Without a callback the report is still sent, and nothing is told.
				if (callback == null)
					return;
				if (mode != 0)
					callback.onEvent(mode, Integer.valueOf(code));
				else if (data != null)
					callback.onSuccess(mode, data);
				else
					callback.onFailure(mode, code);
			}
		});
	}

	// JSON objects become HashMaps, arrays ArrayLists, null null; other values stay as parsed
	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap map = new HashMap();
			Iterator keys = object.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList list = new ArrayList();
			for (int i = 0; i < array.length(); i++)
				list.add(toJava(array.get(i)));
			return list;
		}
		// Numbers, strings and booleans stay as parsed.
		return value == JSONObject.NULL ? null : value;
	}
}
