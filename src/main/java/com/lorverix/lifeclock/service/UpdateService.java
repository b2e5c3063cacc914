/*
 * onStartCommand reads the extras and starts one thread per request; the thread runs download with
 * the start id, which serves as notification id and PendingIntent request code, then calls
 * stopSelf with it. download streams the response to a file, reposts the notification at each new
 * whole percent, and ends with a tap-to-install notification plus a direct installer launch, or a
 * failure notice on any exception.
 */
package com.lorverix.lifeclock.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the apk at extra "url" in a background thread into the app's files dir, shows the
 * progress in a notification titled with extra "name" and showing extra "icon" (image bytes), then
 * hands the file to the package installer.
 */
public class UpdateService extends Service {

	private static final String CHANNEL_ID = "update";

	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from API 26 on; creating one that already exists only updates it.
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					"下载", NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String name = intent.getStringExtra("name");
		final String url = intent.getStringExtra("url");
		final byte[] icon = intent.getByteArrayExtra("icon");
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(startId, name, url, icon);
				// stopSelf(startId) stops the service only if no later start has come in, so one
				// finished download does not stop another still running.
				stopSelf(startId);
			}
		}).start();
		// If the process is killed, the service is not restarted and the download is not redone.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void download(int id, String name, String url, byte[] icon) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(
				this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(name).setOngoing(true)
				.setProgress(100, 0, false);
		if (icon != null) {
			builder.setLargeIcon(BitmapFactory.decodeByteArray(icon, 0,
					icon.length));
		}
		nm.notify(id, builder.build());
		try {
			URL u = new URL(url);
			String path = u.getPath();
			// The file name is the URL path's last segment, e.g. /app/clock.apk gives clock.apk in
			// the files dir, replacing any file with that name.
			File file = new File(getFilesDir(),
					path.substring(path.lastIndexOf('/') + 1));
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(5000);
			// This is -1 when the server sends no length; the bar then stays at 0 until the end.
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len, count = 0, percent = 0;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				count += len;
				// 进度每变化1%才更新通知
				if (total > 0 && count * 100L / total > percent) {
					// E.g. total 2,000,000 and count 30,000: 3,000,000 / 2,000,000 = 1 in long
					// math, above 0, so the bar moves to 1%.
					percent = (int) (count * 100L / total);
					builder.setProgress(100, percent, false).setContentText(
							percent + "%");
					nm.notify(id, builder.build());
				}
			}
			fos.close();
			is.close();
			conn.disconnect();

			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(FileProvider.getUriForFile(this,
					getPackageName() + ".fileprovider", file),
					"application/vnd.android.package-archive");
			// A Service has no task, so starting an activity needs NEW_TASK; the read grant lets
			// the installer open the content URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setOngoing(false).setAutoCancel(true)
					.setProgress(0, 0, false).setContentText("下载完成，点击安装")
					.setContentIntent(PendingIntent.getActivity(this, id,
							install, PendingIntent.FLAG_UPDATE_CURRENT
									| PendingIntent.FLAG_IMMUTABLE));
			nm.notify(id, builder.build());
			startActivity(install);
		} catch (Exception e) {
			e.printStackTrace();
			builder.setSmallIcon(android.R.drawable.stat_notify_error)
					.setOngoing(false).setAutoCancel(true)
					.setProgress(0, 0, false).setContentText("下载失败");
			nm.notify(id, builder.build());
		}
	}
}
