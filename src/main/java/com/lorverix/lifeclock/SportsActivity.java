/*
 * Edits one named sport alarm item: a grid of alert times, a set of repeat weekdays and a tone,
 * all written when the top bar's save button is pressed. The grid's rows live in datas, whose last
 * entry is kept as a placeholder cell (checked state 0) that opens a time dialog to add a time;
 * states 1 and 2 mark a time switched on or off. On save the placeholder is dropped and each time
 * is stored through DataHelper, its alarm rows are rebuilt from the repeat days, and a weekly
 * repeating AlarmManager broadcast to AlarmReceiver is set or cancelled per row. The result sent
 * back carries the item name and the caller's list position.
 */
package com.lorverix.lifeclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.TimeDialog.onTimeSetedListener;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SportsActivity extends FragmentActivity implements OnClickListener,
		OnItemLongClickListener {

	private String itemName = ""; // a new item is named on its save
	/**
	 * Weekday flags; setSelected refills them from the interval button's text each time the week
	 * dialog opens, so the text, not this array, is what save uses.
	 */
	boolean[] selected = new boolean[7];
	private Button saveBtn, backBtn, intervalBtn, setToneBtn;
	private List<Long> nextTimes;
	private TextView titleTv, eventTv;
	private EditText eventEt;
	/**
	 * The adapter reads datas directly, so every change to datas must be followed by
	 * notifyDataSetChanged.
	 */
	private com.lorverix.lifeclock.SportsActivity.sportsAdapter adapter;
	private DataHelper helper;
	private GridView sportsGv;
	/**
	 * Grid rows in display order, placeholder last. A ClockInfo's position, not its list index,
	 * keys its stored clock and its alarm rows.
	 */
	private List<ClockInfo> datas;
	private LayoutInflater inflater;
	/**
	 * Tone URI written into every alarm row on save; starts as the default tone and is replaced by
	 * an existing item's stored tone or by the picker's choice.
	 */
	private String uri;
	private Intent sender;
	private PendingIntent pendingIntent;
	private AlarmManager mAlarmManager;
	/**
	 * Caller's list position, read only when editing and sent back in the result; stays 0 for a
	 * new item.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officeitem);

		init();

	}

	private void init() {
		helper = new DataHelper(SportsActivity.this);
		inflater = LayoutInflater.from(SportsActivity.this);
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		datas = new ArrayList<ClockInfo>();
		Intent intent = getIntent();
		sportsGv = (GridView) findViewById(R.id.office_gv);
		titleTv = (TextView) findViewById(R.id.office_topbar).findViewById(
				R.id.subtopbar_tv_title);
		backBtn = (Button) findViewById(R.id.office_topbar).findViewById(
				R.id.subtopbar_btn_back);
		saveBtn = (Button) findViewById(R.id.office_topbar).findViewById(
				R.id.subtopbar_btn_menu);
		eventTv = (TextView) findViewById(R.id.office_tv_name);
		intervalBtn = (Button) findViewById(R.id.office_btn_interval);
		setToneBtn = (Button) findViewById(R.id.office_btn_setTone);
		eventEt = (EditText) findViewById(R.id.office_et_event);
		intervalBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		setToneBtn.setOnClickListener(this);
		titleTv.setText("闹钟设置");
		uri = Utility.defaultToneUri(this, RingtoneManager.TYPE_ALL);
		// Only this action marks an edit: the name comes from the extras and its stored times are
		// loaded under it.
		if (intent != null
				&& "com.lorverix.clock".equals(getIntent().getAction())) {
			index = getIntent().getIntExtra("position", 0);
			itemName = getIntent().getStringExtra("itemName");
			String aUri = Utility.findAlarmUrl(SportsActivity.this,
					getString(R.string.sport), itemName);
			// An empty result means no stored tone, so the default found above stays.
			if (aUri.length() > 0) {
				uri = aUri;
			}
			eventTv.setText(itemName);
			loadData();
		} else { // a new item: its name is typed, and its grid has the "add" cell too
			eventEt.setVisibility(View.VISIBLE);
			loadData();
		}
		adapter = new sportsAdapter(this);
		sportsGv.setAdapter(adapter);
		sportsGv.setOnItemLongClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.office_btn_interval:
			WeekFargment wf = new WeekFargment(SportsActivity.this);
			// The current button text is turned back into the selected flags so the dialog opens
			// with those days chosen; the listener writes the new choice back as text, which
			// saveAll copies into each clock's delay time.
			String weeks = intervalBtn.getText().toString();
			Utility.setSelected(SportsActivity.this, weeks, selected);
			wf.createDialog(selected);
			wf.setDateChangeListener(new WeekFargment.OnWeekChangeListener() {

				@Override
				public void setWeek(List<String> results) {
					String selectedStr = Utility.formatDate(
							SportsActivity.this, results);
					intervalBtn.setText(selectedStr);
				}
			});
			break;
		case R.id.office_btn_setTone:
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			// The picked tone comes back in onActivityResult, which does not check this request
			// code.
			startActivityForResult(intent, 0);
			break;
		case R.id.subtopbar_btn_menu:
			saveAll();
			break;
		case R.id.subtopbar_btn_back:
			finish();
			break;
		}
	}

	private void loadData() {
		// When stored times exist they replace the empty list and the first one's tone labels the
		// button; otherwise the grid starts with only the placeholder.
		if (helper.findAlertTimes(itemName).size() > 0) {
			datas = helper.findAlertTimes(itemName);
			setToneBtn.setText(datas.get(0).getTone());
		}
		// State 0 makes the adapter draw this as the full-width add cell. Its position is the size
		// before adding: with two stored times it gets 1, with none it gets -1; saveAll removes it
		// before anything is written.
		ClockInfo info = new ClockInfo();
		info.setAlertTime("");
		info.setCheckedState(0);
		info.setDelayTime(getString(R.string.everyday));
		info.setTitle(itemName);
		info.setPosition(datas.size() - 1);
		datas.add(info);

	}

	/**
	 * Reads back the alarm rows just written for one clock and schedules each. Column 0 is the
	 * broadcast request code and column 1 the alert time; cancleAlamInPosition rebuilds the same
	 * intent and request code, so it finds these alarms again.
	 */
	private void sendAlamInPosition(int position) {
		Cursor c = helper.findAlarmsByIndex(getString(R.string.sport),
				itemName, position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate = c.getLong(1);
					// a time already past moves on by one week
					if (alertDate < System.currentTimeMillis()) {
						alertDate += 604800000L;
					}
					Intent sender = new Intent(this, AlarmReceiver.class);
					sender.putExtra("title",
							c.getString(c.getColumnIndex("snippet")));
					sender.putExtra("position",
							c.getInt(c.getColumnIndex("position")));
					sender.putExtra("uri", c.getString(c.getColumnIndex("uri")));
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// 添加新的闹钟项
					AlarmManager alermManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// Repeats every 604800000 ms, which is 7 days: 7 × 24 × 3,600,000.
					alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, 604800000L, pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void saveAll() {
		// The name field is shown only for a new item. An empty name stops the save here, before
		// the placeholder is removed, so the grid stays intact.
		if (eventEt.isShown()) {
			if (eventEt.getText().toString().length() > 0) {
				itemName = eventEt.getText().toString();
			} else {
				Toast.makeText(this, R.string.click_input_alarmtitle,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Drops the placeholder so only real times are saved; the activity finishes below, so the
		// grid is not shown again without it.
		datas.remove(datas.size() - 1);
		for (ClockInfo clock : datas) {
			clock.setTitle(itemName);
			// Every clock gets the same repeat days, tone title and model, taken from the screen.
			clock.setDelayTime(intervalBtn.getText().toString());
			clock.setTone(setToneBtn.getText().toString());
			clock.setModel(getString(R.string.sport));
			// Order per clock: save the clock, cancel the system alarms of its old alarm rows,
			// clear those rows, write fresh rows, then schedule or cancel from those rows.
			// Scheduling before the rows are rewritten would use stale times.
			helper.saveOrUpdate(clock, clock.getPosition(), itemName);
			cancleAlamInPosition(clock.getPosition());
			helper.deleteAlarmByIndex(clock.getModel(), itemName,
					clock.getPosition());
			addAlramsInPosition(clock, uri);
			// Only state 1 schedules; a switched-off clock keeps its rows but has their alarms
			// cancelled.
			if (clock.getCheckedState() == 1) {
				sendAlamInPosition(clock.getPosition());
			} else {
				cancleAlamInPosition(clock.getPosition());
			}
		}
		Intent intent = new Intent();
		intent.putExtra("content", itemName);
		intent.putExtra("position", index);
		// Any non-null action reports an edit; the result code, not the request code, tells the
		// caller which case happened.
		if (getIntent().getAction() != null) {
			setResult(SuperAwesomeCardFragment.EDIT_SPORTS_REQCODE, intent);
		} else {
			setResult(SuperAwesomeCardFragment.ADD_SPORTS_REQCODE, intent);
		}
		finish();

	}

	/**
	 * Turns a clock's repeat days and time into Utility's list of next alert times and writes one
	 * alarm row per time, keyed by the clock's position and the sub-index i; three times give rows
	 * 0, 1 and 2 under that position, each repeating weekly.
	 */
	private void addAlramsInPosition(ClockInfo clock, String uri) {
		int position = clock.getPosition();
		List<Long> nextTimes = Utility.getNextAlarmTime(this,
				clock.getDelayTime(), clock.getAlertTime());

		// One AlarmInfo is reused and refilled on every pass.
		AlarmInfo alarmInfo = new AlarmInfo();
		for (int i = 0; i < nextTimes.size(); i++) {
			alarmInfo.setPosition(i);
			alarmInfo.setIndex(position);
			alarmInfo.setAlertTime(nextTimes.get(i));
			alarmInfo.setIntervalTime(604800000L);
			alarmInfo.setSnippet(itemName);
			alarmInfo.setTitle(itemName);
			alarmInfo.setUri(uri);
			alarmInfo.setProject(getString(R.string.sport));
			helper.saveOrUpdateAlarm(alarmInfo, getString(R.string.sport),
					itemName, position, i);
		}
	}

	/**
	 * Cancels by rebuilding each row's pending intent with its request code; pending intents match
	 * on component and request code, not extras, so leaving the extras out still finds the
	 * scheduled alarm.
	 */
	public void cancleAlamInPosition(int position) {
		// Must run while the alarm rows still exist, because the request codes come from them.
		Cursor c = helper.findAlarmsByIndex(getString(R.string.sport),
				itemName, position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					pendingIntent = PendingIntent.getBroadcast(
							SportsActivity.this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mAlarmManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no data or no picked URI, the current tone stays.
		if (data != null) {
			if (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) != null) {
				uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
						.toString();
				// The button shows the ringtone's title while uri keeps the URI; saveAll stores
				// the title as each clock's tone and the URI in the alarm rows.
				String name = RingtoneManager.getRingtone(
						SportsActivity.this, Uri.parse(uri)).getTitle(
						SportsActivity.this);
				setToneBtn.setText(name);
			}
		}
	}

	/**
	 * Receives the time chosen in the placeholder cell as message 1 with the time text in obj, and
	 * inserts a switched-on clock; the grid refreshes after any message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				ClockInfo info = new ClockInfo();
				info.setAlertTime((String) msg.obj);
				info.setCheckedState(1);
				// The new clock goes in just before the placeholder, which stays last. With datas
				// of size 3, it is inserted at index 2 and given position 2, or the next number no
				// kept time holds, as a delete leaves gaps.
				info.setPosition(datas.size() - 1);
				for (ClockInfo c : datas)
					if (c.getCheckedState() != 0 && c.getPosition() >= info.getPosition())
						info.setPosition(c.getPosition() + 1);
				info.setTitle(itemName);
				datas.add(datas.size() - 1, info);
				break;
			}
			adapter.notifyDataSetChanged();
		};
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The placeholder cannot be deleted; returning true consumes the long press either way.
		if (position != datas.size() - 1) {
			new AlertDialog.Builder(SportsActivity.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.sure_to_del)
					.setPositiveButton(R.string.ensure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Unlike edits, a delete takes effect at once: the row leaves
									// the list, its system alarms are cancelled while its alarm
									// rows still exist, then the helper deletes it by position.
									ClockInfo clock = datas.remove(position);
									cancleAlamInPosition(clock.getPosition());
									helper.deleteAlarmClockInPosition(
											getString(R.string.sport),
											itemName, clock.getPosition());
									adapter.notifyDataSetChanged();
								}

							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
		return true;
	}

	/**
	 * Draws datas as grid cells; each cell's switch button and time text get listeners bound to
	 * that cell's index and ClockInfo.
	 */
	class sportsAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater inflater;
		/**
		 * Refilled on every getView call; the listeners capture info and position, not holder.
		 */
		ViewHolder holder = null;

		public sportsAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public ClockInfo getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.officeitem_gv, null);

				holder.switchBtn = (Button) convertView
						.findViewById(R.id.office_btn_switch);
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.office_tv_time);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ClockInfo info = getItem(position);
			// Three looks: 1 on, 2 off, and 0 for the placeholder, drawn full width.
			if (info.getCheckedState() == 1) {
				holder.switchBtn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.item_checked));
				holder.switchBtn.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else if (info.getCheckedState() == 2) {
				holder.switchBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.item_unchecked));
				holder.switchBtn.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			} else if (info.getCheckedState() == 0) {
				holder.switchBtn.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.office_foot_btn));
				holder.switchBtn.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			holder.timeTv.setText(info.getAlertTime());
			// Changes the cell's time in memory only; nothing is stored until save.
			holder.timeTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					TimeDialog tf = new TimeDialog(SportsActivity.this);
					tf.setTime();
					tf.setOnTimeSetedListener(new onTimeSetedListener() {

						@Override
						public void OnDateTimeSet(String time, long date) {
							info.setAlertTime(time);
							datas.set(position, info);
							adapter.notifyDataSetChanged();

						}
					});
				}
			});
			holder.switchBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// For a real time the switch toggles between 1 and 2; for the placeholder it
					// opens the time dialog instead.
					if (position != datas.size() - 1) {
						if (datas.get(position).getCheckedState() == 1) {
							datas.get(position).setCheckedState(2);
						} else if (datas.get(position).getCheckedState() == 2) {
							datas.get(position).setCheckedState(1);
						}
						adapter.notifyDataSetChanged();
					} else {
						TimeDialog tf = new TimeDialog(SportsActivity.this);
						tf.setTime();
						// The message is taken now but sent to handler only from the time-set
						// callback, carrying the chosen time text.
						final Message msg = handler.obtainMessage();
						tf.setOnTimeSetedListener(new onTimeSetedListener() {
							@Override
							public void OnDateTimeSet(String time, long date) {
								msg.obj = time;
								msg.what = 1;
								handler.sendMessage(msg);

							}
						});
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Kept in each cell's tag so reused cells skip findViewById.
	 */
	static class ViewHolder {
		private Button switchBtn;
		private TextView timeTv;
	}

}
