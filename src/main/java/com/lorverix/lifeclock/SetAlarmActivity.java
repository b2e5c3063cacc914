/*
 * Dialog-style screen that turns on preset health reminders. Each of five rows toggles a checkbox;
 * pressing "open" runs loadData for every checked item, and "latter" closes without saving.
 * loadData builds clock entries from a fixed array of time strings, initData turns each into saved
 * alarm rows, helper.addAll stores the clocks, and sendAlarm reads the alarms back by title and
 * registers weekly repeating broadcasts to AlarmReceiver. initData depends on the clocks list that
 * loadData has just built, so that order must hold. Usage is reported to MobclickAgent in
 * onResume, onPause and for each clock entry created.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Resource;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SetAlarmActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private Button openBtn;

	private Button latterBtn;

	private CheckBox relaxCb;

	private CheckBox drinkCb;

	private CheckBox eyesCb;

	private CheckBox walkCb;

	private CheckBox restCb;

	private LinearLayout relaxLl;

	private LinearLayout drinkLl;

	private LinearLayout eyesLl;

	private LinearLayout walkLl;

	private LinearLayout restLl;

	private DataHelper helper;

	/**
	 * Rebuilt on each loadData call; initData reads it by index, so it must be filled before
	 * initData runs.
	 */
	private List<ClockInfo> clocks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the transparent theme applies to the inflated layout.
		setTheme(R.style.Transparent);
		setContentView(R.layout.custom_alarm);
		helper = new DataHelper(this);
		initView();
	}

	private void initView() {
		openBtn = (Button) findViewById(R.id.custom_btn_open);
		latterBtn = (Button) findViewById(R.id.custom_btn_latter);

		relaxCb = (CheckBox) findViewById(R.id.custom_cb_relax);
		drinkCb = (CheckBox) findViewById(R.id.custom_cb_drink);
		eyesCb = (CheckBox) findViewById(R.id.custom_cb_eyes);
		walkCb = (CheckBox) findViewById(R.id.custom_cb_walk);
		restCb = (CheckBox) findViewById(R.id.custom_cb_rest);

		relaxLl = (LinearLayout) findViewById(R.id.custom_ll_relax);
		drinkLl = (LinearLayout) findViewById(R.id.custom_ll_drink);
		eyesLl = (LinearLayout) findViewById(R.id.custom_ll_eyes);
		walkLl = (LinearLayout) findViewById(R.id.custom_ll_walk);
		restLl = (LinearLayout) findViewById(R.id.custom_ll_rest);

		relaxLl.setOnClickListener(this);
		drinkLl.setOnClickListener(this);
		eyesLl.setOnClickListener(this);
		walkLl.setOnClickListener(this);
		restLl.setOnClickListener(this);
		openBtn.setOnClickListener(this);
		latterBtn.setOnClickListener(this);

		relaxCb.setOnCheckedChangeListener(this);
		drinkCb.setOnCheckedChangeListener(this);
		eyesCb.setOnCheckedChangeListener(this);
		walkCb.setOnCheckedChangeListener(this);
		restCb.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping a row flips its checkbox; the state is only read when "open" is pressed.
		case R.id.custom_ll_relax:
			if (relaxCb.isChecked()) {
				relaxCb.setChecked(false);
			} else {
				relaxCb.setChecked(true);
			}
			break;
		case R.id.custom_ll_drink:
			if (drinkCb.isChecked()) {
				drinkCb.setChecked(false);
			} else {
				drinkCb.setChecked(true);
			}
			break;
		case R.id.custom_ll_eyes:
			if (eyesCb.isChecked()) {
				eyesCb.setChecked(false);
			} else {
				eyesCb.setChecked(true);
			}
			break;
		case R.id.custom_ll_walk:
			if (walkCb.isChecked()) {
				walkCb.setChecked(false);
			} else {
				walkCb.setChecked(true);
			}
			break;
		case R.id.custom_ll_rest:
			if (restCb.isChecked()) {
				restCb.setChecked(false);
			} else {
				restCb.setChecked(true);
			}
			break;
		// Checked items are handled one after another in a fixed order, with item indexes 0 to 4;
		// if none are checked, the screen just closes and nothing is saved.
		case R.id.custom_btn_open:
			if (relaxCb.isChecked()) {
				loadData(Resource.jzyjTimes,
						getString(R.string.twist_neck),
						getString(R.string.twist), 0);
			}
			if (drinkCb.isChecked()) {
				loadData(Resource.everydayDrink,
						getString(R.string.have_a_drink),
						getString(R.string.drink), 1);
			}
			if (eyesCb.isChecked()) {
				loadData(Resource.PROTECT_EYESIGHT,
						getString(R.string.let_eyes_rest),
						getString(R.string.eyes_rest), 2);
			}
			if (walkCb.isChecked()) {
				loadData(Resource.TAKE_A_WALK,
						getString(R.string.take_a_walk),
						getString(R.string.walk), 3);
			}
			if (restCb.isChecked()) {
				loadData(Resource.HAVE_A_GOOD_SLEEP,
						getString(R.string.sleep), getString(R.string.slp), 4);
			}
			finish();
			break;
		case R.id.custom_btn_latter:
			finish();
			break;
		default:
			break;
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

	/**
	 * Left empty; the checkbox states are only read in onClick.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Creates one ClockInfo per time string in project, all enabled, with position i and the
	 * item's index. For example, an array of three times gives positions 0, 1 and 2, all sharing
	 * one title.
	 */
	private void loadData(String[] project, String snippet, String title,
			int index) {
		clocks = new ArrayList<ClockInfo>();
		for (int i = 0; i < project.length; i++) {
			ClockInfo clockInfo = new ClockInfo();
			clockInfo.setAlertTime(project[i]);
			clockInfo.setCheckedState(1);
			clockInfo.setIndex(index);
			clockInfo.setPosition(i);
			clockInfo.setTitle(title);
			clockInfo.setModel(getString(R.string.health_office));
			clocks.add(clockInfo);
			// Called inside the loop, so three time strings log three events.
			MobclickAgent.onEvent(this, "t_1_1");
		}
		initData(clocks.size(), snippet, title);
		helper.addAll(clocks);
		sendAlarm(title);
	}

	/**
	 * For clock i, Utility returns its upcoming alert timestamps for the "everyday" repeat. Each
	 * becomes an AlarmInfo saved under (project, title, i, j). Here index is the clock's position
	 * in clocks, not the item index given to loadData.
	 */
	private void initData(int length, String snippet, String title) {
		for (int i = 0; i < length; i++) {
			// 获取此项目的提醒时间
			List<Long> alertTimes = Utility.getNextAlarmTime(this,
					getString(R.string.everyday), clocks.get(i)
							.getAlertTime());
			for (int j = 0; j < alertTimes.size(); j++) {
				AlarmInfo alarmInfo = new AlarmInfo();
				alarmInfo.setAlertTime(alertTimes.get(j).longValue());
				// Seven days, 604,800,000 ms, so each saved alarm fires weekly.
				alarmInfo.setIntervalTime(AlarmManager.INTERVAL_DAY * 7);
				alarmInfo.setSnippet(snippet);
				alarmInfo.setTitle(title);
				alarmInfo.setPosition(j);
				alarmInfo.setIndex(i);
				alarmInfo
						.setUri(Utility.defaultToneUri(this, RingtoneManager.TYPE_ALARM));
				alarmInfo.setProject(getString(R.string.health_office));
				helper.saveOrUpdateAlarm(alarmInfo,
						getString(R.string.health_office), title, i, j);
			}
		}
	}

	/**
	 * Reads the alarms stored for this title and schedules each one. Column 1 is taken as the
	 * alert time and column 0 as the PendingIntent request code.
	 */
	private void sendAlarm(String title) {
		Cursor cursor = helper.findProjectAlarms(title);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long alertDate = cursor.getLong(1);
					// A time already passed moves one week ahead; for example, one an hour ago
					// becomes 6 days 23 hours from now. Only one week is added.
					if (alertDate < System.currentTimeMillis()) {
						alertDate += AlarmManager.INTERVAL_DAY * 7;
					}
					Intent intent = new Intent(this, AlarmReceiver.class);
					intent.putExtra("title",
							cursor.getString(cursor.getColumnIndex("snippet")));
					intent.putExtra("uri",
							cursor.getString(cursor.getColumnIndex("uri")));
					// The request code from column 0 keeps each alarm's PendingIntent separate;
					// FLAG_UPDATE_CURRENT refreshes the extras when that code is scheduled again.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, cursor.getInt(0), intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, AlarmManager.INTERVAL_DAY * 7,
							pendingIntent);
				} while (cursor.moveToNext());
			}
			// Closed after the loop, including when the cursor has no rows.
			cursor.close();
		}
	}
}
