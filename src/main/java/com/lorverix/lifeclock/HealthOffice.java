/*
 * Edits one health-office project: a grid of alert times, each with an on/off switch, plus one
 * repeat-day setting and one ringtone shared by all of them. The launch intent picks the starting
 * list: the action "com.lorverix.clock" loads a preset or stored project chosen by the "position"
 * extra, and any other launch starts an empty custom project with a name field. Taps in the grid
 * only change the in-memory list of ClockInfo. Nothing reaches the database or AlarmManager until
 * save, which writes each clock, rebuilds its alarm rows, then registers or cancels system alarms
 * by reading those rows back. Custom projects (index above 4) keep a footer entry at the end of
 * the list for adding times.
 */
package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Resource;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class HealthOffice extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemLongClickListener {
	private GridView officeGv;
	private TextView eventTv;
	private Button intervalBtn;
	private Button setToneBtn;
	private Button backBtn;
	private Button saveBtn;
	private EditText eventEt;
	private ImageAdapter adapter;
	/**
	 * Backing list of the grid; checked state 1 means on, 2 means off, and 0 marks the footer
	 * entry that adds a time, which is kept last.
	 */
	private List<ClockInfo> datas;
	private DataHelper helper;
	private Intent sender;
	private PendingIntent pendingIntent;
	private LayoutInflater inflater;
	/**
	 * Value of the "position" extra: 0 to 4 pick a preset project in init, and anything larger
	 * marks a custom project, which enables the footer, adding and deleting.
	 */
	private int index;
	private String itemName = "", snippet; // a new project is named on its save

	/**
	 * Seven flags filled from the interval button's text before the day dialog opens; the same
	 * array is reused on every open.
	 */
	boolean[] selected = new boolean[7];
	/**
	 * Ringtone URI stored with every alarm row on save; it starts as the default tone and is
	 * replaced by a stored project's URI in loadData or by the picker's choice.
	 */
	private String uri;
	private AlarmManager mAlarmManager;
	private static final String TAG = "HealthOffice";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.officeitem);
		init();
	}

	private void init() {
		inflater = LayoutInflater.from(this);
		helper = new DataHelper(this);
		datas = new ArrayList<ClockInfo>();
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		Intent intent = getIntent();
		officeGv = (GridView) findViewById(R.id.office_gv);
		eventTv = (TextView) findViewById(R.id.office_tv_name);
		intervalBtn = (Button) findViewById(R.id.office_btn_interval);
		setToneBtn = (Button) findViewById(R.id.office_btn_setTone);
		backBtn = (Button) findViewById(R.id.subtopbar_btn_back);
		saveBtn = (Button) findViewById(R.id.subtopbar_btn_menu);
		eventEt = (EditText) findViewById(R.id.office_et_event);

		backBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		eventTv.setOnClickListener(this);
		setToneBtn.setOnClickListener(this);
		intervalBtn.setOnClickListener(this);

		uri = Utility.defaultToneUri(this, RingtoneManager.TYPE_ALL);
		index = getIntent().getIntExtra("position", 0);
		// The action separates editing a preset or stored project, whose name comes from the
		// "itemName" extra, from creating a new one; saveAll reports the two cases through
		// different result codes.
		if (intent != null && "com.lorverix.clock".equals(getIntent().getAction())) {
			itemName = getIntent().getStringExtra("itemName");
			eventTv.setText(itemName);
			switch (index) {
			case 0:
				snippet = getString(R.string.twist_neck);
				loadData(Resource.jzyjTimes, getString(R.string.twist));
				break;
			case 1:
				snippet = getString(R.string.have_a_drink);
				loadData(Resource.everydayDrink, getString(R.string.drink));
				break;
			case 2:
				snippet = getString(R.string.let_eyes_rest);
				loadData(Resource.PROTECT_EYESIGHT,
						getString(R.string.eyes_rest));
				break;
			case 3:
				snippet = getString(R.string.take_a_walk);
				loadData(Resource.TAKE_A_WALK, getString(R.string.walk));
				break;
			case 4:
				snippet = getString(R.string.sleep);
				loadData(Resource.HAVE_A_GOOD_SLEEP, getString(R.string.slp));
				break;
			// Indices above 4 are custom projects: the name doubles as the alarm text, and there
			// are no preset times.
			default:
				snippet = itemName;
				loadData(null, itemName);
				break;
			}
		} else {
			// saveAll checks whether this name field is shown to know that the project still needs
			// a name.
			eventEt.setVisibility(View.VISIBLE);
			loadCustomData();
		}
		adapter = new ImageAdapter(HealthOffice.this);
		officeGv.setAdapter(adapter);
		officeGv.setOnItemLongClickListener(this);
	}

	/**
	 * Starts a new project with only the footer entry (state 0, no time); the handler assigns
	 * positions to times added later.
	 */
	private void loadCustomData() {
		ClockInfo info = new ClockInfo();
		info.setAlertTime("");
		info.setCheckedState(0);
		info.setDelayTime(getString(R.string.everyday));
		info.setTitle("office");
		info.setPosition(datas.size() - 1);
		datas.add(info);
	}

	/**
	 * Stored clocks for the title take priority over presets, and the first one supplies the
	 * interval and tone text, since saveAll writes the same values to every clock. Without stored
	 * clocks, a preset array gives one switched-off entry per time with positions 0, 1, 2 and so
	 * on, and a null array leaves the list empty. Custom projects then get the footer appended
	 * last.
	 */
	private void loadData(String[] project, String title) {
		if (helper.findAlertTimes(title).size() > 0) {
			datas = helper.findAlertTimes(title);
			intervalBtn.setText(datas.get(0).getDelayTime());
			setToneBtn.setText(datas.get(0).getTone());
			// The stored alarm URI replaces the default tone, so saving without picking a new tone
			// keeps the earlier one.
			uri = Utility.findAlarmUrl(HealthOffice.this,
					getString(R.string.health_office), itemName);
		} else if (project != null) {
			for (int i = 0; i < project.length; i++) {
				ClockInfo info = new ClockInfo();
				info.setAlertTime(project[i]);
				info.setCheckedState(2);
				info.setDelayTime(getString(R.string.everyday));
				info.setTitle(itemName);
				info.setPosition(i);
				info.setTone(getString(R.string.set_tone));
				datas.add(info);
			}
		}
		if (index > 4) {
			ClockInfo info = new ClockInfo();
			info.setAlertTime("");
			info.setCheckedState(0);
			info.setDelayTime(getString(R.string.everyday));
			info.setTitle(itemName);
			info.setPosition(datas.size() - 1);
			datas.add(info);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.office_btn_interval:
			// The dialog is preset from the current button text through the selected flags; the
			// chosen days are formatted back into the button, which saveAll copies into every
			// clock.
			final WeekFargment wf = new WeekFargment(HealthOffice.this);
			final String weeks = intervalBtn.getText().toString();
			Utility.setSelected(HealthOffice.this, weeks, selected);
			wf.createDialog(selected);
			wf.setDateChangeListener(new WeekFargment.OnWeekChangeListener() {

				@Override
				public void setWeek(List<String> results) {
					String selectedStr = Utility.formatDate(HealthOffice.this,
							results);
					intervalBtn.setText(selectedStr);
				}
			});
			break;
		case R.id.subtopbar_btn_back:
			finish();
			break;
		case R.id.subtopbar_btn_menu:
			saveAll();
			break;
		case R.id.office_btn_setTone:// 选择铃音
			Intent intent = new Intent(
					RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			// The picked tone comes back in onActivityResult, which does not check request code 0.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * One holder is shared by all rows; getView reassigns it on each call before using it.
	 */
	ViewHolder holder;

	class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater inflater;

		public ImageAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return datas.size();
		}

		public ClockInfo getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder tag, so every call resets the switch look and
		 * both listeners for the row's current position and entry.
		 */
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.officeitem_gv, null);
				holder = new ViewHolder();
				holder.timeTv = (TextView) convertView
						.findViewById(R.id.office_tv_time);
				holder.switchBtn = (Button) convertView
						.findViewById(R.id.office_btn_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ClockInfo info = getItem(position);
			// The state picks the switch background; the footer (state 0) is stretched to full
			// width, while on/off switches wrap their content.
			if (info.getCheckedState() == 1) {
				holder.switchBtn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.item_checked));
				holder.switchBtn.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			} else if (info.getCheckedState() == 2) {
				holder.switchBtn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.item_unchecked));
				holder.switchBtn.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			} else if (info.getCheckedState() == 0) {
				holder.switchBtn
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.office_foot_btn));
				holder.switchBtn.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
			holder.timeTv.setText(info.getAlertTime());
			// Tapping the time edits it in place in the list only; the new time is saved with
			// everything else in saveAll.
			holder.timeTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TimeDialog tf = new TimeDialog(HealthOffice.this);
					tf.setTime();
					tf.setOnTimeSetedListener(new TimeDialog.onTimeSetedListener() {
						@Override
						public void OnDateTimeSet(String time, long date) {
							info.setAlertTime(time);
							datas.set(position, info);
							adapter.notifyDataSetChanged();
						}
					});
				}
			});

			holder.switchBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// In a custom project the last row is the footer, so picking a time there adds
					// a new row through the handler instead of toggling. Other rows flip between 1
					// and 2, and a state-0 row stays as it is.
					if (index > 4 && position == datas.size() - 1) {
						TimeDialog tf = new TimeDialog(HealthOffice.this);
						tf.setTime();
						final Message msg = handler.obtainMessage();
						tf.setOnTimeSetedListener(new TimeDialog.onTimeSetedListener() {
							@Override
							public void OnDateTimeSet(String time, long date) {
								msg.obj = time;
								msg.what = 1;
								handler.sendMessage(msg);
							}
						});
					} else {
						if (datas.get(position).getCheckedState() == 1)
							datas.get(position).setCheckedState(2);
						else if (datas.get(position).getCheckedState() == 2)
							datas.get(position).setCheckedState(1);
						adapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Registers one repeating weekly system alarm for each stored alarm row of a clock. Column 0
	 * is the PendingIntent request code and column 1 the first trigger time in milliseconds. A
	 * past time is moved one week on: a time one day ago first fires six days from now, then every
	 * seven days.
	 */
	public void sendAlamInPosition(int position) {
		Cursor c = helper.findAlarmsByIndex(getString(R.string.health_office),
				itemName, position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate = c.getLong(1);
					if (alertDate < System.currentTimeMillis()) {
						alertDate += AlarmManager.INTERVAL_DAY * 7;
					}

					Intent sender = new Intent(this, AlarmReceiver.class);

					sender.putExtra("title",
							c.getString(c.getColumnIndex("snippet")));
					sender.putExtra("position",
							c.getInt(c.getColumnIndex("position")));
					sender.putExtra("uri", c.getString(c.getColumnIndex("uri")));
					// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
					// the same request code, so saving again replaces the alarm rather than adding
					// a second one.
					PendingIntent pendingIntent = PendingIntent
							.getBroadcast(this, c.getInt(0), sender,
									PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) this
							.getSystemService(Context.ALARM_SERVICE);
					alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, AlarmManager.INTERVAL_DAY * 7,
							pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * 按照事件日期和提醒日期存储
	 * 
	 * @param clock
	 */
	public void addAlramsInPosition(ClockInfo clock, String uri) {
		// Utility.getNextAlarmTime turns the clock's day text and time into a list of trigger
		// times. Each time is stored as its own row, keyed by project, name, clock position and
		// entry number i. sendAlamInPosition and cancleAlamInPosition later read these rows.
		int position = clock.getPosition();
		List<Long> nextTimes = Utility.getNextAlarmTime(this,
				clock.getDelayTime(), clock.getAlertTime());
		AlarmInfo alarmInfo = new AlarmInfo();
		for (int i = 0; i < nextTimes.size(); i++) {
			alarmInfo.setPosition(i);// 是第一次提醒还是第2次提醒
			alarmInfo.setIndex(position);
			alarmInfo.setAlertTime(nextTimes.get(i));
			alarmInfo.setIntervalTime(AlarmManager.INTERVAL_DAY * 7);
			alarmInfo.setSnippet(snippet);
			alarmInfo.setTitle(itemName);
			alarmInfo.setUri(uri);
			alarmInfo.setProject(getString(R.string.health_office));
			helper.saveOrUpdateAlarm(alarmInfo,
					getString(R.string.health_office), itemName, position, i);
		}

	}

	/**
	 * Takes times picked on the footer (what 1) and inserts a switched-on clock just before the
	 * footer, so the footer stays last. Example: kept positions 0 and 2 plus the footer give a
	 * list size of 3. The start value 2 is bumped past the entry at 2, so the new clock gets
	 * position 3.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				ClockInfo info = new ClockInfo();
				Log.v(TAG, (String) msg.obj);
				info.setAlertTime((String) msg.obj);
				info.setCheckedState(1);
				info.setPosition(datas.size() - 1);
				for (ClockInfo c : datas) // a delete leaves gaps: take a number no kept time holds
					if (c.getCheckedState() != 0 && c.getPosition() >= info.getPosition())
						info.setPosition(c.getPosition() + 1);
				info.setTitle(itemName);
				datas.add(datas.size() - 1, info);
				break;

			default:
				break;
			}
			// Runs for every message, including unknown ones, and redraws the grid.
			adapter.notifyDataSetChanged();

		};
	};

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

	static class ViewHolder {
		private TextView timeTv;
		private Button switchBtn;
	}

	/**
	 * Only a returned picked URI changes anything; cancelling the picker or choosing nothing
	 * leaves the tone and the button text as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (data != null) {
			Uri pickedUri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			if (pickedUri != null) {
				uri = data.getParcelableExtra(
						RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
				Ringtone rt = RingtoneManager.getRingtone(this,
						Uri.parse(uri));

				String name = rt.getTitle(this);
				setToneBtn.setText(name);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Deleting removes the list entry and cancels and deletes the stored alarms at its stored
		// position, which an earlier delete leaves apart from the grid position.
		if (index > 4 && position != datas.size() - 1) {
			// Presets and the footer cannot be deleted; the long click is consumed in every case
			// by returning true.
			new AlertDialog.Builder(HealthOffice.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.sure_to_del)
					.setPositiveButton(R.string.ensure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling and deleting use the clock's stored position, not
									// the grid index it was removed from.
									ClockInfo clock = datas.remove(position);
									cancleAlamInPosition(clock.getPosition());
									helper.deleteAlarmClockInPosition(
											getString(R.string.health_office),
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

	private void saveAll() {
		// For a new project the typed name becomes both the title and the alarm text; an empty
		// name shows a prompt and returns with nothing saved.
		if (eventEt.isShown()) {
			if (eventEt.getText().toString().length() > 0) {
				itemName = eventEt.getText().toString();
				snippet = itemName;
			} else {
				Toast.makeText(this, R.string.click_input_alarmtitle,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The footer is dropped so it is not saved as a clock.
		if (index > 4) {
			datas.remove(datas.size() - 1);
		}
		// Order per clock: save the clock, cancel the system alarms of its old alarm rows, delete
		// those rows, store fresh rows, then register or cancel system alarms by reading the rows
		// back. Reversing the delete and add would wipe the new rows.
		for (ClockInfo clock : datas) {
			// Interval and tone come from the shared buttons, so every time in the project gets
			// the same days and the same tone text.
			clock.setTitle(itemName);
			clock.setDelayTime(intervalBtn.getText().toString());
			clock.setTone(setToneBtn.getText().toString());
			clock.setModel(getString(R.string.health_office));
			clock.setIndex(index);
			helper.saveOrUpdate(clock, clock.getPosition(), itemName);
			cancleAlamInPosition(clock.getPosition());
			helper.deleteAlarmByIndex(clock.getModel(), itemName,
					clock.getPosition());
			addAlramsInPosition(clock, uri);
			// Only switched-on clocks get system alarms; switched-off clocks keep their stored
			// rows, but any alarm under those rows' request codes is cancelled.
			if (clock.getCheckedState() == 1) {
				sendAlamInPosition(clock.getPosition());
			} else {
				cancleAlamInPosition(clock.getPosition());
			}
		}
		// The caller receives the project name and index; a launch with any action counts as an
		// edit, otherwise as an add.
		Intent intent = new Intent();
		intent.putExtra("content", itemName);
		Log.v("sss", index + "");
		intent.putExtra("position", index);
		if (getIntent().getAction() != null) {
			setResult(SuperAwesomeCardFragment.EDIT_HEALTHOFFICE_REQCODE, intent);
		} else {
			setResult(SuperAwesomeCardFragment.ADD_HEALTHOFFICE_REQCODE, intent);
		}
		finish();
	}

	/**
	 * Rebuilds each row's PendingIntent with the same receiver and request code. PendingIntent
	 * matching ignores extras, so this finds the one set by sendAlamInPosition and cancels it.
	 */
	public void cancleAlamInPosition(int position) {
		Cursor c = helper
				.findAlarmsByIndex(getString(R.string.health_office), itemName,
						position);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					pendingIntent = PendingIntent.getBroadcast(this,
							c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mAlarmManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}
}
