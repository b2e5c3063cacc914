package com.qihoo360.union.widget;

import android.view.View;

import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.sdk.UnionManager;

import java.util.HashMap;

/**
 * Handles a tap on a row's status button (its tag is the row position): a downloading row
 * (status 1) cancels its download; any other row asks the service for the apk, which installs a
 * finished file (status 0) or starts the download (2 new, 3 cancelled, 4 failed).
 */
class StatusClickListener implements View.OnClickListener {
	final AppListAdapter adapter;

	StatusClickListener(AppListAdapter adapter) {
		this.adapter = adapter;
	}

	public void onClick(View v) {
		// The tag must be the Integer row position set when the row was bound.
		HashMap row = (HashMap) adapter.items.get(((Integer) v.getTag()).intValue());
		// Values are read through toString, so the row may hold either numbers or text; a missing
		// key throws.
		int appId = Integer.valueOf(row.get("appId").toString()).intValue();
		// The result is not kept; the calls below are static.
		UnionManager.getInstance(adapter.context);
		if (Integer.valueOf(row.get("download_status").toString()).intValue() == 1) {
			UnionManager.cancelDownloadPluginApk(appId);
			return;
		}
		ApkItem item = new ApkItem();
		item.id = appId;
		item.name = row.get("appName").toString();
		item.packageName = row.get("pkgName").toString();
		// The local file is named after the package.
		item.localFileName = item.packageName;
		item.size = Long.valueOf(row.get("apkSize").toString()).longValue();
		item.url = row.get("apkUrl").toString();
		item.md5 = row.get("md5").toString();
		// The row shows downloading (1) before the service answers.
		DownloadObservable.getInstance(adapter.context).notifyDownloadStatus(appId, 1);
		UnionManager.downloadPluginApk(item);
	}
}
