package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Job 7: after a reboot, AlarmInitReceiver schedules every stored alarm again, as it was. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Test
	public void bootSchedulesEveryStoredAlarmAgain() throws Exception {
		Application app = Alarms.setUp(false);
		String time = EditorsTest.hm((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 6) % 24, 0); // far from now
		Alarms.customEveryday("起床", time);
		CustomAlarmClockActivity once = Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get();
		((EditText) once.findViewById(R.id.alarm_et_name)).setText("体检"); // once, today
		((Button) once.findViewById(R.id.alarm_btn_time)).setText(time);
		once.findViewById(R.id.alarm_btn_save).performClick();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> before = alarms(am);
		assertEquals(8, before.size());
		for (ScheduledAlarm a : am.getScheduledAlarms()) // the phone goes off
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
		assertTrue(am.getScheduledAlarms().isEmpty());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(before, alarms(am));
	}

	/** Each scheduled alarm as "request code, title, start, interval", sorted. */
	static List<String> alarms(ShadowAlarmManager am) {
		List<String> alarms = new ArrayList<String>();
		for (ScheduledAlarm a : am.getScheduledAlarms())
			alarms.add(shadowOf(a.operation).getRequestCode() + " "
					+ shadowOf(a.operation).getSavedIntent().getStringExtra("title") + " " + a.getTriggerAtMs() + " "
					+ a.getIntervalMs());
		Collections.sort(alarms);
		return alarms;
	}
}
