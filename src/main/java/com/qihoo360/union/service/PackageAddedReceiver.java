/*
 * Handles package-install broadcasts for UnionService. For each added package it resets install
 * state in the download observable, queues a "<package>&install" task, marks the lookup record,
 * and reports the install. When bindState is 2, it also removes the package from watchedPackages.
 * If that package is the only entry left, it tears down the manager through UnionManager.onDestroy
 * instead of removing it.
 */
package com.qihoo360.union.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.callback.task.StatsReporter;
import com.qihoo360.union.db.AppLookup;
import com.qihoo360.union.sdk.UnionManager;

class PackageAddedReceiver extends BroadcastReceiver {
	final UnionService service;

	PackageAddedReceiver(UnionService service) {
		this.service = service;
	}

	public void onReceive(Context context, Intent intent) {
		if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())) {
			// The broadcast's data URI has the form "package:<name>", so the scheme-specific part
			// is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			this.service.storage.notifyInstallReset(packageName);
                        // UnionService.onEvent case 3 splits this string on "&" and removes it
                        // once the install report returns 200.
                        this.service.pendingTasks.add(new StringBuilder(String.valueOf(packageName)).append("&").append("install").toString());
                        AppLookup.updateStatus(this.service.context, packageName, 1, "install");
                        StatsReporter.reportInstall(this.service.context, this.service, packageName);

                        if (this.service.bindState == 2 && this.service.watchedPackages != null) {
                                int size = this.service.watchedPackages.size();
                                for (int i = 0; i < size; ++i) {
                                        String watchedName = (String)this.service.watchedPackages.get(i);
                                        if (packageName.equals(watchedName)) {
                                                // When the match is the last watched entry, the
                                                // entry stays in the list and the manager is
                                                // destroyed instead.
                                                if (size == 1) {
                                                        UnionManager manager = UnionManager.getInstance(this.service.context);
                                                        manager.onDestroy();
                                                } else {
                                                        // After a removal, later elements shift left, so i--
                                                        // and --size make the loop test the same index
                                                        // again. Example with list [a,b,a] and package a:
                                                        // i=0 removes a, giving [b,a]. The loop checks b at
                                                        // index 0, then at i=1 size is 2, so a is removed,
                                                        // leaving [b].
                                                        this.service.watchedPackages.remove(i--);
                                                        --size;
                                                }
                                        }
                                }
                        }
		}
	}
}
