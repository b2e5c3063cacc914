/*
 * Shows one alarm clock passed in as a serializable "clock" extra and lets the user edit, delete
 * or switch it on and off. Switching off or deleting cancels its AlarmManager broadcasts, and
 * switching on schedules them again. Both paths read the clock's alarm rows through the shared
 * DataHelper. The PendingIntent request code comes from column 0 of those rows, so cancelling and
 * scheduling match the same entries. Every button closes the screen.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;

public class AlarmDetailActivity extends Activity implements View.OnClickListener {

	private TextView eventTv, intervalTv, timeTv,titleTv;
	private Button editBtn, delBtn, closeBtn,backBtn,menuBtn;
	/**
	 * Set only when the intent has extras. Its index, model, title and checked state drive each
	 * button.
	 */
	private ClockInfo clock;
	private DataHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_detail);
		eventTv = (TextView) findViewById(R.id.detail_tv_event);
		intervalTv = (TextView) findViewById(R.id.detail_tv_interval);
		timeTv = (TextView) findViewById(R.id.detail_tv_time);
		titleTv = (TextView) findViewById(R.id.subtopbar_tv_title);
		editBtn = (Button) findViewById(R.id.detail_btn_edit);
		delBtn = (Button) findViewById(R.id.detail_btn_del);
		closeBtn = (Button) findViewById(R.id.detail_btn_close);
		backBtn=(Button) findViewById(R.id.subtopbar_btn_back);
		menuBtn=(Button) findViewById(R.id.subtopbar_btn_menu);

		titleTv.setText(getString(R.string.alarm_detail));
		menuBtn.setVisibility(View.GONE);

		editBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		helper = new DataHelper(this);

		if (getIntent().getExtras() != null) {
			clock = (ClockInfo) getIntent().getSerializableExtra("clock");
			eventTv.setText(helper.shownTitle(clock));
			// The delay text can hold several lines, and only the first is shown.
			String[] delayTimes = clock.getDelayTime().split("\n");
			intervalTv.setText(delayTimes[0]);
			timeTv.setText(clock.getAlertTime());

			// checked state 1 means the alarm is currently on
			if(clock.getCheckedState()==1){
				closeBtn.setText(R.string.close);
			}else{
				closeBtn.setText(R.string.open);
			}


		}
	}

	@Override
	public void onClick(View v) {

		// Carries the list position, title and action for the edit screen. Only the edit case
		// starts it; other cases just finish.
		Intent intent = new Intent();

		intent.putExtra("position", clock.getIndex());
		intent.setAction("com.lorverix.clock");
		intent.putExtra("itemName", clock.getTitle());
		switch (v.getId()) {
		case R.id.detail_btn_edit:
			// Model names are compared with the app's own strings, so the editor chosen follows
			// the current string resources.
			if (clock.getModel().equals(getString(R.string.health_office))) {
				intent.setClass(this, HealthOffice.class);
			} else if (clock.getModel().equals(getString(R.string.sport))) {
				intent.setClass(this, SportsActivity.class);
			} else if (clock.getModel().equals(getString(R.string.mycare))) {
				intent.setClass(this, MyCareActivity.class);
			} else if (clock.getModel().equals(getString(R.string.medicine))) {
				intent.setClass(this, MedicineActivity.class);
			} else if (clock.getModel().equals(
					getString(R.string.custom_alarmclock))) {
				intent.setClass(this, CustomAlarmClockActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.detail_btn_del:
			// the first built-in health office alarms cannot be deleted
			if (clock.getIndex() < 5
					&& clock.getModel().equals(
							getString(R.string.health_office))) {
				android.widget.Toast.makeText(this, R.string.del_alert,
						Toast.LENGTH_SHORT).show();
			} else {
				// Cancels the broadcasts while the clock's rows can still be read through helper,
				// before the deletes below.
				cancleAlams(clock);
				helper.deleteAlarmClockInPosition(clock.getModel(),clock.getTitle(),clock.getPosition());
				// Custom alarms are also removed from the alarm table by index and model.
				if (clock.getModel().equals(getString(R.string.custom_alarmclock)))
					helper.deleteAlarm(clock.getIndex(), clock.getModel());
			}
			break;
		case R.id.detail_btn_close:
			// State 1 is on and 2 is off. The new state is saved before cancelling or scheduling,
			// and the button label flips to the opposite action.
			if((clock.getCheckedState()==1)){
				clock.setCheckedState(2);
				closeBtn.setText(R.string.open);
				helper.saveCheckedState(clock);
				cancleAlams(clock);
			}else{
				clock.setCheckedState(1);
				closeBtn.setText(R.string.close);
				helper.saveCheckedState(clock);
				sendAlams(clock);
			}

			break;
		case R.id.subtopbar_btn_back:
			finish();
			break;
		default:
			break;
		}

		// Runs after every case, so the screen also closes after a toggle or a refused delete.
		finish();

	}

	/**
	 * PendingIntent matching ignores extras. A bare intent for AlarmReceiver with request code
	 * c.getInt(0) therefore finds the one sendAlams registered with extras.
	 */
	private void cancleAlams(ClockInfo clock) {
		Cursor c = helper.findClockAlarms(clock);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Intent sender = new Intent(this, AlarmReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alermManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alermManager.cancel(pendingIntent);
				} while (c.moveToNext());
			}
			c.close();
		}
	}
	/**
	 * Schedules one repeating wake-up per alarm row of the clock. Column 1 is the first alert time
	 * in milliseconds and column 2 is the repeat interval.
	 */
	public void sendAlams(ClockInfo clock) {
		Cursor c = helper.findClockAlarms(clock);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long alertDate = c.getLong(1);
					// Steps a past start forward by whole intervals. For example, a start 90
					// minutes ago with a 60-minute interval is stepped twice and lands 30 minutes
					// ahead.
					while (alertDate < System.currentTimeMillis())
						alertDate += c.getLong(2);

					// FLAG_UPDATE_CURRENT replaces the extras of any pending intent already held
					// under this request code.
					Intent sender = helper.putAlarmExtras(new Intent(this, AlarmReceiver.class), c);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							this, c.getInt(0), sender,
							PendingIntent.FLAG_UPDATE_CURRENT);

					AlarmManager alermManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

					// RTC_WAKEUP uses wall-clock time and wakes the device when due.
					alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
							alertDate, c.getLong(2), pendingIntent);

				} while (c.moveToNext());
			}
			c.close();
		}
	}
}
