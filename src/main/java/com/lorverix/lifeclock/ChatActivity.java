/*
 * Chat screen for one contact, given as the "paoyou" extra. It loads the stored history, polls the
 * server on a background thread, and sends each message on its own worker thread. msgs and
 * isSendOks are parallel lists read by ChatAdapter. Every change to them happens in UI callbacks
 * or on the main-thread handler, which keeps their lengths equal while the list draws. On destroy,
 * only the messages added during this visit are saved.
 */
package com.lorverix.lifeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ChatMsg;
import com.lorverix.lifeclock.entity.LastMsg;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.entity.User;
import com.lorverix.lifeclock.service.YuepaoService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private PaoYou paoyou;
	private ListView mListView;
	private Button sendBtn, backBtn;
	private EditText msgEt;
	private TextView titleTv, delTv;
	private ChatAdapter adapter;
	private List<ChatMsg> msgs = new ArrayList<ChatMsg>();
	private List<ChatMsg> oldMsgs;
	// one entry per message in msgs; false while a send is in progress
	private List<Boolean> isSendOks;
	private DataHelper helper;
	/**
	 * Volatile because onPause and onResume write it on the UI thread while the polling thread
	 * reads it.
	 */
	private volatile boolean isReceive = true;
	// the polling thread that is current; one started on resume waits for the one before to end
	private volatile Thread receiver;
	/**
	 * Written by onScroll and read only to log a stop at the top of the list.
	 */
	private int firstVisibleItem;

	/**
	 * Created as a field while the activity is built on the main thread, so its work runs there.
	 * markSent posts here, and its empty message makes this method only redraw.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A poll round's messages from this contact come in msg.obj and are added here.
			if (msg.obj != null) {
				for (ChatMsg chatMsg : (List<ChatMsg>) msg.obj) {
					msgs.add(chatMsg);
					isSendOks.add(true);
				}
			}
			adapter.notifyDataSetChanged();
			// Keeps the newest message in view after each update.
			mListView.setSelection(mListView.getCount() - 1);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("chat", "oncreate");
		super.onCreate(savedInstanceState);

		// The keyboard starts hidden, and the window resizes so the input box stays above it when
		// shown.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.chat);
		helper = new DataHelper(this);
		initView();
		initData();

	}

	private void initView() {
		sendBtn = (Button) findViewById(R.id.chat_btn_send);
		backBtn = (Button) findViewById(R.id.chat_btn_back);
		msgEt = (EditText) findViewById(R.id.chat_et_content);
		titleTv = (TextView) findViewById(R.id.chat_tv_title);
		delTv = (TextView) findViewById(R.id.chat_tv_del);
		mListView = (ListView) findViewById(R.id.chat_lv_list);
		sendBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		delTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_btn_back:
			finish();
			break;
		case R.id.chat_tv_del:
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setMessage(
							getString(R.string.sure_to_del)
									+ paoyou.getNickName()
									+ getString(R.string.chatlog))
					.setPositiveButton(R.string.ensure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									helper.deleteMsg(paoyou.getUid());
									msgs.clear();
									isSendOks.clear();
									adapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

			break;
		case R.id.chat_btn_send:
			MobclickAgent.onEvent(this, "yp_1_2");

			final String message = msgEt.getText().toString();
			// Empty input sends nothing.
			if (message.length() > 0) {
				// The sender's nickname and username come from the "location" preferences, and the
				// stored user supplies the avatar URL.
				SharedPreferences sp = getSharedPreferences("location", 0);
				String nickname = sp.getString("nickname",
						getString(R.string.noname));
				String username = sp.getString("username",
						getString(R.string.noname));
				User user = helper.findUser(username);
				final ChatMsg msg = new ChatMsg();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.CHINA);
				String date = df.format(new Date(System.currentTimeMillis()));
				msg.setDate(date);
				msg.setMessage(message);
				// False marks an outgoing message, which the adapter draws with the send layout.
				msg.setMsgType(false);
				msg.setName(nickname);
				msg.setHeadiconUrl(user.getPic());
				msg.setUid(paoyou.getUid());
				// The failure icon stays hidden while the false entry in isSendOks shows the
				// progress bar.
				msg.setSendOk(true);
				msgs.add(msg);
				isSendOks.add(false);
				adapter.notifyDataSetChanged();
				msgEt.setText("");

				// The network call stays off the UI thread. The contact's last-message summary is
				// saved whether or not the send succeeded.
				new Thread(new Runnable() {

					@Override
					public void run() {
						markSent(msg, YuepaoService.sendMsg(
								ChatActivity.this, paoyou.getUid(), message));

						LastMsg lastMsg = new LastMsg();
						lastMsg.setHeadiconUrl(paoyou.getHeadiconUrl());
						lastMsg.setMessage(message);
						lastMsg.setNickName(paoyou.getNickName());
						lastMsg.setRead(true);
						lastMsg.setSexRes(paoyou.getSexPicId());
						lastMsg.setUid(paoyou.getUid());
						helper.saveOrUpdateLastMsg(lastMsg);
					}
				}).start();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Marks the message sent, wherever replies have put it (it is gone if the history was deleted
	 * meanwhile), on the UI thread before the redraw.
	 */
	private void markSent(final ChatMsg msg, final boolean isSendSuc) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				int i = msgs.indexOf(msg);
				if (i >= 0)
					isSendOks.set(i, true);
				msg.setSendOk(isSendSuc);
			}
		});
		// Queued after the posted runnable, so the redraw sees the updated flags.
		handler.sendEmptyMessage(0);
	}

	private void initData() {

		if (getIntent() != null) {
			paoyou = (PaoYou) getIntent().getSerializableExtra("paoyou");
			titleTv.setText(paoyou.getNickName());

			// Kept so that onDestroy can leave already stored messages out of the save.
			oldMsgs = helper.findMsgByUid(paoyou.getUid());
			msgs.addAll(oldMsgs);

			// Loaded messages count as finished sends.
			isSendOks = new ArrayList<Boolean>();
			for (int i = 0; i < msgs.size(); i++) {
				isSendOks.add(true);
			}

			mListView.setSelection(mListView.getCount() - 1);
			// Polling starts here, so onResume starts a new loop only after a pause has cleared
			// isReceive.
			receiveMsg();

		}
		// Reads msgs and isSendOks directly, so both lists must exist before this point.
		adapter = new ChatAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(this);

	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// onPause stops the polling loop, so a new one starts here.
		if (!isReceive) {
			isReceive = true;
			receiveMsg();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The loop notices this at its next check, up to 5000 ms later. If the screen resumes
		// first, the newer thread replaces receiver and the old loop ends on that check instead.
		isReceive = false;
	}

	// polls the server every five seconds while the screen is active
	public void receiveMsg() {
		// Captured before receiver is replaced, so the new thread joins the previous one and two
		// loops never poll at once.
		final Thread last = receiver;
		receiver = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (last != null)
						last.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each pass stores the others' messages as unread like the main screen, hands this
				// contact's to the handler, which adds them and redraws, then waits 5000 ms. The loop
				// ends the first time it finds isReceive false after a pause, or a newer loop started.
				while (isReceive && receiver == Thread.currentThread()) {
					// Splits one server round by sender. Other contacts' messages go to the
					// database, and this contact's go to the handler.
					List<PaoYou> others = new ArrayList<PaoYou>();
					List<ChatMsg> mine = new ArrayList<ChatMsg>();
					for (PaoYou p : YuepaoService.receiveAllMsg(ChatActivity.this)) {
						if (p.getUid().equals(paoyou.getUid())) {
							mine.addAll(p.getMsgs());
						} else {
							others.add(p);
						}
					}
					YuepaoService.saveAllMsg(helper, others);
					// The handler ignores the what value and reads only obj.
					handler.obtainMessage(1, mine).sendToTarget();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});
		receiver.start();
	};

	@Override
	protected void onDestroy() {
		// Removes by equality, so only new ones remain. With 10 loaded and 3 exchanged, 3 are
		// saved.
		msgs.removeAll(oldMsgs);

		helper.saveMsg(msgs);
		msgs.clear();
		super.onDestroy();
	}

	// resends a failed message
	class MyOnclickListen implements View.OnClickListener {

		private int index;

		public MyOnclickListen(int position) {
			index = position;
		}

		@Override
		public void onClick(View view) {
			// Shows the progress bar and hides the failure icon until markSent reports the new
			// result.
			isSendOks.set(index, false);
			final ChatMsg msg = msgs.get(index);
			msg.setSendOk(true);
			adapter.notifyDataSetChanged();
			new Thread(new Runnable() {

				@Override
				public void run() {

					markSent(msg, YuepaoService.sendMsg(
							ChatActivity.this, paoyou.getUid(), msg.getMessage()));

				}
			}).start();

		}

	}

	class ChatAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater inflater;
		private ViewHolder holder;

		public ChatAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);

		}

		@Override
		public int getCount() {
			return msgs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the message; callers read msgs directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMsg msg = msgs.get(position);
			// True for received messages. With getItemViewType, a reused convertView always has
			// the layout matching this type.
			boolean isComing = msg.getMsgType();

			if (convertView == null) {
				if (isComing) {
					convertView = inflater.inflate(R.layout.chat_receive, null);
				} else {
					convertView = inflater.inflate(R.layout.chat_send, null);
				}

				holder = new ViewHolder();
				holder.headIv = (ImageView) convertView
						.findViewById(R.id.chat_iv_headicon);
				holder.msgTv = (TextView) convertView
						.findViewById(R.id.chat_tv_content);
				holder.pb = (ProgressBar) convertView
						.findViewById(R.id.chat_pb);
				holder.sendFailIv = (ImageView) convertView
						.findViewById(R.id.chat_iv_sendfail);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			imageLoader.displayImage(msg.getHeadiconUrl(), holder.headIv,
					options, animateFirstListener);
			holder.msgTv.setText(msg.getMessage());
			// Progress and failure state exist only on sent rows, and received rows skip them.
			if (!isComing) {
				if (isSendOks.get(position))
					holder.pb.setVisibility(View.GONE);
				else
					holder.pb.setVisibility(View.VISIBLE);
				if (msg.isSendOk()) {
					holder.sendFailIv.setVisibility(View.GONE);
				} else {
					holder.sendFailIv.setVisibility(View.VISIBLE);
				}
				// A new listener on each bind, so it carries the row's current position.
				holder.sendFailIv.setOnClickListener(new MyOnclickListen(
						position));
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			ChatMsg msg = msgs.get(position);
			// Type 0 is received and 1 is sent. These must stay within getViewTypeCount.
			return msg.getMsgType() ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

	}

	class ViewHolder {
		private ImageView headIv, sendFailIv;
		private TextView msgTv;
		private ProgressBar pb;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only logs when scrolling settles at the top of the list.
		if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem == 0) {
			Log.v("scroll", "scroll stop");
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}
}
