/*
 * Handles the download-cancel broadcast from the progress notification. A valid ID extra is passed
 * to UnionManager to stop that download and to the lazyload activity to mark its row.
 */
package com.qihoo360.union.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.sdk.UnionManager;

class CancelReceiver extends BroadcastReceiver
{
  final UnionAppLazyloadActivity activity;

  CancelReceiver(UnionAppLazyloadActivity activity)
  {
    this.activity = activity;
  }

  public void onReceive(Context context, Intent intent)
  {
    if (intent != null) {
      if ("com.qihoo360.union.action.DOWNLOAD_CANCEL".equals(intent.getAction())) {
        int appId = intent.getIntExtra("ID", -1);
        // getIntExtra returns -1 when the extra is absent, so broadcasts without an ID are
        // ignored.
        if (appId >= 0) {
          UnionManager.getInstance(context);
          UnionManager.cancelDownloadPluginApk(appId);
          this.activity.markDownloadCancelled(appId);
        }
      }
    }
  }
}
