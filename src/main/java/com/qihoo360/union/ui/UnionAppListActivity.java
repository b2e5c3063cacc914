package com.qihoo360.union.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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
  private ArrayList appList = null;
  private List installedPackages = null;
  AppListAdapter adapter = null;
  private Context context = null;
  ListView listView = null;
  private String packageName = null;
  private int packageId = -1;

  FrameLayout loadingLayout = null;
  TextView noDataText = null;
  private TextView noNetText = null;
  private Button netConfigButton = null;
  LinearLayout noNetLayout = null;
  LinearLayout progressLayout = null;
  Handler handler = new ListHandler(this);

  private void initAdapterAndLoad()
  {
    this.appList = new ArrayList();

    this.adapter = new AppListAdapter(this.context, this.appList, this.packageId, getResources().getIdentifier("qihoo_app_item", "layout", 
    			this.getPackageName()), new String[] { "pkg_icon_url", "appName", "appDesp", "apkSize", "download_status", "downloadCount" }, new int[] { getResources().getIdentifier("qihoo_item_img", "id", 
    					this.getPackageName()), getResources().getIdentifier("qihoo_item_app_name", "id", 
    							this.getPackageName()), getResources().getIdentifier("qihoo_item_content", "id", 
    									this.getPackageName()), getResources().getIdentifier("qihoo_item_size", "id", 
    											this.getPackageName()), getResources().getIdentifier("qihoo_item_download", "id", 
    													this.getPackageName()), getResources().getIdentifier("qihoo_item_download_count", "id", 
    															this.getPackageName()) }, this);
    this.listView.setAdapter(this.adapter);
    StatsReporter.reportOtherApp(this, this, this.packageName);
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
    this.listView.setVisibility(View.GONE);
    initLoadingViews();
  }

  private void initLoadingViews() {
	  this.loadingLayout = (FrameLayout)findViewById(getResources().getIdentifier("qihoo_loading", "id", 
				this.getPackageName()));;
	  this.progressLayout = (LinearLayout)findViewById(getResources().getIdentifier("qihoo_progress_layout", "id", 
				this.getPackageName()));;
	  this.noNetLayout = (LinearLayout)findViewById(getResources().getIdentifier("qihoo_no_net_layout", "id", 
				this.getPackageName()));;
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

  private void reportShownItems() {
    String[][] arrayOfString = this.adapter.rows;
    if (arrayOfString != null)
    {
      int i = 0;
      int j = arrayOfString.length;
      while (i < j)
      {
        if (i >= 5) {
          AppLookup.recordEffect(this.context, Integer.valueOf(arrayOfString[i][0]).intValue(), 
            Integer.valueOf(arrayOfString[i][2]).intValue(), this.packageId, arrayOfString[i][1], "show");
        }
        else
        {
          AppLookup.recordEffect(this.context, Integer.valueOf(arrayOfString[i][0]).intValue(), 
            Integer.valueOf(arrayOfString[i][2]).intValue(), this.packageId, arrayOfString[i][1], "show");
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

  public void onClick(View paramView)
  {
    int i = paramView.getId();
    if (i == getResources().getIdentifier("qihoo_net_config", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick net_config");
      Intent localIntent = new Intent("android.settings.WIFI_SETTINGS");
      startActivityForResult(localIntent, 0);
    }
    else if (i == getResources().getIdentifier("qihoo_no_net", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick no_net");
      StatsReporter.reportOtherApp(this, this, this.packageName);
      this.listView.setVisibility(View.GONE);
      this.progressLayout.setVisibility(View.VISIBLE);
      this.noDataText.setVisibility(View.GONE);
      this.noNetLayout.setVisibility(View.GONE);
    }
    else if (i == getResources().getIdentifier("qihoo_no_data", "id", 
  			this.getPackageName())) {
      Log.d("UnionAppListActivity", "onClick no_data");
      StatsReporter.reportOtherApp(this, this, this.packageName);
      this.listView.setVisibility(View.GONE);
      this.progressLayout.setVisibility(View.VISIBLE);
      this.noDataText.setVisibility(View.GONE);
      this.noNetLayout.setVisibility(View.GONE);
    }
  }

  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    requestWindowFeature(1);
    setContentView(getResources().getIdentifier("qihoo_union_list", "layout", 
  			this.getPackageName()));

    this.context = this;
    this.packageName = this.context.getPackageName();
    this.installedPackages = ApkInstaller.getInstalledPackages(this.context);
    initViews();
    initAdapterAndLoad();
  }

  protected void onDestroy()
  {
    reportShownItems();
    DownloadObservable.getInstance(this.context).deleteObserver(this.adapter);
    UnionManager.getInstance( this.context).onDestroy();
    super.onDestroy();
  }

  public void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    HashMap localHashMap = (HashMap)this.appList.get(paramInt);
    AppLookup.recordEvent(this.context, this.packageId, Integer.valueOf(localHashMap.get("appId").toString()).intValue(), 
      localHashMap.get("pkgName").toString(), "click");
    UnionManager.getInstance( this.context);
    ApkItem localApkItem = new ApkItem();
    localApkItem.name = localHashMap.get("appName").toString();
    localApkItem.packageName = localHashMap.get("pkgName").toString();
    localApkItem.size = Long.valueOf(localHashMap.get("apkSize").toString()).longValue();
    localApkItem.url = localHashMap.get("apkUrl").toString();
    localApkItem.localFileName = localHashMap.get("pkgName").toString();
    localApkItem.md5 = localHashMap.get("md5").toString();
    localApkItem.id = Integer.valueOf(localHashMap.get("appId").toString()).intValue();
    if (!localHashMap.get("download_status").equals(1))
    {
      DownloadObservable.getInstance(this.context).notifyDownloadStatus(localApkItem.id, 
        1);

      UnionManager.downloadPluginApk(localApkItem);
    }
  }

  protected void onPause()
  {
    super.onPause();
    reportShownItems();
    UnionManager.getInstance( this.context).changeActivityStatus(1);
    UnionManager.getInstance( this.context).startTimer();
  }

  protected void onResume()
  {
    super.onResume();
    UnionManager.getInstance( this.context).changeActivityStatus(0);
  }

  @Override
  public void onFailure(int paramInt1, int paramInt2)
  {
    Message localMessage = new Message();
    localMessage.what = 2;
    this.handler.sendMessage(localMessage);
  }

  @Override
  public void onSuccess(int paramInt, Object paramObject)
  {
    HashMap localHashMap = (HashMap)paramObject;
    if (((Integer)localHashMap.get("errno")).intValue() == 0) {
      ArrayList localArrayList = (ArrayList)localHashMap.get("data");
      this.packageId = Integer.valueOf(localHashMap.get("packageId").toString()).intValue();
      this.adapter.setPosition(this.packageId);

      if ((localArrayList != null) && (localArrayList.size() > 0)) {
        int i = 0;
        int j = localArrayList.size();
        while (i < j) {
          HashMap localHashMap3 = (HashMap)localArrayList.get(i);
          HashMap localHashMap4 = new HashMap();
          if (!this.installedPackages.contains(localHashMap3.get("pkgName").toString())) {
            localHashMap4.put("appName", localHashMap3.get("appName"));
            localHashMap4.put("pkg_icon_url", localHashMap3.get("pkg_icon_url"));
            localHashMap4.put("apkSize", Long.valueOf(localHashMap3.get("apkSize").toString()));
            localHashMap4.put("apkUrl", localHashMap3.get("apkUrl"));
            localHashMap4.put("appDesp", localHashMap3.get("appDesp"));
            localHashMap4.put("apkUrl", localHashMap3.get("apkUrl"));
            localHashMap4.put("md5", localHashMap3.get("md5"));
            localHashMap4.put("downloadCount", localHashMap3.get("downloadCount"));
            localHashMap4.put("pkgName", localHashMap3.get("pkgName"));
            int k = Integer.valueOf(localHashMap3.get("appId").toString()).intValue();
            localHashMap4.put("appId", Integer.valueOf(k));
            localHashMap4.put("download_status", 2);
            if (!AppTable.existsByAppId(this.context, k)) {
              AppInfo2 localAppInfo2 = new AppInfo2();
              localAppInfo2.setAppId(Integer.valueOf(localHashMap3.get("appId").toString()).intValue());
              localAppInfo2.setAppName(localHashMap3.get("appName").toString());
              localAppInfo2.setPackageName(localHashMap3.get("pkgName").toString());
              localAppInfo2.setVersion(localHashMap3.get("appVersion").toString());
              localAppInfo2.setState(1);
              localAppInfo2.setDownloadStatus(2);
              AppTable.insert(this.context, localAppInfo2);
            }

            this.appList.add(localHashMap4);
          }
          i++;
        }
        if (this.appList.size() > 0) {
          Message localMessage2 = new Message();
          localMessage2.what = 0;
          this.handler.sendMessage(localMessage2); return;
        }
        Message localMessage3 = new Message();
        localMessage3.what = 4;
        this.handler.sendMessage(localMessage3);
      }
      else {
        Message localMessage1 = new Message();
        localMessage1.what = 1;
        this.handler.sendMessage(localMessage1);
      }
    } else {
      String str = (String)localHashMap.get("errmsg");
      Message localMessage4 = new Message();
      localMessage4.what = 3;
      this.handler.sendMessage(localMessage4);
    }
  }

  @Override
  public void onListEmpty()
  {
    Message localMessage = new Message();
    localMessage.what = 4;
    this.handler.sendMessage(localMessage);
  }
}
