// Stand-in for the Umeng update service (com.umeng.update.UmengUpdateAgent). update() compares the
// app's versionCode with the latest published version and answers after the call has returned
// (posted to the main thread): status 0 with an UpdateResponse when the latest is newer, else 1.
// The latest version is set by setLatestVersion, or else read from stubs/update.properties
// (versionCode, versionName, updateLog, path; working directory).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;
	private static boolean autoPopup = true;
	private static UpdateResponse latest;
	private static int latestCode;

	/** Sets the latest published version; a null name goes back to stubs/update.properties. */
	public static void setLatestVersion(int versionCode, String versionName, String updateLog, String path) {
		latest = null;
		if (versionName != null) {
			latest = new UpdateResponse();
			latest.version = versionName;
			latest.updateLog = updateLog;
			latest.path = path;
			latestCode = versionCode;
		}
	}

	public static void setUpdateAutoPopup(boolean auto) {
		autoPopup = auto;
	}

	public static void setUpdateListener(UmengUpdateListener l) {
		listener = l;
	}

	public static void update(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UpdateResponse response = latest;
				int code = latestCode;
				int current = 0;
				try {
					if (response == null) {
						Properties p = new Properties();
						InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/update.properties"), "UTF-8");
						p.load(in);
						in.close();
						response = new UpdateResponse();
						response.version = p.getProperty("versionName");
						response.updateLog = p.getProperty("updateLog");
						response.path = p.getProperty("path");
						code = Integer.parseInt(p.getProperty("versionCode"));
					}
					current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					// Any read failure is reported as 3 (timeout) here, and 2 (no wifi) never
					// comes, unlike Umeng.
					if (listener != null)
						listener.onUpdateReturned(3, null);
					return;
				}
				int status = code > current ? 0 : 1;
				if (listener != null)
					listener.onUpdateReturned(status, status == 0 ? response : null);
				if (autoPopup && status == 0)
					showUpdateDialog(context, response);
			}
		});
	}

	public static void showUpdateDialog(final Context context, final UpdateResponse response) {
		new AlertDialog.Builder(context).setTitle("发现新版本 " + response.version)
				.setMessage(response.updateLog)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the path in a viewer here; Umeng's dialog downloads the update
						// itself.
						if (response.path != null && response.path.length() > 0)
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.path)));
					}
				}).setNegativeButton("以后再说", null).show();
	}
}
