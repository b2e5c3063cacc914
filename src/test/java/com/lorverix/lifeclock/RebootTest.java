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

import com.lorverix.lifeclock.data.ClockDBHelper;
import com.lorverix.lifeclock.data.DataHelper;

/** After a reboot, AlarmInitReceiver schedules the stored alarms of the switched-on clocks again, as they were. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

	@Test
	public void bootSchedulesEveryStoredAlarmAgain() throws Exception {
		Application app = Alarms.setUp(false);
		// Six hours ahead of the current hour, wrapping past midnight (at 20:xx it gives 02:00),
		// so the alarm is not about to pass during the test.
		String time = EditorsTest.hm((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 6) % 24, 0); // far from now
		Alarms.customEveryday("起床", time);
		CustomAlarmClockActivity once = Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get();
		((EditText) once.findViewById(R.id.alarm_et_name)).setText("体检"); // once, today
		((Button) once.findViewById(R.id.alarm_btn_time)).setText(time);
		once.findViewById(R.id.alarm_btn_save).performClick();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<String> before = alarms(am);
		assertEquals(8, before.size());
		// the rows were stored three intervals ago: at boot each comes at its next time still ahead
		ClockDBHelper.getInstance(app).getWritableDatabase().execSQL("update alarm set alert_date = alert_date - 3 * interval_time");
		Alarms.reboot(app);
		// Request codes, titles, start times and intervals must all come back unchanged.
		assertEquals(before, alarms(am));
	}

	/** Only switched-on clocks ring after a boot (none on is no fault), care and medicine alarms with the extras their editors give them. */
	@Test
	public void bootLeavesSwitchedOffAlarmsAndKeepsCareAndMedicineExtras() throws Exception {
		Application app = Alarms.setUp(false);
		// An empty set of switched-on clocks must not throw.
		Alarms.reboot(app); // with no clock switched on yet, nothing to schedule
		Alarms.customEveryday("开会", "09:00");
		Intent detail = new Intent(app, AlarmDetailActivity.class).putExtra("clock", new DataHelper(app).findAlertTimes().get(0));
		// Closing its detail screen leaves 开会 switched off, so the boot below must not schedule
		// it.
		Robolectric.buildActivity(AlarmDetailActivity.class, detail).setup().get().findViewById(R.id.detail_btn_close).performClick();
		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class, new Intent().putExtra("position", 9)).setup().get();
		((EditText) care.findViewById(R.id.mycare_et_event)).setText("问候妈妈");
		EditorsTest.pickContact(care, R.id.mycare_et_contact, EditorsTest.CONTACT_1);
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		MedicineActivity med = Alarms.medicine(new Intent().putExtra("position", 3), "钙片");
		EditorsTest.pickContact(med, R.id.medicine_et_patient, EditorsTest.CONTACT_1);
		med.findViewById(R.id.subtopbar_btn_menu).performClick();

		Alarms.reboot(app);
		assertEquals(0, Alarms.scheduled(app, "开会").size());
		Intent ring = shadowOf(Alarms.scheduled(app, "问候妈妈").get(0).operation).getSavedIntent();
		// The care alarm keeps its project and contact number across the boot.
		assertEquals("mycare 13800138001", ring.getStringExtra("project") + " " + ring.getStringExtra("number"));
		ring = shadowOf(Alarms.scheduled(app, "亲，你该提醒张伟吃药（钙片）").get(0).operation).getSavedIntent();
		assertEquals("medicine 13800138001", ring.getStringExtra("project") + " " + ring.getStringExtra("number"));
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
