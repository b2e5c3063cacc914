/*
 * Picks the download folder, deletes a download's file and keeps one progress notification per
 * download id. The notification that createNotification returns is what updateProgress takes back.
 * The shared id lets each later call replace or remove that notification.
 */
package com.qihoo360.union.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.qihoo360.union.service.UnionService;

import java.io.File;

/**
 * Where downloads go (the app's external "download" folder) and their progress notifications,
 * one per download id; tapping one sends its cancel intent.
 */
public class DownloadStorage {
	private static final String CHANNEL = "qihoo_union_download";

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The download folder, or null when it is missing or has no room for size bytes. */
	public static String getDownloadDir(Context context, long size) {
		File dir = context.getExternalFilesDir("download");
		// Also null when external storage is unavailable, since getExternalFilesDir then returns
		// null; a size of 0 checks only that the folder exists or can be made.
		if (dir == null || (!dir.exists() && !dir.mkdirs()) || dir.getUsableSpace() < size)
			return null;
		return dir.getAbsolutePath();
	}

	/** Deletes the file of the service's download id. */
	public static void deleteDownloadFile(Context context, int id) {
		// Only a UnionService context can map the id to an item; for any other context nothing is
		// deleted.
		ApkItem item = context instanceof UnionService ? ((UnionService) context).getItem(id) : null;
		String dir = getDownloadDir(context, 0);
		if (item != null && dir != null)
			new File(dir, item.localFileName + ".apk").delete();
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static Notification createNotification(Context context, int id, String text, PendingIntent intent) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// From Android 8 a notification needs a channel; creating it again with the same id
			// adds no second one.
			manager(context).createNotificationChannel(
					new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Notification notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(text).setContentIntent(intent).setOngoing(true)
				.setProgress(100, 0, false).getNotification();
		manager(context).notify(id, notification);
		return notification;
	}

	public static void updateProgress(Context context, int id, Notification notification, int progress) {
		// From API 24 the notification is rebuilt with the new percent; on older versions it is
		// posted again as given.
		if (Build.VERSION.SDK_INT >= 24)
			notification = Notification.Builder.recoverBuilder(context, notification)
					.setProgress(100, progress, false).build();
		manager(context).notify(id, notification);
	}

	public static void cancelNotification(Context context, int id) {
		manager(context).cancel(id);
	}
}
