/*
 * Shows a list of recommended apps and acts on the one the user taps. The list is fetched on a
 * background thread from YuepaoService.getAPPInfo while a spinner dialog shows, then handed to a
 * main-thread Handler that swaps in the new list and refreshes the adapter. The inner adapter
 * reads the activity's infos field directly, so replacing that field and notifying is all a
 * refresh needs. A tap starts UpdateService with the app's name, URL and icon when the URL
 * contains ".apk", and otherwise opens the URL with an ACTION_VIEW intent.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverix.lifeclock.entity.AppInfo;
import com.lorverix.lifeclock.service.UpdateService;
import com.lorverix.lifeclock.service.YuepaoService;

import java.util.ArrayList;
import java.util.List;

public class RecommendActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Starts empty so getCount returns 0 until the load finishes; the handler replaces the whole
	 * list rather than adding to it.
	 */
	private List<AppInfo> infos=new ArrayList<AppInfo>();
	
	private ListView appInfoLv;
	
	private AppIntroduceAdapter adapter;
	
	private Handler handler;
	
	private Button backBtn;
	
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		// Created on the main thread, so handleMessage runs there; this is where the list the
		// worker thread loaded is set, the dialog dismissed and the list refreshed.
		handler=new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				infos=(List<AppInfo>) msg.obj;
				pd.dismiss();
				adapter.notifyDataSetChanged();
			}
		};
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Loads the list off the UI thread and hands it to the handler, which replaces
				// infos on the main thread. Handled after onCreate has returned, so pd and adapter
				// are set by then even though they are assigned below.
				handler.obtainMessage(0, YuepaoService.getAPPInfo()).sendToTarget();
			}
		}).start();
		
		backBtn=(Button)findViewById(R.id.rec_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		pd=new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString(R.string.loading));
        pd.setIndeterminate(false);
        pd.setCancelable(true);
        pd.show();
        appInfoLv=(ListView)findViewById(R.id.rec_lv);
        adapter=new AppIntroduceAdapter(this);
        appInfoLv.setAdapter(adapter);
        appInfoLv.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// A dialog left showing would outlive the screen; the handler's later dismiss does nothing.
		pd.dismiss();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes infos directly, which matches getCount, so the row tapped is the
		// entry bound in getView.
		AppInfo info=infos.get(position);
		if(info!=null){
			// Any URL containing ".apk" goes to the download service with the icon bytes; any
			// other URL, such as a web page, is handed to whatever app views it.
			if(info.getDownUrl().contains(".apk")){
				Intent updateIntent = new Intent(this, UpdateService.class);
	            updateIntent.putExtra("name", info.getName());
	            updateIntent.putExtra("url", info.getDownUrl());
	            updateIntent.putExtra("icon", info.getIcon());
	            startService(updateIntent);
			}else{
				Uri uri = Uri.parse(info.getDownUrl());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		}
	}
	
	
	/**
	 * A non-static inner class, so getCount and getView always read the activity's current infos,
	 * including after the handler swaps it.
	 */
	class AppIntroduceAdapter extends BaseAdapter{

		private Context context;
		private LayoutInflater inflater;
		/**
		 * Scratch holder overwritten on every getView call; it only carries the current row's
		 * views.
		 */
		private Viewhodler holder;
		
		public AppIntroduceAdapter(Context context){
			this.context=context;
			inflater=LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the AppInfo; onItemClick looks up infos
			// itself, so nothing here depends on the item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Only a new row is inflated and has its holder tagged; a recycled row gets its holder
			// back from the tag, so findViewById runs once per inflated row.
			if(convertView==null){
				holder=new Viewhodler();
				convertView=inflater.inflate(R.layout.recommend_listiitem, null);
				holder.icon=(ImageView)convertView.findViewById(R.id.rec_iv_icon);
				holder.name=(TextView)convertView.findViewById(R.id.rec_tv_appname);
				holder.info=(TextView)convertView.findViewById(R.id.rec_tv_introduce);
				convertView.setTag(holder);
			}else
				holder=(Viewhodler)convertView.getTag();
			AppInfo info=infos.get(position);
			// The icon bytes are decoded on every bind, over the full array length.
			holder.icon.setImageBitmap(BitmapFactory.decodeByteArray(info.getIcon(), 0, info.getIcon().length));
			holder.info.setText(info.getIntroduce());
			holder.name.setText(info.getName());
			return convertView;
		}
		
	}
	
	/**
	 * Holds the three child views of one row so a recycled row can be rebound without searching
	 * its layout again.
	 */
	class Viewhodler{
		private ImageView icon;
		
		private TextView info;
		
		private TextView name;
	}

}
