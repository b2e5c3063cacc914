package com.qihoo360.union.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo360.union.sdk.UnionManager;

class CancelReceiver extends BroadcastReceiver
{
  final UnionAppLazyloadActivity activity;

  CancelReceiver(UnionAppLazyloadActivity paramUnionAppLazyloadActivity)
  {
    this.activity = paramUnionAppLazyloadActivity;
  }

  public void onReceive(Context paramContext, Intent paramIntent)
  {
    if (paramIntent != null) {
      String str = paramIntent.getAction();
      if ("com.qihoo360.union.action.DOWNLOAD_CANCEL".equals(str)) {
        int i = paramIntent.getIntExtra("ID", -1);
        if (i >= 0) {
          UnionManager.getInstance(paramContext);
          UnionManager.cancelDownloadPluginApk(i);
          this.activity.markDownloadCancelled(i);
        }
      }
    }
  }
}
