/*
 * Opens AlarmDetailActivity the way a user would. detail() cycles MainActivity, taps the front
 * view of the row showing the event, and builds the detail screen from the started intent. Each
 * test seeds alarms through Alarms helpers and presses the detail buttons. It then checks the
 * stored clocks through DataHelper and the scheduled alarms through Alarms.scheduled, and destroys
 * MainActivity at the end.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import com.lorverix.lifeclock.data.ClockDBHelper;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;

/** A row's detail screen shows the alarm; edit, delete, close and open act on it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailTest {

	/**
	 * Kept as a controller so detail() can pause and resume the activity and each test can destroy
	 * it at the end.
	 */
	private ActivityController<MainActivity> main;

	/** The detail screen opened by tapping the front of the row showing this event. */
	private AlarmDetailActivity detail(String event) {
		// Pause and resume before every lookup, so each detail screen is opened from the list as
		// it stands after the previous step.
		main.pause().resume();
		Alarms.row((ListView) main.get().findViewById(R.id.main_down), event).findViewById(R.id.swipelist_frontview).performClick();
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AlarmDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AlarmDetailActivity.class, next).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks edit and builds the editor it starts. */
	private static Activity edit(AlarmDetailActivity d, Class<? extends Activity> editor) {
		d.findViewById(R.id.detail_btn_edit).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(editor.getName(), next.getComponent().getClassName());
		// Pressing edit finishes the detail screen as it starts the editor.
		assertTrue(d.isFinishing());
		return Robolectric.buildActivity(editor, next).setup().get();
	}

	@Test
	public void presetHealthProjectShowsEditsAndRefusesDelete() throws Exception {
		Application app = Alarms.setUp(false);
		Alarms.healthProjects(4);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		String sleep = app.getString(R.string.slp);
		AlarmDetailActivity d = detail(sleep);
		assertEquals(sleep, text(d, R.id.detail_tv_event));
		// The sleep preset shows an every-day interval at 22:30, and its button offers close.
		assertEquals("每天", text(d, R.id.detail_tv_interval));
		assertEquals("22:30", text(d, R.id.detail_tv_time));
		assertEquals(app.getString(R.string.close), text(d, R.id.detail_btn_close));
		// Delete is refused for a preset health project: a toast appears and the health office
		// keeps its one clock.
		d.findViewById(R.id.detail_btn_del).performClick();
		assertEquals(app.getString(R.string.del_alert), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new DataHelper(app).getClockCount(app.getString(R.string.health_office)));

		// A new detail screen is needed because edit finishes the previous one. The editor shows
		// the project's name and a single time, the one the detail screen showed.
		Activity office = edit(detail(sleep), HealthOffice.class);
		assertEquals(sleep, text(office, R.id.office_tv_name));
		Adapter times = ((GridView) office.findViewById(R.id.office_gv)).getAdapter();
		assertEquals(1, times.getCount());
		assertEquals("22:30", ((ClockInfo) times.getItem(0)).getAlertTime());
		main.pause().stop().destroy();
	}

	@Test
	public void customAlarmClosesOpensEditsAndDeletes() throws Exception {
		Application app = Alarms.setUp(false);
		Alarms.customEveryday("开会", "09:00");
		DataHelper h = new DataHelper(app);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Closing sets the clock's checked state to 2 and cancels all its scheduled alarms;
		// opening below sets it back to 1.
		detail("开会").findViewById(R.id.detail_btn_close).performClick();
		assertEquals(2, h.findClock("自定义闹钟", 0).getCheckedState());
		assertEquals(0, Alarms.scheduled(app, "开会").size());
		// opened when its rows were stored over two weeks ago: each alarm comes at its next time still ahead
		ClockDBHelper.getInstance(app).getWritableDatabase().execSQL("update alarm set alert_date = alert_date - 15 * 86400000");
		AlarmDetailActivity d = detail("开会");
		assertEquals(app.getString(R.string.open), text(d, R.id.detail_btn_close));
		d.findViewById(R.id.detail_btn_close).performClick();
		assertEquals(1, h.findClock("自定义闹钟", 0).getCheckedState());
		// Opening schedules seven alarms again, each after the current time.
		assertEquals(7, Alarms.scheduled(app, "开会").size());
		for (ScheduledAlarm a : Alarms.scheduled(app, "开会"))
			assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());

		// The custom alarm editor opens with the stored name and time.
		Activity editor = edit(detail("开会"), CustomAlarmClockActivity.class);
		assertEquals("开会", text(editor, R.id.alarm_et_name));
		assertEquals("09:00", text(editor, R.id.alarm_btn_time));

		// Delete removes the clock, its alarm rows and its scheduled alarms.
		detail("开会").findViewById(R.id.detail_btn_del).performClick();
		assertEquals(0, h.getClockCount("自定义闹钟"));
		assertEquals(0, h.findAlarms("自定义闹钟", "0").getCount());
		assertEquals(0, Alarms.scheduled(app, "开会").size());
		main.pause().stop().destroy();
	}

	/** A medicine alarm switched off in the list and opened on its detail screen rings with its full text again. */
	@Test
	public void medicineAlarmOpenedAgainKeepsItsText() throws Exception {
		Application app = Alarms.setUp(false);
		// Saves a medicine directly from its editor at position 3, without going through the add
		// screen.
		Alarms.medicine(new Intent().putExtra("position", 3), "钙片").findViewById(R.id.subtopbar_btn_menu).performClick();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		// The row's switch turns the alarm off.
		Alarms.row(list, "钙片").findViewById(R.id.main_alarm_switch).performClick();
		ShadowPendingIntent.reset(); // opened again with PendingIntents made anew, as after a reboot
		Alarms.row(list, "钙片").findViewById(R.id.swipelist_frontview).performClick();
		// With the alarm off, the detail screen's close button opens it again.
		Robolectric.buildActivity(AlarmDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get()
				.findViewById(R.id.detail_btn_close).performClick();
		// One alarm is scheduled again, carrying the full text with the medicine's name.
		assertEquals(1, Alarms.scheduled(app, "亲，你该吃药（钙片）").size());
		main.pause().stop().destroy();
	}
}
