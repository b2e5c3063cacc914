package com.lorverix.lifeclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.LastMsg;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.service.YuepaoService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the latest message per conversation and polls for new messages every 10 seconds while the
 * screen is in the foreground.
 */
public class MsgActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button backBtn;
	private ListView newMsgLv;
    private MessageAdapter adapter;
    private List<LastMsg> msgs=new ArrayList<LastMsg>();
    private DataHelper helper;
    private TextView editTv;
    private boolean isEditClicked;
    /**
     * Polling-loop switch: onPause clears it, and the loop exits at its next check, up to 10
     * seconds later; onResume sets it and starts a new loop.
     */
    private volatile boolean isOpenThread=true;
    /**
     * The polling thread that is current; one started on resume waits for the one before to end.
     */
    private volatile Thread poller;
    /**
     * Uids ticked for deletion in edit mode. They are applied, and cleared, only when "finish" is
     * pressed.
     */
    private List<String> delUids=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg);
		newMsgLv = (ListView) findViewById(R.id.msg_lv_paoyous);
		backBtn = (Button) findViewById(R.id.msg_btn_back);
		backBtn.setOnClickListener(this);
		editTv=(TextView) findViewById(R.id.msg_tv_edit);
		editTv.setOnClickListener(this);
		helper = new DataHelper(this);
		initData();
		adapter = new MessageAdapter(this);
		newMsgLv.setAdapter(adapter);
		newMsgLv.setOnItemClickListener(this);
		// Started after the adapter is set, because each poll round ends by notifying the adapter
		// through the handler.
		recieveNewMsg(); 
	}


	private void initData() {
		msgs=helper.findAllLastMsgs();
	}

	/**
	 * Background loop: saves received messages, rebuilds each sender's summary row as unread,
	 * reloads the list, then sleeps 10 seconds.
	 */
	private void recieveNewMsg() {
		final Thread last=poller;
		poller=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (last != null)
						last.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while (isOpenThread && poller == Thread.currentThread()) {
					List<PaoYou> newPaoyous = YuepaoService.receiveAllMsg(MsgActivity.this);
					YuepaoService.saveAllMsg(helper, newPaoyous);
					// Loaded on the worker thread, but handed to the handler, which sets msgs and
					// tells the adapter on the main thread.
					handler.obtainMessage(0, helper.findAllLastMsgs()).sendToTarget();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		poller.start();
	}

	@SuppressLint("NewApi") @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.msg_btn_back:
			finish();
			break;
		case R.id.msg_tv_edit:
			// The first tap enters edit mode and shows the delete checkboxes. The second tap
			// deletes the ticked rows, reloads and leaves edit mode.
			if(!isEditClicked){
				isEditClicked=true;
				adapter.notifyDataSetChanged();
				editTv.setText(R.string.finish);
			}else{
				if(delUids.size()>0){
					for (int i = 0; i < delUids.size(); i++) {
						helper.deleteLastMsg(delUids.get(i));
					}
				}
				delUids.clear();
				// Reload after deleting so that positions match the stored rows again.
				msgs=helper.findAllLastMsgs();
				adapter.notifyDataSetChanged();
				editTv.setText(R.string.edit);
				isEditClicked=false;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PaoYou paoyou=helper.findPaoyouByUid(msgs.get(position).getUid());
		Intent intent=new Intent(this,ChatActivity.class);
		intent.putExtra("paoyou", paoyou);
		startActivity(intent);
		// The row is marked read and stored after the chat is launched, so it shows in black on
		// return (onResume refreshes the list).
		msgs.get(position).setRead(true);
		helper.saveOrUpdateLastMsg(msgs.get(position));
	}
	
	class MessageAdapter extends BaseAdapter{
		
		 private Context mContext;
		 private LayoutInflater inflater;
		 private ViewHodler holder;

		public MessageAdapter(Context context) {
			 mContext=context;
			 inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row. Callers read msgs directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the holder kept in the view tag, so every field is set again
		 * on each bind.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.msg_listiitem, null);
				holder = new ViewHodler();
				holder.headicon = (ImageView) convertView
						.findViewById(R.id.msglv_iv_headicon);
				holder.sex=(ImageView) convertView.findViewById(R.id.msglv_iv_sex);
				holder.name = (TextView) convertView
						.findViewById(R.id.msglv_tv_name);
				holder.msg = (TextView) convertView
						.findViewById(R.id.msglv_tv_msg);
				holder.delStr=(TextView) convertView.findViewById(R.id.msglv_tv_del);
				holder.delCb=(CheckBox) convertView.findViewById(R.id.msglv_cb_delcheck);
				convertView.setTag(holder);
			}else {
				holder = (ViewHodler) convertView.getTag();
			}
			
			LastMsg msg=msgs.get(position);
			imageLoader.displayImage(msg.getHeadiconUrl(), holder.headicon, options, animateFirstListener);
			holder.sex.setImageDrawable(getResources().getDrawable(msg.getSexRes()));
			holder.name.setText(msg.getNickName());
			holder.msg.setText(msg.getMessage());
			// Unread rows use aquamarine text and read rows use black.
			if(!msg.isRead()){
				holder.msg.setTextColor(getResources().getColor(R.color.aquamarine));
			}else{
				holder.msg.setTextColor(getResources().getColor(android.R.color.black));
			}
			if(!isEditClicked){
				holder.delStr.setVisibility(View.GONE);
				holder.delCb.setVisibility(View.GONE);
			}else{
				holder.delStr.setVisibility(View.VISIBLE);
				holder.delCb.setVisibility(View.VISIBLE);
			}
			// A new listener is set on every bind, so a recycled checkbox always reports the uid
			// for its current position; the tick is set first, from delUids, with no listener.
			holder.delCb.setOnCheckedChangeListener(null);
			holder.delCb.setChecked(delUids.contains(msg.getUid()));
			holder.delCb.setOnCheckedChangeListener(new MyOnCheckedChangeListener(position));
			return convertView;
		}
		
	}
	
	class ViewHodler{
		private ImageView headicon;
		private ImageView sex;
		private TextView name;
		private TextView msg;
		private TextView delStr;
		private CheckBox delCb;
	}
	
	class MyOnCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener{
		private int index;
		public MyOnCheckedChangeListener(int position) {
			index=position;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Ticking adds the uid. Unticking removes it.
			if(isChecked){
				delUids.add(msgs.get(index).getUid());
			}else{
				delUids.remove(msgs.get(index).getUid());
			}
		}
		
	}
	
	/**
	 * Runs on the main thread. 0 takes the list a poll round loaded and refreshes it, and 1 shows
	 * the network error toast.
	 */
	Handler handler=new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				msgs=(List<LastMsg>) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(MsgActivity.this, R.string.broken_network, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// onPause stops the polling loop, so a new one starts here.
		if(!isOpenThread){
			isOpenThread=true;
			recieveNewMsg();
		}
		// Redraws the rows so that read-state changes made in the chat screen show up.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		isOpenThread=false;
	}
}
