/*
 * Shows promoted apps in a list built on LazyloadListActivity. checkArguments sets the layout,
 * reads the applist extra, wires the list view, registers CancelReceiver, loads installed packages
 * and finally calls loadMore. loadData sends the applist extra to StatsReporter with this activity
 * as the StatCallback. A cancel broadcast reaches markDownloadCancelled, which updates the
 * matching row and refreshes the adapter.
 */
package com.qihoo360.union.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qihoo360.union.callback.StatCallback;
import com.qihoo360.union.callback.task.StatsReporter;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.utils.ApkInstaller;
import com.qihoo360.union.widget.AppListAdapter;
import com.qihoo360.union.widget.LazyloadListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnionAppLazyloadActivity extends LazyloadListActivity
  implements AdapterView.OnItemClickListener, StatCallback
{
  /**
   * Rows are HashMaps; markDownloadCancelled reads appId from each and writes download_status.
   */
  private ArrayList appList = null;
  private List installedPackages = null;
  private AppListAdapter adapter = null;
  private Context context = null;
  private String appListExtra = null;
  /**
   * Never reassigned here, so the adapter always receives -1.
   */
  private int packageId = -1;
  /**
   * Registered in initReceiverAndData and unregistered in onDestroy, so onDestroy relies on
   * checkArguments having run.
   */
  private BroadcastReceiver cancelReceiver = new CancelReceiver(this);

  /**
   * Scans rows in order, parsing each appId from its string form: a row holding "42" matches appId
   * 42. The first match gets status 3 and the adapter is notified; later duplicates are untouched,
   * and no match leaves the list unchanged.
   */
  void markDownloadCancelled(int appId) {
    int i = 0;
    int j = this.appList.size();
    while (i < j)
    {
      HashMap row = (HashMap)this.appList.get(i);
      if (appId != Integer.valueOf(row.get("appId").toString()).intValue()) {
        i++;
      }
      else {
        row.put("download_status", 3);
        // Removing and re-adding at index i keeps the row in the same position.
        this.appList.remove(i);
        this.appList.add(i, row);
        this.adapter.notifyDataSetChanged();
        break;
      }
    }
  }

  private void initList()
  {
    this.appListExtra = getIntent().getStringExtra("applist");
  }

  private void initListView() {
	  this.listView = (ListView)findViewById(getResources().getIdentifier("qihoo_union_app_lv", "id", 
				this.getPackageName()));
    this.listView.setOnItemClickListener(this);
  }

  private void initReceiverAndData() {
    registerReceiver(this.cancelReceiver, new IntentFilter("com.qihoo360.union.action.DOWNLOAD_CANCEL"));
    this.appList = new ArrayList();
    this.installedPackages = ApkInstaller.getInstalledPackages(this.context);
  }

  protected void onDestroy()
  {
    unregisterReceiver(this.cancelReceiver);
    DownloadObservable.getInstance(this.context).deleteObserver(this.adapter);
    super.onDestroy();
  }

  @Override
  public void onFailure(int mode, int status)
  {
  }

  @Override
  public void onSuccess(int mode, Object result)
  {
  }

  @Override
  public void loadData()
  {
    // Passes the applist extra in the place where UnionAppListActivity passes its package name.
    StatsReporter.reportOtherApp(this, this, this.appListExtra);
  }

  @Override
  public boolean checkArguments(Bundle savedInstanceState)
  {
	  this.setContentView(getResources().getIdentifier("qihoo_union_list", "layout", 
				this.getPackageName()));
    this.context = this;
    initList();
    initListView();
    initReceiverAndData();
    // appList and the receiver are already set up when loadMore starts loading.
    loadMore();
    return true;
  }

  @Override
  public AppListAdapter createAdapter()
  {
    // Row keys map to view IDs by position: pkg_icon_url to qihoo_item_img, appName to
    // qihoo_item_app_name, and so on for all five. UnionAppListActivity passes itself as the final
    // argument, but null is passed here.
    this.adapter = new AppListAdapter(this.context, this.appList, this.packageId, getResources().getIdentifier("qihoo_app_item", "layout", 
  			this.getPackageName()), new String[] {"pkg_icon_url", "appName", "appDesp", "apkSize", "download_status" }, new int[] { getResources().getIdentifier("qihoo_item_img", "id", 
  					this.getPackageName()), getResources().getIdentifier("qihoo_item_app_name", "id", 
  							this.getPackageName()), getResources().getIdentifier("qihoo_item_content", "id", 
  									this.getPackageName()), getResources().getIdentifier("qihoo_item_size", "id", 
  											this.getPackageName()), getResources().getIdentifier("qihoo_item_download", "id", 
  													this.getPackageName()) }, null);
    return this.adapter;
  }

  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
  }
}
