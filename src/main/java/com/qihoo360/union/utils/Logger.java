package com.qihoo360.union.utils;

import android.content.Context;
import android.util.Log;

public class Logger {
	public static void log(Context context, String tag, String message) {
		// The context is not used; messages go to logcat at debug level.
		Log.d(tag, message);
	}

	/** What follows RequestBuilder's key prefix in the report key: nothing, the prefix is the key. */
	public static String getKeySuffix() {
		return "";
	}
}
