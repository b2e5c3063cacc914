/*
 * Switches the list screen between its visual states on the thread that created the handler,
 * driven by codes that UnionAppListActivity posts. Codes 1, 3 and 4 show the loading frame with
 * noDataText set to a different string resource. Code 2 shows the no-network layout. Code 0 hides
 * the other views, reveals the list and rebuilds the adapter rows.
 */
package com.qihoo360.union.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ListHandler extends Handler
{
  final UnionAppListActivity activity;

  ListHandler(UnionAppListActivity activity)
  {
    this.activity = activity;
  }

  public void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    // Codes not listed fall through the switch and change nothing.
    switch (msg.what)
    {
    case 2:
      this.activity.progressLayout.setVisibility(View.GONE);
      this.activity.listView.setVisibility(View.GONE);
      this.activity.noDataText.setVisibility(View.GONE);
      this.activity.loadingLayout.setVisibility(View.VISIBLE);
      this.activity.noNetLayout.setVisibility(View.VISIBLE);
      break;
    case 1:
      this.activity.progressLayout.setVisibility(View.GONE);
      this.activity.noNetLayout.setVisibility(View.GONE);
      this.activity.listView.setVisibility(View.GONE);
      this.activity.loadingLayout.setVisibility(View.VISIBLE);

      // The string is looked up by name in the host package at runtime, and setText receives its
      // resource ID rather than text.
      this.activity.noDataText.setText(this.activity.getResources().getIdentifier("qihoo_loading_no_data", "string", 
  			this.activity.getPackageName()));
      this.activity.noDataText.setVisibility(View.VISIBLE);
      break;
    case 3:
      this.activity.progressLayout.setVisibility(View.GONE);
      this.activity.noNetLayout.setVisibility(View.GONE);
      this.activity.listView.setVisibility(View.GONE);
      this.activity.loadingLayout.setVisibility(View.VISIBLE);

      this.activity.noDataText.setText(this.activity.getResources().getIdentifier("qihoo_loading_not_in_union", "string", 
  			this.activity.getPackageName()));
      this.activity.noDataText.setVisibility(View.VISIBLE);
      break;
    case 4:
      this.activity.progressLayout.setVisibility(View.GONE);
      this.activity.noNetLayout.setVisibility(View.GONE);
      this.activity.listView.setVisibility(View.GONE);
      this.activity.loadingLayout.setVisibility(View.VISIBLE);

      this.activity.noDataText.setText(this.activity.getResources().getIdentifier("qihoo_loading_installed_all", "string", 
  			this.activity.getPackageName()));
      this.activity.noDataText.setVisibility(View.VISIBLE);
      break;
    case 0:
      this.activity.progressLayout.setVisibility(View.GONE);
      this.activity.noDataText.setVisibility(View.GONE);
      this.activity.noNetLayout.setVisibility(View.GONE);
      this.activity.loadingLayout.setVisibility(View.GONE);
      this.activity.listView.setVisibility(View.VISIBLE);
      // The list is told to refresh before buildRows runs, and reportShownItems in the activity
      // later reads the rows this builds.
      this.activity.adapter.notifyDataSetChanged();
      this.activity.adapter.buildRows();
    }
  }
}
