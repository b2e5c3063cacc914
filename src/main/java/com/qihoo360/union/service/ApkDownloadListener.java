/*
 * Handles the lifecycle events of one APK download, identified by downloadId. onStart creates a
 * progress notification whose tap broadcasts a cancel intent, and onProgress updates that
 * notification. onError and onCancel clear the item's download thread and push a status code to
 * service.storage. onComplete checks the file's MD5: a mismatch deletes the file and retries while
 * AppTable permits, and a match records and reports the download, then starts installation. Toasts
 * are posted through the service's handler.
 */
package com.qihoo360.union.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo360.union.callback.task.StatsReporter;
import com.qihoo360.union.common.Md5Util;
import com.qihoo360.union.db.AppLookup;
import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.download.DownloadCallback;
import com.qihoo360.union.download.DownloadRequest;
import com.qihoo360.union.download.DownloadStorage;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.utils.ApkInstaller;

import java.util.Timer;
import java.util.TimerTask;

public class ApkDownloadListener implements DownloadCallback {
	final UnionService service;

	/**
	 * If the service has no handler, the message is dropped. Otherwise a ToastRunnable shows it
	 * with this listener's context.
	 */
	private void showToast(String toastText) {
		if (this.service.handler != null)
			this.service.handler.post(new ToastRunnable(this, toastText));
		
	}

	/**
	 * Package-visible because ToastRunnable reads it to build the Toast.
	 */
	Context context = null;
	private int downloadId = 0;
	/**
	 * Set only in onStart, so onProgress ignores any progress that arrives before onStart.
	 */
	private Notification progressNotification;

	public ApkDownloadListener(UnionService unionService, Context context,
			int downloadId) {
		this.service = unionService;
		this.context = context;
		this.downloadId = downloadId;
	}

	@Override
	public void onComplete(DownloadRequest request) {
		// A request without a file produces no status update and leaves the notification in place,
		// unlike onError and onCancel.
		if (request.getFile() != null) {
			String absolutePath = request.getFile()
					.getAbsolutePath();
			// If the service no longer holds the item, the method returns before any cleanup, so
			// the notification also stays.
			ApkItem apkItem = this.service.getItem(downloadId);
			if (apkItem == null)
				return;
			// Cleared before the check so that both outcomes below drop the thread reference, as
			// onError and onCancel do.
			apkItem.downloadTread = null;
			// A file whose md5 does not match is deleted and downloaded again
			if (!apkItem.md5.equals(Md5Util.getFileMd5(request.getFile()
					.getAbsolutePath()))) {
				// The file is deleted only if it still exists, and the boolean that delete returns
				// is ignored.
				if (request.getFile().exists())
					request.getFile().delete();
				// The retry toast is shown only when bindState is 0.
				if (this.service.bindState == 0) {
					showToast("Apk校验失败，正重新下载！");
				}
				DownloadStorage.cancelNotification(this.context, this.downloadId);
				// When incrementRetryTimes returns true, the status is reset to 1 (the code
				// UnionAppListActivity sets before starting a download) and the item goes back to
				// UnionManager. When it returns false, the download entry is removed and the
				// failure is only logged.
				if (AppTable.incrementRetryTimes(context, apkItem.id)) {
					this.service.storage.notifyDownloadStatus(apkItem.id, 1);
					UnionManager.getInstance(context).downloadPluginApk(apkItem);
				} else {
					Log.d("UnionService", "错误apk：" + apkItem.id);
					this.service.storage.removeDownload(apkItem.id);
				}
			} else {
				DownloadStorage.cancelNotification(context, downloadId);
				// The success status is keyed by downloadId, while the retry branch keys its
				// status by apkItem.id.
				service.storage.notifyDownloadStatus(downloadId, 0);
				// Queues a key such as com.example.app&effectDown on the service's pendingTasks,
				// next to the local effect record.
				this.service.pendingTasks.add(apkItem.packageName + "&"
						+ "effectDown");
				AppLookup.recordEffect(this.context, apkItem.id, 1, -1,
						apkItem.packageName, "effectDown");
				StatsReporter.reportDownload(this.context, this.service,
						apkItem.packageName);
				// Installs from the absolute path that was captured before the MD5 check.
				ApkInstaller.installApk(this.context, absolutePath);
				// With bindState 2: if AppTable reports no other downloads, a new Timer runs
				// DelayedInstallTask once after 120000 ms (two minutes). Otherwise the package is
				// added to watchedPackages.
				if (this.service.bindState == 2) {
					if (!AppTable.hasDownloading(this.context)) {
						Timer timer = new Timer();
						TimerTask task = new DelayedInstallTask(this);
						timer.schedule(task, 120000L);
					} else {
						this.service.watchedPackages.add(apkItem.packageName);
					}
				}

			}
		}
	}

	@Override
	public void onProgress(DownloadRequest request, int progress) {
		if (this.progressNotification != null)
			DownloadStorage.updateProgress(this.context, this.downloadId,
					this.progressNotification, progress);
	}

	@Override
	public void onError(DownloadRequest request, String message) {
		// Status 4 is pushed even when the item is gone, and the error message itself is shown as
		// the toast.
		ApkItem apkItem = this.service.getItem(downloadId);
		if (apkItem != null) {
			apkItem.downloadTread = null;
		}
		DownloadStorage.cancelNotification(this.context, this.downloadId);
		this.service.storage.notifyDownloadStatus(this.downloadId,
				4);
		showToast(message);
	}

	@Override
	public void onCancel(DownloadRequest request) {
		// Same cleanup as onError, but with status 3 and no toast.
		ApkItem apkItem = this.service.getItem(downloadId);
		if (apkItem != null) {
			apkItem.downloadTread = null;
		}
		DownloadStorage.cancelNotification(this.context, this.downloadId);
		this.service.storage.notifyDownloadStatus(this.downloadId,
				3);
	}

	@Override
	public void onStart(DownloadRequest request) {
		// The action and the ID extra match what CancelReceiver checks, so tapping the
		// notification cancels this download.
		Intent intent = new Intent("com.qihoo360.union.action.DOWNLOAD_CANCEL");
		intent.putExtra("ID", this.downloadId);
		// Intents that differ only in extras count as equal, so using downloadId as the request
		// code gives each download its own PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this.context, this.downloadId, intent, 0);
		// For a request named Demo, the text becomes 正在下载Demo，点击取消下载.
		String text = String.format("正在下载%s，点击取消下载",
				new Object[] { request.getName() });
		this.progressNotification = DownloadStorage.createNotification(this.context,
				this.downloadId, text, pendingIntent);
	}
}
