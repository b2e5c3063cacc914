/*
 * Collects report values for each kind of event into a HashMap and starts a StatTask with the mode
 * number RequestBuilder.buildUrl routes to the matching builder: 0 for another app's JSON, 1 for
 * ad info, 2 for a download, 3 for an install. Each map's keys are the names that builder reads.
 * Download and install reports first look the package up through AppLookup, and they send nothing
 * when no record is found or its packageId is -1. Ad info is likewise dropped when adID is -1.
 * Device details come from SysUtil on each call, and timestamp is the current time in
 * milliseconds.
 */
package com.qihoo360.union.callback.task;

import android.content.Context;

import com.qihoo360.union.callback.StatCallback;
import com.qihoo360.union.db.AppLookup;
import com.qihoo360.union.db.AppRecord;
import com.qihoo360.union.utils.SysUtil;

import java.util.HashMap;

public class StatsReporter {
    /**
     * Holds four endpoint URLs. The array is package-private, so other classes in this package can
     * reach it.
     */
    final static String[] urls = { "http://ads.example/getAdInfo",
            "http://stat.example/union/other.htm", "http://stat.example/union/down.htm",
            "http://stat.example/union/install.htm" };

    public static void reportAdInfo(Context context, StatCallback callback,
            int adID, String insPkg) {
        HashMap<String, Object> params = new HashMap<String, Object>(12);
        // With adID -1 nothing is sent, and the callback is not handed to any task.
        if (adID != -1) {
            params.put("packageId", adID);
            params.put("pkgName", context.getPackageName());
            params.put("appKey", SysUtil.getAppKey(context));
            // insPkg is the caller's argument, while pkgName below is this host app's own package.
            params.put("insPkg", insPkg);
            params.put("appVersion", SysUtil.getAppVersion(context));
            // The same literal appears in all three detailed reports, so changing the version
            // means changing each of them.
            params.put("sdkVersion", "0.1.5");
            params.put("deviceID", SysUtil.getDeviceId(context));
            params.put("deviceModel", SysUtil.getDeviceModel());
            params.put("carrier", SysUtil.getCarrier(context));
            params.put("access", SysUtil.getAccess(context));
            params.put("os", SysUtil.getOs());
            params.put("timestamp", System.currentTimeMillis());
            new StatTask(context, 1, callback, params).execute();

        }
    }

    public static void reportOtherApp(Context context, StatCallback callback,
            String appInfoVOJson) {
        // Holds a single entry because mode 0 reads only app.
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("app", appInfoVOJson);
        new StatTask(context, 0, callback, params).execute();
    }

    public static void reportDownload(Context context, StatCallback callback,
            String pkgName) {
        HashMap<String, Object> params = new HashMap<String, Object>(11);
        AppRecord appRecord = AppLookup.findByPackage(context, pkgName);
        // Skips the report when the package has no record or the record's packageId is -1.
        if (appRecord != null && appRecord.getPackageId() != -1) {
            params.put("packageId", appRecord.getPackageId());
            params.put("appid", appRecord.getAppId());
            // This is the host app's package. The downloaded app is identified by packageId and
            // appid instead.
            params.put("pkgName", context.getPackageName());
            params.put("appVersion", SysUtil.getAppVersion(context));
            params.put("sdkVersion", "0.1.5");
            params.put("deviceID", SysUtil.getDeviceId(context));
            params.put("deviceModel", SysUtil.getDeviceModel());
            params.put("carrier", SysUtil.getCarrier(context));
            params.put("access", SysUtil.getAccess(context));
            params.put("os", SysUtil.getOs());
            params.put("timestamp", System.currentTimeMillis());
            new StatTask(context, 2, callback, params).execute();
        }
    }

    public static void reportInstall(Context context, StatCallback callback,
            String pkgName) {
        HashMap<String, Object> params = new HashMap<String, Object>(11);
        AppRecord appRecord = AppLookup.findByPackage(context, pkgName);
        if (appRecord != null && appRecord.getPackageId() != -1) {
            // Uses the same keys as reportDownload but is sent with mode 3, which RequestBuilder
            // builds with the same query as mode 2.
            params.put("appid", appRecord.getAppId());
            params.put("packageId", appRecord.getPackageId());
            params.put("pkgName", context.getPackageName());
            params.put("appVersion", SysUtil.getAppVersion(context));
            params.put("sdkVersion", "0.1.5");
            params.put("deviceID", SysUtil.getDeviceId(context));
            params.put("deviceModel", SysUtil.getDeviceModel());
            params.put("carrier", SysUtil.getCarrier(context));
            params.put("access", SysUtil.getAccess(context));
            params.put("os", SysUtil.getOs());
            params.put("timestamp", System.currentTimeMillis());
            new StatTask(context, 3, callback, params).execute();
        }
    }
}
