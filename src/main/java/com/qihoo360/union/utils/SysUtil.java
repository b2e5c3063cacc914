/*
 * Static lookups over Context system services, the package manager and Build constants. Most of
 * them return "" or "none" when a package or service lookup fails, instead of throwing. getAccess
 * and isNetworkAvailable share activeNetwork(). getSysInfo joins five of the values into one
 * space-separated key=value string.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Host app and device facts that the union reports carry.
 */
public class SysUtil {
	/** The host's union app key: the manifest's application meta-data "QIHOO_UNION_APPKEY", or "". */
	public static String getAppKey(Context context) {
		try {
			// GET_META_DATA is needed; without it the returned ApplicationInfo carries no metaData
			// bundle.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no application meta-data. A numeric
			// value is stored as a number, not a String, so toString() covers both.
			Object key = info.metaData == null ? null : info.metaData.get("QIHOO_UNION_APPKEY");
			return key == null ? "" : key.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getAppVersion(Context context) {
		try {
			// versionName can itself be null when the manifest sets none.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The device's Android id. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without telephony yields no manager; the operator name can still be empty
		// without a SIM.
		return tm == null ? "" : tm.getNetworkOperatorName();
	}

	/** The active network's type ("WIFI", "MOBILE", ...), or "none". */
	public static String getAccess(Context context) {
		NetworkInfo info = activeNetwork(context);
		// getTypeName gives names such as "WIFI" or "MOBILE" for the active network.
		return info == null ? "none" : info.getTypeName();
	}

	public static String getOs() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that is present but still connecting counts as unavailable.
		return info != null && info.isConnected();
	}

	public static String getSysInfo(Context context) {
		// Yields "appVersion=<v> deviceModel=<m> carrier=<c> access=<a> os=Android <release>",
		// with empty values left blank after the '='.
		return "appVersion=" + getAppVersion(context) + " deviceModel=" + getDeviceModel() + " carrier="
				+ getCarrier(context) + " access=" + getAccess(context) + " os=" + getOs();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as having no active network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
