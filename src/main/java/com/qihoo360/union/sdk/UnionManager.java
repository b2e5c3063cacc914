/*
 * Client-side entry point that binds to UnionService and forwards calls to it. Creating the
 * singleton starts ConnectThread, so the binding completes asynchronously. Until ManagerConnection
 * stores the interface in the static service field, every forwarding method waits on lock for that
 * callback. startAppList does not wait: it sets listPending, and the callback opens the list
 * later. onDestroy either unbinds and drops the singleton, or keeps the binding while downloads
 * are recorded.
 */
package com.qihoo360.union.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.service.IUnionService;
import com.qihoo360.union.ui.UnionAppListActivity;
import com.qihoo360.union.utils.Logger;
import com.qihoo360.union.utils.SysUtil;

public class UnionManager {
        public static final String ACTION_DOWNLOAD_CANCEL = "com.qihoo360.union.action.DOWNLOAD_CANCEL";
        public static final String EXTRA_KEY_DOWNLOAD_ID = "ID";
	/**
	 * One connection per instance: ConnectThread passes it to bindService, and onDestroy passes it
	 * to unbindService.
	 */
	final ServiceConnection connection = new ManagerConnection(this);
	/**
	 * Static, and replaced whenever a new instance is constructed.
	 */
	static Context appContext;
        static IUnionService service = null;
        /**
         * Monitor shared with ManagerConnection. Callers wait on it and the connection callback
         * notifies it.
         */
        static Integer lock = 0;
        static boolean listPending = false;

	/**
	 * Binding is asynchronous, so service is usually still null when getInstance returns.
	 */
	private UnionManager(Context appContext) {
		UnionManager.appContext = appContext;
		new ConnectThread(this).start();
	}

        public String getSDKVersion() {
                return "0.1.5";
        }

	/**
	 * Creates the singleton lazily. While an instance exists, the context argument is ignored.
	 * onDestroy resets instance to null, so the next call binds again.
	 */
	public static UnionManager getInstance(Context appContext) {
		if (instance == null)
			instance = new UnionManager(appContext);
		return instance;
	}

	private static UnionManager instance = null;

        public static void startAppList() {
                Logger.log(UnionManager.appContext, "UnionManager", SysUtil.getSysInfo(UnionManager.appContext));
                // Reuses the stored appContext, so an earlier getInstance must already have set
                // it.
                if (UnionManager.instance == null) { 
                        UnionManager.instance = new UnionManager(UnionManager.appContext);
                }
                synchronized (UnionManager.lock) {
                        // The connection is delivered on this (main) thread, so it cannot be waited
                        // for here: ManagerConnection opens the list once it arrives.
                        UnionManager.listPending = UnionManager.service == null;
                        if (UnionManager.listPending)
                                return;
                }

                Intent intent = new Intent(UnionManager.appContext, UnionAppListActivity.class);
                // NEW_TASK is needed because appContext may not be an Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UnionManager.appContext.startActivity(intent);
        }

        /**
         * Waits on lock until ManagerConnection stores the service, then sends the item over the
         * binder. The callback that notifies arrives on the main thread, so the wait only ends
         * when this runs on another thread. Any exception, including an interrupt, returns false.
         */
        public static boolean downloadPluginApk(ApkItem item) {
                try { 
                        synchronized (UnionManager.lock) {
                                if (UnionManager.service == null)
                                        UnionManager.lock.wait();
                        }
                        return UnionManager.service.downloadApk(item);
                } catch (Exception e) {
                        return false;
                }
        }
 
        /**
         * Uses the same wait as downloadPluginApk. Failures are dropped silently.
         */
        public static void cancelDownloadPluginApk(int id) {
                try { 
                        synchronized (UnionManager.lock) {
                                if (UnionManager.service == null)
                                        UnionManager.lock.wait();
                        }
                        UnionManager.service.cancelDownload(id);
                } catch (Exception e) {
                }
        }       

	/**
	 * Waits for the service, then forwards state to changeStatus; any exception is ignored.
	 */
	public void changeActivityStatus(int state) {
		if (connection == null) {
			return;
                }
		try {
                        synchronized (UnionManager.lock) {
                                if (UnionManager.service == null)
                                        UnionManager.lock.wait();
                        }
			service.changeStatus(state);
		} catch (Exception exception) {
		}
	}

        /**
         * Asks the service to schedule its delayed task. See UnionService.startTimer.
         */
        public void startTimer() {
		if (connection == null) {
			return;
                }
		try {
                        synchronized (UnionManager.lock) {
                                if (UnionManager.service == null)
                                        UnionManager.lock.wait();
                        }
			service.startTimer();
		} catch (Exception exception) {
		}
	}

        /**
         * With no download recorded in AppTable, it sends status 0, unbinds and clears the
         * singleton. Otherwise it sends status 2 and stays bound. Both branches wait for the
         * service first.
         */
        public void onDestroy() {
                if (connection == null) {
                	return;
                }
                if (!AppTable.hasDownloading(UnionManager.appContext)) {
                        try {
                                synchronized (UnionManager.lock) {
                                        if (UnionManager.service == null)
                                                UnionManager.lock.wait();
                                }
                                service.changeStatus(0);
			} catch (Exception e) {
			}
                        // Unbinds with the same application context that ConnectThread bound with.
                        UnionManager.appContext.getApplicationContext().unbindService(connection);
                        instance = null;
                } else {
			try {
                                synchronized (UnionManager.lock) {
                                        if (UnionManager.service == null)
                                                UnionManager.lock.wait();
                                }
                                service.changeStatus(2);
			} catch (Exception e) {
			}
		}
	}

}
