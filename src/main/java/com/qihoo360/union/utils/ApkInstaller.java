package com.qihoo360.union.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Package helpers of the union list: installing a downloaded apk, the installed packages, and the
 * small text helpers of the list and the reports.
 */
public class ApkInstaller {
	/** Hands the apk file to the system installer. */
	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The mime type makes the system open its package installer rather than a file viewer.
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed because the context may be a service or the application rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			// no installer, or the platform refuses a file uri
			Log.e("ApkInstaller", "cannot install " + path, e);
		}
	}

	public static void install(Context context, String path) {
		installApk(context, path);
	}

	/** The package names of the installed apps. */
	public static List getInstalledPackages(Context context) {
		List names = new ArrayList();
		// Flag 0: only package names are wanted, so no extra package details are requested.
		List packages = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++)
			names.add(((PackageInfo) packages.get(i)).packageName);
		return names;
	}

	/** The report query, keyed XOR over its UTF-8 bytes, then Base64 (reversed the same way). */
	public static String encrypt(String text, String key) {
		try {
			byte[] data = text.getBytes("UTF-8");
			byte[] k = key.getBytes("UTF-8");
			// The key repeats over the text; e.g. a 3-byte key uses key bytes 0,1,2,0,1,... An
			// empty key leaves the bytes unchanged.
			for (int i = 0; k.length > 0 && i < data.length; i++)
				data[i] ^= k[i % k.length];
			// NO_WRAP: the result has no line breaks.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** An icon link given without scheme is taken as http. */
	public static String toImageUrl(String url) {
		// Only these lower-case prefixes count as a scheme.
		return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
	}

	public static String decodeText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(data);
		}
	}

	/** A size in bytes as the list shows it, e.g. "2.35M" or "512.0K". */
	public static String formatNumber(long size) {
		// 1 MB and up is shown in M with two decimals, anything below in K with one: 2621440 gives
		// "2.50M" and 524288 gives "512.0K". The default locale sets the decimal mark.
		if (size >= 1024 * 1024)
			return String.format("%.2fM", size / 1048576f);
		return String.format("%.1fK", size / 1024f);
	}
}
