/*
 * Lists promoted apps that are not yet installed and starts their downloads. onCreate finds the
 * views, builds the adapter over appList and requests data from StatsReporter. onSuccess fills
 * appList and inserts new apps into AppTable; it and onFailure post a code to ListHandler, which
 * picks the visible state. Tapping a row records a click and hands an ApkItem to UnionManager.
 * onPause and onDestroy record a show effect for each adapter row.
 */
package com.qihoo360.union.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.callback.StatCallback;
import com.qihoo360.union.callback.task.StatsReporter;
import com.qihoo360.union.db.AppInfo2;
import com.qihoo360.union.db.AppLookup;
import com.qihoo360.union.db.AppTable;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.download.ApkItem;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.utils.ApkInstaller;
import com.qihoo360.union.utils.TopBarHelper;
import com.qihoo360.union.widget.AppListAdapter;
import com.qihoo360.union.widget.BackListener;
import com.qihoo360.union.widget.EmptyListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnionAppListActivity extends Activity
  implements View.OnClickListener, AdapterView.OnItemClickListener, StatCallback, BackListener, EmptyListener
{
  /**
   * Filled in onSuccess. Each row is a HashMap with an Integer appId, a Long apkSize, an Integer
   * download_status and the raw response values for the other keys.
   */
  private ArrayList appList = null;
  /**
   * Loaded in onCreate; onSuccess skips every app whose pkgName appears here.
   */
  private List installedPackages = null;
  /**
   * These package-visible fields are written by ListHandler when it switches states.
   */
  AppListAdapter adapter = null;
  private Context context = null;
  ListView listView = null;
  private String packageName = null;
  /**
   * Stays -1 until onSuccess reads it from the response. It is then passed to recorded click and
   * show events.
   */
  private int packageId = -1;

  FrameLayout loadingLayout = null;
  TextView noDataText = null;
  private TextView noNetText = null;
  private Button netConfigButton = null;
  LinearLayout noNetLayout = null;
  LinearLayout progressLayout = null;
  /**
   * Created while the activity is constructed, so it posts to that thread.
   */
  Handler handler = new ListHandler(this);

  private void initAdapterAndLoad()
  {
    this.appList = new ArrayList();

    // Six row keys map by position to six view IDs, and this activity is passed as the final
    // argument.
    this.adapter = new AppListAdapter(this.context, this.appList, this.packageId, getResources().getIdentifier("qihoo_app_item", "layout", 
    			this.getPackageName()), new String[] { "pkg_icon_url", "appName", "appDesp", "apkSize", "download_status", "downloadCount" }, new int[] { getResources().getIdentifier("qihoo_item_img", "id", 
    					this.getPackageName()), getResources().getIdentifier("qihoo_item_app_name", "id", 
    							this.getPackageName()), getResources().getIdentifier("qihoo_item_content", "id", 
    									this.getPackageName()), getResources().getIdentifier("qihoo_item_size", "id", 
    											this.getPackageName()), getResources().getIdentifier("qihoo_item_download", "id", 
    													this.getPackageName()), getResources().getIdentifier("qihoo_item_download_count", "id", 
    															this.getPackageName()) }, this);
    this.listView.setAdapter(this.adapter);
    // The reply comes back to onSuccess or onFailure, because this activity is passed as the
    // StatCallback.
    StatsReporter.reportOtherApp(this, this, this.packageName);
    // Clears the retry counts in AppTable each time the screen is created.
    AppTable.resetRetryTimes(this.context);
  }

  private void initViews()
  {
  	TopBarHelper.initTopBar(this.getApplicationContext(), new View[]{findViewById(getResources().getIdentifier("qihoo_top_bar_title", "id", 
			this.getPackageName())), findViewById(getResources().getIdentifier("qihoo_top_bar_back", "id", 
					this.getPackageName()))},new int[2], this.getString(getResources().getIdentifier("qihoo_title", "string", 
  			this.getPackageName())), this);
    this.listView = (ListView)findViewById(getResources().getIdentifier("qihoo_union_app_lv", "id", 
			this.getPackageName()));
    this.listView.setOnItemClickListener(this);
    // The list stays hidden, with the progress layout shown, until ListHandler receives a result
    // code.
    this.listView.setVisibility(View.GONE);
    initLoadingViews();
  }

  private void initLoadingViews() {
	  this.loadingLayout = (FrameLayout)findViewById(getResources().getIdentifier("qihoo_loading", "id", 
				this.getPackageName()));
	  this.progressLayout = (LinearLayout)findViewById(getResources().getIdentifier("qihoo_progress_layout", "id", 
				this.getPackageName()));
	  this.noNetLayout = (LinearLayout)findViewById(getResources().getIdentifier("qihoo_no_net_layout", "id", 
				this.getPackageName()));
	  this.noDataText = ((TextView)findViewById(getResources().getIdentifier("qihoo_no_data", "id", 
				this.getPackageName())));
	  this.noNetText = ((TextView)findViewById(getResources().getIdentifier("qihoo_no_net", "id", 
				this.getPackageName())));
	  this.netConfigButton = ((Button)findViewById(getResources().getIdentifier("qihoo_net_config", "id", 
				this.getPackageName())));
    this.progressLayout.setVisibility(View.VISIBLE);
    this.noDataText.setOnClickListener(this);
    this.noNetText.setOnClickListener(this);
    this.netConfigButton.setOnClickListener(this);
  }

  /**
   * Each adapter row is a string array. Columns 0 and 2 are parsed as integers, and column 1 goes
   * where ApkDownloadListener passes a package name. If rows is still null, nothing is recorded.
   * This runs in both onPause and onDestroy.
   */
  private void reportShownItems() {
    String[][] rows = this.adapter.rows;
    if (rows != null)
    {
      int i = 0;
      int j = rows.length;
      while (i < j)
      {
        if (i >= 5) {
          AppLookup.recordEffect(this.context, Integer.valueOf(rows[i][0]).intValue(), 
            Integer.valueOf(rows[i][2]).intValue(), this.packageId, rows[i][1], "show");
        }
        else
        {
          AppLookup.recordEffect(this.context, Integer.valueOf(rows[i][0]).intValue(), 
            Integer.valueOf(rows[i][2]).intValue(), this.packageId, rows[i][1], "show");
        }
        i++;
      }
    }
  }

  @Override
  public void onBack()
  {
    finish();
  }

  /**
   * View IDs are resolved by name on each click. The no-network and no-data texts both resend the
   * request and show the progress layout again until the new result arrives.
   */
  public void onClick(View view)
  {
    int id = view.getId();
    if (id == getResources().getIdentifier("qihoo_net_config", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick net_config");
      startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 0);
    }
    else if (id == getResources().getIdentifier("qihoo_no_net", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick no_net");
      StatsReporter.reportOtherApp(this, this, this.packageName);
      this.listView.setVisibility(View.GONE);
      this.progressLayout.setVisibility(View.VISIBLE);
      this.noDataText.setVisibility(View.GONE);
      this.noNetLayout.setVisibility(View.GONE);
    }
    else if (id == getResources().getIdentifier("qihoo_no_data", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick no_data");
      StatsReporter.reportOtherApp(this, this, this.packageName);
      this.listView.setVisibility(View.GONE);
      this.progressLayout.setVisibility(View.VISIBLE);
      this.noDataText.setVisibility(View.GONE);
      this.noNetLayout.setVisibility(View.GONE);
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Android requires requestWindowFeature to be called before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getResources().getIdentifier("qihoo_union_list", "layout", 
  			this.getPackageName()));

    this.context = this;
    this.packageName = this.context.getPackageName();
    // Loaded before initAdapterAndLoad sends the request, because onSuccess filters the apps
    // against this list.
    this.installedPackages = ApkInstaller.getInstalledPackages(this.context);
    // initViews must run first, because initAdapterAndLoad sets the adapter on listView.
    initViews();
    initAdapterAndLoad();
  }

  protected void onDestroy()
  {
    // Shows are recorded before the adapter stops observing DownloadObservable and UnionManager is
    // destroyed.
    reportShownItems();
    DownloadObservable.getInstance(this.context).deleteObserver(this.adapter);
    UnionManager.getInstance( this.context).onDestroy();
    super.onDestroy();
  }

  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    // position indexes appList directly, so the adapter's rows must keep appList's order.
    HashMap row = (HashMap)this.appList.get(position);
    AppLookup.recordEvent(this.context, this.packageId, Integer.valueOf(row.get("appId").toString()).intValue(), 
      row.get("pkgName").toString(), "click");
    UnionManager.getInstance( this.context);
    ApkItem apkItem = new ApkItem();
    apkItem.name = row.get("appName").toString();
    apkItem.packageName = row.get("pkgName").toString();
    // apkSize was stored as a Long, so converting it to a string and parsing it back yields the
    // same value.
    apkItem.size = Long.valueOf(row.get("apkSize").toString()).longValue();
    apkItem.url = row.get("apkUrl").toString();
    // The package name doubles as the local file name.
    apkItem.localFileName = row.get("pkgName").toString();
    apkItem.md5 = row.get("md5").toString();
    apkItem.id = Integer.valueOf(row.get("appId").toString()).intValue();
    // download_status holds an Integer, so equals(1) compares boxed values. Any other value, such
    // as the initial 2, first sets status 1 through DownloadObservable and then starts the
    // download.
    if (!row.get("download_status").equals(1))
    {
      DownloadObservable.getInstance(this.context).notifyDownloadStatus(apkItem.id, 
        1);

      UnionManager.downloadPluginApk(apkItem);
    }
  }

  protected void onPause()
  {
    super.onPause();
    reportShownItems();
    // Pausing sends status 1 and starts UnionManager's timer, and onResume sends 0.
    UnionManager.getInstance( this.context).changeActivityStatus(1);
    UnionManager.getInstance( this.context).startTimer();
  }

  protected void onResume()
  {
    super.onResume();
    UnionManager.getInstance( this.context).changeActivityStatus(0);
  }

  @Override
  public void onFailure(int mode, int status)
  {
    // Every failure shows the no-network state (code 2), whatever its mode and status.
    Message message = new Message();
    message.what = 2;
    this.handler.sendMessage(message);
  }

  @Override
  public void onSuccess(int mode, Object result)
  {
    HashMap response = (HashMap)result;
    // errno is cast to Integer. Any nonzero value sends code 3.
    if (((Integer)response.get("errno")).intValue() == 0) {
      ArrayList apps = (ArrayList)response.get("data");
      this.packageId = Integer.valueOf(response.get("packageId").toString()).intValue();
      this.adapter.setPackageId(this.packageId);

      if ((apps != null) && (apps.size() > 0)) {
        int i = 0;
        int j = apps.size();
        while (i < j) {
          HashMap app = (HashMap)apps.get(i);
          HashMap row = new HashMap();
          // Installed apps are skipped entirely: they are neither listed nor inserted into
          // AppTable.
          if (!this.installedPackages.contains(app.get("pkgName").toString())) {
            row.put("appName", app.get("appName"));
            row.put("pkg_icon_url", app.get("pkg_icon_url"));
            row.put("apkSize", Long.valueOf(app.get("apkSize").toString()));
            row.put("apkUrl", app.get("apkUrl"));
            row.put("appDesp", app.get("appDesp"));
            row.put("apkUrl", app.get("apkUrl"));
            row.put("md5", app.get("md5"));
            row.put("downloadCount", app.get("downloadCount"));
            row.put("pkgName", app.get("pkgName"));
            int appId = Integer.valueOf(app.get("appId").toString()).intValue();
            row.put("appId", Integer.valueOf(appId));
            row.put("download_status", 2);
            // Only appIds missing from AppTable are inserted, so repeated loads do not duplicate
            // rows, and existing rows keep their stored values.
            if (!AppTable.existsByAppId(this.context, appId)) {
              AppInfo2 appInfo = new AppInfo2();
              appInfo.setAppId(Integer.valueOf(app.get("appId").toString()).intValue());
              appInfo.setAppName(app.get("appName").toString());
              appInfo.setPackageName(app.get("pkgName").toString());
              appInfo.setVersion(app.get("appVersion").toString());
              appInfo.setState(1);
              appInfo.setDownloadStatus(2);
              AppTable.insert(this.context, appInfo);
            }

            this.appList.add(row);
          }
          i++;
        }
        // Example: if three apps are returned and all are installed, appList stays empty and code
        // 4 is sent. If any app remains, code 0 shows the list. A missing or empty data array
        // sends code 1 instead.
        if (this.appList.size() > 0) {
          Message message = new Message();
          message.what = 0;
          this.handler.sendMessage(message); return;
        }
        Message message = new Message();
        message.what = 4;
        this.handler.sendMessage(message);
      }
      else {
        Message message = new Message();
        message.what = 1;
        this.handler.sendMessage(message);
      }
    } else {
      String str = (String)response.get("errmsg");
      Message message = new Message();
      message.what = 3;
      this.handler.sendMessage(message);
    }
  }

  @Override
  public void onListEmpty()
  {
    // Shows the same state as when every returned app is already installed.
    Message message = new Message();
    message.what = 4;
    this.handler.sendMessage(message);
  }
}
