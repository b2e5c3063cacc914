/*
 * Service that owns APK downloads and the stats reporting tied to them. addItem stores an ApkItem
 * by id, and startDownload checks SD card, network, target path and an existing complete file
 * before starting a DownloadThread. processTasks and reportDownloadState read AppLookup and
 * AppTable records, queue "<package>&<kind>" strings in pendingTasks, and send reports through
 * StatsReporter. Results come back through onEvent, which clears records and removes finished
 * tasks. Receivers for package installs and download cancellation are registered in onCreate and
 * unregistered on unbind or destroy.
 */
package com.qihoo360.union.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.widget.Toast;

import com.qihoo360.union.callback.StatCallback;
import com.qihoo360.union.callback.task.StatsReporter;
import com.qihoo360.union.db.AppInfo2;
import com.qihoo360.union.db.AppLookup;
import com.qihoo360.union.db.AppRecord;
import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.download.DownloadRequest;
import com.qihoo360.union.download.DownloadStorage;
import com.qihoo360.union.download.DownloadThread;
import com.qihoo360.union.utils.ApkInstaller;
import com.qihoo360.union.utils.SysUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class UnionService extends Service implements StatCallback {
	/**
	 * Receives per-id status codes through notifyDownloadStatus and install resets from
	 * PackageAddedReceiver.
	 */
	DownloadObservable storage = null;
	Context context = null;
        /**
         * Holds strings "<package>&effectDown" or "<package>&install". They are added here and by
         * PackageAddedReceiver, and removed in onEvent when a report succeeds.
         */
        List pendingTasks = null;
        /**
         * Starts at 2, and onBind sets it to 0. ServiceHandler tests it for 1 and
         * PackageAddedReceiver tests it for 2.
         */
        int bindState = 2;
        ArrayList watchedPackages = null;
        /**
         * Package names gathered by the latest reportDownloadState. A successful onEvent case 1
         * clears their lookup entries.
         */
        private ArrayList pendingNames = null;
        /**
         * Set in onUnbind. A later successful case-1 event then also clears every lookup record.
         */
        private boolean unbinding = false;
	/**
	 * Maps download id to ApkItem. addItem fills it, and clearItems in onCreate empties it.
	 */
	private final SparseArray items = new SparseArray();
	UnionServiceStub binder = new ServiceBinder(this);
        private BroadcastReceiver packageReceiver = new PackageAddedReceiver(this);
        private BroadcastReceiver cancelReceiver = new CancelReceiver(this);
        Handler handler = new ServiceHandler(this);

        private void clearItems() {
                this.items.clear();
        }

        /**
         * Rebuilds pendingTasks from AppLookup records. A nonzero download status queues
         * effectDown and sends a download report. Otherwise a nonzero install status queues
         * install and sends an install report. Records with both statuses zero are skipped. The
         * list is cleared only when records are non-empty, so an empty result keeps earlier tasks.
         */
        final void processTasks() {
                List records = AppLookup.getRecords(this.context);
                if (records != null) {
                        int size = records.size();
                        if (size > 0) {
                                this.pendingTasks.clear();
                                for (int i = 0; i < size; ++i) {
                                        AppRecord record = (AppRecord)records.get(i);
                                        if (record.getDownloadStatus() != 0) {
                                                this.pendingTasks.add(new StringBuilder(String.valueOf(record.getPackageName())).append("&").append("effectDown").toString());
                                                StatsReporter.reportDownload(this.context, this, record.getPackageName());
                                        } else if (record.getInstallStatus() != 0) {
                                                this.pendingTasks.add(new StringBuilder(String.valueOf(record.getPackageName())).append("&").append("install").toString());
                                                StatsReporter.reportInstall(this.context, this, record.getPackageName());
                                        }
                                }
                        }
                }
                // Runs even when AppLookup returned null or no records.
                reportDownloadState();
        }

        /**
         * Builds one ad-info report for apps AppTable lists as not downloaded. A record with show
         * 3 and click 0 yields "12_3" for app 12. Show 3, click 2, download 0 yields "12_3_2".
         * Show 3, click 2, download 1 yields "12_3_2_1". Records with show count 0 are left out.
         * Ids are joined with "+", for example "12_3+15_1_4".
         */
        private void reportDownloadState() {
                List infos = AppTable.getNotDownloaded(getApplicationContext());
                if (infos != null) {
                        int size = infos.size();
                        if (size > 0) {
                                // Replaced on each call, so a later case-1 success clears only the
                                // newest batch of packages.
                                this.pendingNames = null;
                                this.pendingNames = new ArrayList();
                                ArrayList appIds = new ArrayList();
                                int packageId = -1;
                                for (int i = 0; i < size; ++i) {
                                        int appId = Integer.valueOf(((AppInfo2)infos.get(i)).getAppId());
                                        String adId = String.valueOf(appId);
                                        AppRecord record = AppLookup.getRecord(this.context, appId);
                                        if (record != null) {
                                                this.pendingNames.add(record.getPackageName());
                                                // Overwritten for each record found, so the report
                                                // carries the package id of the last one.
                                                packageId = record.getPackageId();
                                                if (record.getShowCount() != 0) {
                                                        if (record.getClickCount() == 0)
                                                                adId = new StringBuilder(String.valueOf(appId)).append("_").append(record.getShowCount()).toString();
                                                        else if (record.getDownloadCount() == 0)
                                                                adId = new StringBuilder(String.valueOf(appId)).append("_").append(record.getShowCount()).append("_").append(record.getClickCount()).toString();
                                                        else
                                                                adId = new StringBuilder(String.valueOf(appId)).append("_").append(record.getShowCount()).append("_").append(record.getClickCount()).append("_").append(record.getDownloadCount()).toString();
                                                        appIds.add(adId);
                                                }
                                        }
                                }
                                int aidSize = appIds.size();
                                String aids = "";
                                if (aidSize > 0) {
                                        for (int j = 0; j < aidSize; ++j) {
                                                aids = new StringBuilder(String.valueOf(aids)).append((String)appIds.get(j)).toString();
                                                if (j != aidSize - 1)
                                                        aids = new StringBuilder(String.valueOf(aids)).append("+").toString();
                                        }
                                }
                                // Nothing is sent when no record had a nonzero show count.
                                if (aidSize > 0)
                                        StatsReporter.reportAdInfo(this.context, this, packageId, aids);
                        }
                }
        }

	/**
	 * The order matters. context must be set before storage and processTasks use it. The lists
	 * must exist before the receivers register, because PackageAddedReceiver writes to them.
	 */
	public void onCreate() {
		super.onCreate();
                this.context = this;
		this.storage = DownloadObservable.getInstance(this.context);
                this.pendingTasks = new ArrayList();
                this.watchedPackages = new ArrayList();
                registerReceivers();
                clearItems();
                processTasks();
	}

	/**
	 * Start requests do nothing; the service does its work through binding.
	 */
	public void onStart(Intent intent, int startId) {
	}

	/**
	 * Receivers may already be gone after onUnbind; unregisterReceivers swallows the resulting
	 * error.
	 */
	public void onDestroy() {
		super.onDestroy();
                unregisterReceivers();
                this.context = null;
		this.storage = null;
                this.binder = null;
	}

	/**
	 * Every bind receives the same binder instance.
	 */
	public IBinder onBind(Intent intent) {
                this.bindState = 0;
		return this.binder;
	}

        /**
         * Stops the receivers, sets unbinding so a successful case-1 event clears all lookup
         * records, and reruns processTasks to send pending reports. Service.onUnbind returns false
         * by default, so onRebind is not requested.
         */
        public boolean onUnbind(Intent intent) {
                this.unbinding = true;
                unregisterReceivers();
                processTasks();
                return super.onUnbind(intent);
        }

        /**
         * PACKAGE_ADDED broadcasts carry a "package:" data URI, so the filter only matches them
         * because it declares that scheme.
         */
        private void registerReceivers() {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addDataScheme("package");
                getApplication().registerReceiver(this.packageReceiver, filter);
                IntentFilter filter1 = new IntentFilter();
                // Same action string as UnionManager.ACTION_DOWNLOAD_CANCEL.
                filter1.addAction("com.qihoo360.union.action.DOWNLOAD_CANCEL");
                getApplication().registerReceiver(this.cancelReceiver, filter1);
        }

        /**
         * unregisterReceiver throws if the receiver is not registered. The catch lets this run
         * both from onUnbind and later from onDestroy.
         */
        private void unregisterReceivers() {
                try {
                        if (this.packageReceiver != null)
                                getApplication().unregisterReceiver(this.packageReceiver);
                        if (this.cancelReceiver != null)
                                getApplication().unregisterReceiver(this.cancelReceiver);
                } catch (Exception e) {
                }
        }

	public ApkItem getItem(int id) {
		return (ApkItem)this.items.get(id);
	}

        // Schedules a delayed task two minutes from now.
        public void startTimer() {
                // Each call creates its own Timer and its own background thread.
                new Timer().schedule(new ServiceTimerTask(this), 120000L);
        }

	/**
	 * Stores the item under its id, replacing any earlier item with that id, then starts it. A
	 * null item returns false and leaves the map unchanged.
	 */
	public boolean addItem(ApkItem item) {
		boolean result = false;
		if (item == null)
			return false;
		this.items.put(item.id, item);
		result = startDownload(item.id);
		return result;
	}

	public boolean isDownloading(int id) {
		ApkItem item = (ApkItem)this.items.get(id);
		if ((item != null) && (item.downloadTread != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false when no SD card or network is available (status 4 plus a toast), when the id
	 * is unknown, when a download is already running, or when no directory or safe path is
	 * available. Returns true when an existing file is installed or a thread starts, and also
	 * after failing to create the directory, which reports status 2.
	 */
	public boolean startDownload(final int id) {
		if (!DownloadStorage.isSdCardAvailable()) {
			this.storage.notifyDownloadStatus(id, 4);
			Toast.makeText(this.context, "未发现SD卡，不能成功下载", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!SysUtil.isNetworkAvailable(this.context)) {
			this.storage.notifyDownloadStatus(id, 4);
			Toast.makeText(this.context, "无法连接网络，请检查网络设置。", Toast.LENGTH_SHORT).show();
			return false;
		}
		ApkItem item = getItem(id);
		if (item == null) {
			Toast.makeText(this.context, "下载失败", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (isDownloading(id)) {
			String message = String.format("正在下载\"%1$s\"，请稍候。\n下载完成后会自动安装。", new Object[]{item.name});
			Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
			return false;
		}
		// getDownloadDir receives the expected size. A null result ends the call with false and
		// sends no status update.
		String downloadDir = DownloadStorage.getDownloadDir(this.context, item.size);
		if (downloadDir == null) {
			return false;
		}
		// String.valueOf turns a null localFileName into "null", so the name is never null.
		File apkFile = new File(downloadDir, String.valueOf(item.localFileName) + ".apk");
		// Rejects names whose canonical path resolves outside downloadDir; for example, "../x"
		// gives false before any file is written.
		if (!isInsideDir(new File(downloadDir, "."), apkFile)) {
			return false;
		}
		// A file at least as large as the expected size counts as complete. It reports status 0
		// and installs it without downloading again.
		if ((apkFile.exists()) && (apkFile.length() >= item.size)) {
			this.storage.notifyDownloadStatus(item.id, 0);
			ApkInstaller.install(this.context, apkFile.getAbsolutePath());
			return true;
		}
                // Records the download in AppLookup before the thread starts.
                AppLookup.insertRecord(this.context, item.id, 1, -1, item.packageName, "download");
		final DownloadRequest request = new DownloadRequest();
		request.setLocalFileName(item.localFileName);
		request.setName(item.name);
		request.setUrl(item.url);
		request.setSize(item.size);
		request.setFile(apkFile);
		File apkFileDir = apkFile.getParentFile();
		// mkdirs is attempted up to twice before the existence check below decides.
		if (!apkFileDir.exists()) {
			apkFileDir.mkdirs();
			if (apkFileDir.exists()) {
				apkFileDir.canWrite();
				apkFileDir.canRead();
			} else {
				apkFileDir.mkdirs();
				if (apkFileDir.exists()) {
					apkFileDir.canWrite();
					apkFileDir.canRead();
				}
			}
		}
		if (apkFileDir.exists()) {
			final ApkDownloadListener listener = new ApkDownloadListener(this, this.context, id);
			// Storing the thread on the item makes isDownloading report true and lets
			// cancelDownload stop it.
			item.downloadTread = new DownloadThread(request, listener);
			item.downloadTread.start();
		} else {
			Toast.makeText(this.context, "创建下载目录失败，请稍后重试", Toast.LENGTH_SHORT).show();
			this.storage.notifyDownloadStatus(item.id, 2);
			return true;
		}
		return true;
	}

	/**
	 * Compares canonical paths after appending a trailing separator. With base "/sdcard/d/",
	 * "/sdcard/d/x.apk" passes but "/sdcard/dx.apk" fails. new File(dir, ".") canonicalizes to dir
	 * itself. An IOException counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Acts only when the item has a running thread. It clears the thread so the id can be started
	 * again, deletes the download file, and reports status 3. An unknown or idle id does nothing.
	 */
	public void cancelDownload(int id) {
		ApkItem item = (ApkItem)this.items.get(id);
		if (item != null) {
			DownloadThread downloadTread = item.downloadTread;
			if (downloadTread != null) {
				downloadTread.cancel();
				item.downloadTread = null;
				DownloadStorage.deleteDownloadFile(this.context, id);
				Toast.makeText(this.context, "已取消下载" + item.name, Toast.LENGTH_SHORT).show();
				this.storage.notifyDownloadStatus(item.id, 3);
			}
		}
	}

        @Override
        public void onProgress(int current, int total) {
        }

        /**
         * Handles report results delivered as an Integer. Only the value 200 triggers any action.
         * Case 1 clears lookup entries for pendingNames. Case 2 finishes effectDown tasks. Case 3
         * finishes install tasks. Tasks of the other kind stay queued.
         */
        @Override
        public void onEvent(int what, Object obj) {
                switch (what) {
                        case 1:
                                Integer iObj;
                                if ((obj instanceof Integer) && ((iObj = (Integer)obj) == 200)) {
                                        String packageName;
                                        if (this.pendingNames != null) {
                                                int pkgSize = this.pendingNames.size();
                                                for (int i = 0; i < pkgSize; ++i) {
                                                        packageName = (String)this.pendingNames.get(i);
                                                        AppLookup.clearPackage(this.context, (String)this.pendingNames.get(i));
                                                }
                                        }
                                        // After onUnbind, a successful result also clears every
                                        // lookup record.
                                        if (this.unbinding)
                                                AppLookup.clearAll(this.context);
                                }
                                return;
                        case 2:
                                if ((obj instanceof Integer) && (this.pendingTasks != null)) {
                                        int taskSize = this.pendingTasks.size();
                                        Integer iObj2 = (Integer)obj;
                                        if (iObj2.intValue() == 200) {
                                                for (int i = 0; i < taskSize; ++i) {
                                                        // A task string "<package>&<kind>" splits into
                                                        // [package, kind].
                                                        String[] parts = ((String)this.pendingTasks.get(i)).split("&");
                                                        String name = parts[1];
                                                        if ("effectDown".equals(name)) {
                                                                reportDownloadState();
                                                                AppLookup.updateStatus(this.context, parts[0], 0, "effectDown");
                                                                // Uses the same in-place removal as
                                                                // PackageAddedReceiver: i-- and --taskSize re-check
                                                                // the index the next task shifted into.
                                                                this.pendingTasks.remove(i--);
                                                                --taskSize;
                                                        }
                                                }
                                        }
                                }
                                return;
                        case 3:
                                if ((obj instanceof Integer) && (this.pendingTasks != null) && (this.pendingTasks.size() > 0)) {
                                        int ins_taskSize = this.pendingTasks.size();
                                        int insObj = ((Integer)obj).intValue();
                                        if (insObj == 200) {
                                                for (int i = 0; i < ins_taskSize; ++i) {
                                                        String[] ins_parts = ((String)this.pendingTasks.get(i)).split("&");
                                                        String ins_name = ins_parts[1];
                                                        if ("install".equals(ins_name)) {
                                                                // For installs, the AppTable upload status is also
                                                                // reset before the state report is resent.
                                                                AppTable.resetUploadStatusByPackage(this.context, ins_parts[0]);
                                                                reportDownloadState();
                                                                AppLookup.updateStatus(this.context, ins_parts[0], 0, "install");
                                                                this.pendingTasks.remove(i--);
                                                                --ins_taskSize;
                                                        }
                                                }
                                        }
                                }
                                return;
                }
        }
}
