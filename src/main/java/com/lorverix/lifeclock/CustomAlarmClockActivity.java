/*
 * Lets the user create or edit a custom alarm by choosing a repeat type from the spinner, a date
 * or weekday set for that type, a time and a ringtone, then saving. The period array holds one
 * date text per repeat type at index type - 1. Pickers write into their own slot, and
 * onItemSelected shows the slot for the chosen type, so each type keeps its last choice. Saving
 * runs in a fixed order: store the clock row, cancel the system alarms of the old alarm rows,
 * rebuild the alarm rows, then register each row with AlarmManager. The index field ties the clock
 * row, its alarm rows and their lookups together.
 */
package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 创建自定义闹钟界面
 */
public class CustomAlarmClockActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Read from a string resource in initView; every database query and save in this class uses it
	 * as the model key.
	 */
	private String model;
	private Button saveBtn, backBtn, dateBtn, timeBtn, setToneBtn;
	private TextView dividerTv;
	private EditText eventEt;
	private Spinner typeSp;// 重复类型下拉列表
	private ArrayAdapter<CharSequence> adapter;// 下拉列表适配器

	/**
	 * Each code equals the spinner position that selects it plus one, and is also the period index
	 * plus one, so TYPE_CUSTOMIZE = 6 reads period[5].
	 */
	public final static int TYPE_CUSTOMIZE = 6;// 自定义周类型;
	public final static int TYPE_ONEDAY = 1;// 单次类型;
	public final static int TYPE_EVERYDAY = 2;// 每天类型
	public final static int TYPE_EVERYWEEK = 3;// 每周类型;
	public final static int TYPE_EVERYMONTH = 4;// 每月类型
	public final static int TYPE_EVERYYEAR = 5;// 每年类型
	private int type = TYPE_ONEDAY;// 重复类型

	private ClockInfo clock;
	/**
	 * Six entries, one per repeat type; initData fills defaults, pickers and loadData overwrite
	 * their type's slot, and saveAll stores the current type's slot as the delay time.
	 */
	private String[] period;// 间隔日期
	/**
	 * Seven flags, one per weekday, handed to WeekFargment.createDialog each time the custom-week
	 * picker opens; this class only passes the array along.
	 */
	private boolean[] selected = new boolean[7];// 自定义周时使用

	private String itemName;
	/**
	 * Clock number within model: initData sets it to the first free number, or in edit mode to the
	 * passed position. It keys the clock row and its alarm rows, and its text is their title.
	 */
	private int index;// 闹钟编号
	private String date;// 日期
	private DataHelper helper;// 数据库帮助类

	private String uri;// 闹铃铃声地址

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_alarm);

		// initData sets the adapter and text on views found in initView and queries helper, so
		// both must be ready before it runs.
		initView();
		helper = new DataHelper(this);
		initData();
	}

	private void initView() {
		model = getString(R.string.custom_alarmclock);
		saveBtn = (Button) findViewById(R.id.alarm_btn_save);
		backBtn = (Button) findViewById(R.id.alarm_btn_back);
		eventEt = (EditText) findViewById(R.id.alarm_et_name);
		typeSp = (Spinner) findViewById(R.id.alarm_sp_type);
		dateBtn = (Button) findViewById(R.id.alarm_btn_date);
		timeBtn = (Button) findViewById(R.id.alarm_btn_time);
		dividerTv = (TextView) findViewById(R.id.alarm_tv_divider);
		setToneBtn = (Button) findViewById(R.id.alarm_btn_setTone);

		saveBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		dateBtn.setOnClickListener(this);
		timeBtn.setOnClickListener(this);
		setToneBtn.setOnClickListener(this);
	}

	/**
	 * Calendar months are zero-based, hence the + 1, and no zero padding is added, so month index
	 * 2 and day 5 give year-3-5.
	 */
	private void initData() {
		// 初始化日期
		date = Calendar.getInstance().get(Calendar.YEAR) + "-"
				+ (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-"
				+ Calendar.getInstance().get(Calendar.DATE);
		// 重复类型下拉列表数据
		adapter = ArrayAdapter.createFromResource(this, R.array.type,
				R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSp.setAdapter(adapter);
		// 各重复类型对应的默认日期文字
		period = new String[] { date, getString(R.string.everyday), getString(R.string.mon),
				getString(R.string.everymonth_1st), "1月1日",
				getString(R.string.everyday) };

		// The count is narrowed to int because it is used as the clock number and as a key; after a
		// delete the count may name a live clock, so the number moves on to a free one.
		index = (int) helper.getClockCount(model);
		while (helper.getClockCount(model, index) > 0) index++;
		// Default tone for a new clock; edit mode replaces it with the tone stored for this clock.
		uri = Utility.defaultToneUri(this, RingtoneManager.TYPE_ALL);

		// Any extras mean edit mode. A missing "position" extra falls back to clock 0.
		if (getIntent().getExtras() != null) {
			itemName = getIntent().getStringExtra("itemName");
			index = getIntent().getIntExtra("position", 0);
			// The tone is looked up by model and the index as text, the same key form addAlrams
			// gives alarm titles.
			uri = Utility.findAlarmUrl(CustomAlarmClockActivity.this, model,
					index + "");
			eventEt.setText(itemName);

			loadData();
		}

		// Registered last, after period, type and the selection are ready, because onItemSelected
		// copies period[type - 1] into the date button.
		typeSp.setOnItemSelectedListener(this);
	}

	/**
	 * 加载界面数据
	 */
	private void loadData() {
		// Needs model and index already set from the intent. The stored type picks the period slot
		// for the stored delay time; for example, type 3 writes period[2], so the weekly text is
		// still there when the user switches types.
		clock = helper.findClock(model, index);
		type = clock.getType();
		period[type - 1] = clock.getDelayTime();
		timeBtn.setText(clock.getAlertTime());
		dateBtn.setText(clock.getDelayTime());
		typeSp.setSelection(type - 1);
		setToneBtn.setText(clock.getTone());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_btn_save:
			// 保存设置
			saveAll();
			break;
		case R.id.alarm_btn_back:
			// 退出
			finish();
			break;
		case R.id.alarm_btn_date:
			// 设置日期
			switch (type) {
			case TYPE_ONEDAY:
				DateFragment df = new DateFragment();
				df.show(getSupportFragmentManager(), "date");
				df.setDateChangedListener(new DateFragment.onDateChangedListener() {
					@Override
					public void setDate(String date) {
						dateBtn.setText(date);
						period[0] = date;
					}
				});
				break;

			case TYPE_EVERYWEEK:
				SingleWeekFargment swf = new SingleWeekFargment(this);
				swf.createDialog();
				swf.setDateChangeListener(new SingleWeekFargment.OnSingleWeekChangeListener() {
					@Override
					public void setWeek(String selected) {
						dateBtn.setText(selected);
						period[2] = selected;
					}
				});
				break;

			// Month and year picks come back through onActivityResult with request codes 1 and 2,
			// which must match the cases there; the "type" extra is 1 here and 2 for yearly.
			case TYPE_EVERYMONTH:
				Intent monIntent = new Intent(this, MonthPickActivity.class);
				monIntent.putExtra("type", 1);
				startActivityForResult(monIntent, 1);
				break;

			case TYPE_EVERYYEAR:
				Intent yearIntent = new Intent(this, MonthPickActivity.class);
				yearIntent.putExtra("type", 2);
				startActivityForResult(yearIntent, 2);
				break;

			case TYPE_CUSTOMIZE:
				WeekFargment wf = new WeekFargment(this);
				wf.createDialog(selected);
				wf.setDateChangeListener(new WeekFargment.OnWeekChangeListener() {
					@Override
					public void setWeek(List<String> results) {
						String week = Utility.formatDate(
								CustomAlarmClockActivity.this, results);
						dateBtn.setText(week);
						period[5] = week;
					}
				});
				break;
			}
			break;
		case R.id.alarm_btn_time:
			// 设置时间
			TimeDialog dialog = new TimeDialog(this);
			// With an empty time button the dialog starts from its own default; otherwise the
			// shown text is passed so it starts from the current time.
			if (timeBtn.length() == 0) {
				dialog.setTime();
			} else {
				dialog.setTime(this, timeBtn.getText().toString());
			}
			dialog.setOnTimeSetedListener(new TimeDialog.onTimeSetedListener() {
				@Override
				public void OnDateTimeSet(String time, long timestamp) {
					timeBtn.setText(time);
				}
			});

			break;
		// Request code 3 routes the picked ringtone URI back to onActivityResult.
		case R.id.alarm_btn_setTone:
			Intent intent = new Intent(
					RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALL);
			startActivityForResult(intent, 3);
			break;
		}
	}

	/**
	 * 将闹钟数据创建到数据库
	 */
	public void addAlrams() {
		// The rows are rewritten: deleteAlarm runs first, then one row is saved per computed time,
		// with positions numbered j from 0.
		helper.deleteAlarm(index, model);

		List<Long> nextTimes = new ArrayList<Long>();

		// interval is the repeat period later passed to AlarmManager.setRepeating; the weekly
		// types repeat each computed time every 604800000 ms, one week.
		long interval = DateUtils.WEEK_IN_MILLIS;
		switch (type) {
		case TYPE_ONEDAY:// 单次
			nextTimes.add(Utility.getAlarmTime(this, timeBtn.getText()
					.toString(), period[TYPE_ONEDAY - 1]));
			interval = 315360000000L;// 3650天
			break;

		case TYPE_EVERYDAY:// 按天
			nextTimes = Utility.getNextAlarmTime(this, period[TYPE_EVERYDAY - 1],
					timeBtn.getText().toString());
			interval = DateUtils.WEEK_IN_MILLIS;
			break;

		case TYPE_EVERYWEEK:// 按周
			nextTimes = Utility.getNextAlarmTime(this, period[TYPE_EVERYWEEK - 1],
					timeBtn.getText().toString());
			interval = DateUtils.WEEK_IN_MILLIS;
			break;

		case TYPE_EVERYMONTH:// 按月
			nextTimes = Utility.getNextMonthAlert(this,
					period[TYPE_EVERYMONTH - 1], timeBtn.getText().toString());
			interval = 31536000000L;// 365天
			break;

		case TYPE_EVERYYEAR:// 按年
			nextTimes = Utility.getNextMonthAlert(this,
					period[TYPE_EVERYYEAR - 1], timeBtn.getText().toString());
			interval = 31536000000L;// 365天
			break;

		case TYPE_CUSTOMIZE:// 自定义周
			nextTimes = Utility.getNextAlarmTime(this, period[TYPE_CUSTOMIZE - 1],
					timeBtn.getText().toString());
			interval = DateUtils.WEEK_IN_MILLIS;
			break;
		}

		// One AlarmInfo is reused, and each pass overwrites all its fields before
		// saveOrUpdateAlarm is called with it.
		AlarmInfo alarmInfo = new AlarmInfo();
		for (int j = 0; j < nextTimes.size(); j++) {
			alarmInfo.setPosition(j);
			alarmInfo.setIndex(index);
			alarmInfo.setSnippet(itemName);
			alarmInfo.setAlertTime(nextTimes.get(j));
			alarmInfo.setIntervalTime(interval);

			// The title is the index as text, the key that findAlarms and findAlarmUrl are queried
			// with.
			alarmInfo.setTitle(index + "");
			alarmInfo.setProject(getString(R.string.custom_alarmclock));

			alarmInfo.setType(type);
			alarmInfo.setUri(uri);
			helper.saveOrUpdateAlarm(alarmInfo, alarmInfo.getProject(),
					index + "", index, j);
		}
	}

	/**
	 * 发布闹钟
	 */
	public void sendAlams() {
		// Columns are read by position: column 0 is the PendingIntent request code, column 1 the
		// first alert time and column 2 the repeat interval, so the query's column order matters.
		Cursor c = helper.findAlarms(model, index + "");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate = c.getLong(1);
					// A time already past is moved one interval ahead, once; with a weekly
					// interval, a time 2 hours ago becomes 6 days 22 hours from now.
					if (alertDate < System.currentTimeMillis()) {
						alertDate += c.getLong(2);
					}
					Intent sender = new Intent(this, AlarmReceiver.class);
					sender.putExtra("title",
							c.getString(c.getColumnIndex("snippet")));
					sender.putExtra("uri", c.getString(c.getColumnIndex("uri")));
					// With FLAG_UPDATE_CURRENT and the row's request code, sending the same row
					// again updates the extras of the existing PendingIntent, so no second one is
					// added.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alermManager
							.setRepeating(AlarmManager.RTC_WAKEUP, alertDate,
									c.getLong(2), pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:// 按月类型
			// When no result intent comes back the slot keeps its earlier text; resultCode is not
			// checked.
			if (data != null) {
				period[TYPE_EVERYMONTH - 1] = data.getStringExtra("month");
				dateBtn.setText(period[TYPE_EVERYMONTH - 1]);
			}
			break;

		case 2:// 按年类型
			if (data != null) {
				period[TYPE_EVERYYEAR - 1] = data.getStringExtra("month");
				dateBtn.setText(period[TYPE_EVERYYEAR - 1]);
			}
			break;

		case 3:
			if (data != null) {
				// The picker can return no URI, as when silent is chosen; the tone and the button
				// text then stay unchanged.
				if (data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) == null) {
					return;
				}
				uri = data.getParcelableExtra(
						RingtoneManager.EXTRA_RINGTONE_PICKED_URI).toString();
				Ringtone ringtone = RingtoneManager.getRingtone(this,
						Uri.parse(uri));
				// The button shows the ringtone's title, and saveAll stores that shown text as the
				// clock's tone.
				String name = ringtone.getTitle(this);
				setToneBtn.setText(name);
			}
			break;
		}
	}

	private void saveAll() {
		// 保存设置
		if (eventEt.getText().toString().length() <= 0) {
			Toast.makeText(CustomAlarmClockActivity.this,
					R.string.pls_input_event, Toast.LENGTH_SHORT).show();
		} else {
			itemName = eventEt.getText().toString();

			// 用户自定义，直接存取数据库，根据type判断
			clock = new ClockInfo();
			clock.setAlertTime(timeBtn.getText().toString());
			clock.setType(type);
			clock.setModel(model);
			// A saved custom clock always has position 0 and checked state 1, and its row is keyed
			// by model, index and position 0.
			clock.setPosition(0);
			clock.setIndex(index);
			clock.setTitle(itemName);
			clock.setDelayTime(period[type - 1]);
			clock.setCheckedState(1);
			clock.setTone(setToneBtn.getText().toString());
			helper.saveOrUpdate(clock, model, index, 0);
			// Order matters: the system alarms of the old rows are cancelled by their old request
			// codes before addAlrams rewrites the rows, and sendAlams then reads the new rows.
			cancleAlams();
			addAlrams();
			sendAlams();
			// finish only schedules the close, so the statistics event below still runs.
			finish();

			// 统计自定义闹钟设置
			MobclickAgent.onEvent(CustomAlarmClockActivity.this, "t_4_1");
		}
	}

	/**
	 * 取消闹铃
	 */
	private void cancleAlams() {
		Cursor c = helper.findAlarms(model, index + "");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// Same component and request code as in sendAlams; extras take no part in
					// PendingIntent matching, so this cancel reaches the alarm set there.
					Intent sender = new Intent(this, AlarmReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					alermManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	/**
	 * Asks whether to save: confirming runs saveAll with its name check, and cancelling closes
	 * without saving.
	 */
	private void quit() {
		new AlertDialog.Builder(CustomAlarmClockActivity.this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.sure_to_save_alarm)
				.setPositiveButton(R.string.ensure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveAll();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 is the every-day type, which needs no date, so the date button and its
		// divider are hidden.
		if (position == 1) {
			dateBtn.setVisibility(View.GONE);
			dividerTv.setVisibility(View.GONE);
		} else {
			dateBtn.setVisibility(View.VISIBLE);
			dividerTv.setVisibility(View.VISIBLE);
		}
		// Every type except every-day shows its period slot, so the text last picked or loaded for
		// that type comes back when the user switches to it.
		switch (position) {
		case 0:
			type = TYPE_ONEDAY;
			dateBtn.setText(period[type - 1]);
			break;

		case 1:
			type = TYPE_EVERYDAY;
			break;

		case 2:
			type = TYPE_EVERYWEEK;
			dateBtn.setText(period[type - 1]);
			break;

		case 3:
			type = TYPE_EVERYMONTH;
			dateBtn.setText(period[type - 1]);
			break;

		case 4:
			type = TYPE_EVERYYEAR;
			dateBtn.setText(period[type - 1]);
			break;

		case 5:
			type = TYPE_CUSTOMIZE;
			dateBtn.setText(period[type - 1]);
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
