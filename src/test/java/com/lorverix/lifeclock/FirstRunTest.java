/*
 * Tests the first start of the main screen, which opens the alarm setup screen once. The "open"
 * test ticks four project rows, removes the alarm sound and opens. It then checks the saved drink
 * clocks against the preset times and the weekly repeating alarms. It also checks that the main
 * list shows the drink entry and that a second start opens no setup screen. The "later" test
 * checks that no clocks, no alarms and no list are left behind.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Resource;

/** The first start offers the health projects; "open" saves and schedules them, "later" nothing. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * Takes the intent the main screen fired at start, asserts it targets the setup screen, and
	 * builds that screen from the same intent so its extras carry over.
	 */
	private SetAlarmActivity setupScreen(ActivityController<MainActivity> main) {
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SetAlarmActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(SetAlarmActivity.class, next).setup().get();
	}

	@Test
	public void openSavesTheTickedProjectsWithWeeklyAlarmsOnlyOnce() throws Exception {
		Application app = Alarms.setUp(true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SetAlarmActivity setup = setupScreen(main);
		// Clicks each of the four project rows before the open button reads their state.
		for (int row : new int[] { R.id.custom_ll_relax, R.id.custom_ll_eyes, R.id.custom_ll_walk, R.id.custom_ll_rest })
			setup.findViewById(row).performClick();
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, null); // a phone with no alarm sound
		setup.findViewById(R.id.custom_btn_open).performClick();
		assertTrue(setup.isFinishing());

		// Each saved drink clock must match its preset by position: time, the repeat label and
		// checked state 1, joined by spaces.
		List<ClockInfo> clocks = new DataHelper(app).findAlertTimes(app.getString(R.string.drink));
		assertEquals(Resource.everydayDrink.length, clocks.size());
		for (int i = 0; i < clocks.size(); i++)
			assertEquals(Resource.everydayDrink[i] + " 每天 1", clocks.get(i).getAlertTime() + " "
					+ clocks.get(i).getDelayTime() + " " + clocks.get(i).getCheckedState());
		// every preset time on each of the seven weekdays, first within the coming week, then weekly
		List<ScheduledAlarm> alarms = Alarms.scheduled(app, app.getString(R.string.have_a_drink));
		// Equal counts mean the drink alarms make up the whole of what the AlarmManager shadow
		// holds.
		assertEquals(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size(), alarms.size());
		long now = System.currentTimeMillis();
		Set<String> slots = new HashSet<String>();
		Calendar c = Calendar.getInstance();
		for (ScheduledAlarm a : alarms) {
			assertEquals(AlarmManager.INTERVAL_DAY * 7, a.interval);
			// The first trigger may lie up to a minute in the past, as slack for time spent in the
			// test, and at most one week ahead.
			assertTrue(a.triggerAtTime > now - 60000 && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY * 7);
			c.setTimeInMillis(a.triggerAtTime);
			// Each alarm becomes a weekday plus HH:MM key, such as "2 08:30"; the set drops
			// repeats.
			slots.add(c.get(Calendar.DAY_OF_WEEK) + String.format(" %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		}
		// With, say, 5 preset times this needs 35 distinct slots, so no weekday or time is missing
		// or doubled.
		assertEquals(7 * Resource.everydayDrink.length, slots.size());

		// The main screen is paused and resumed before its list is read.
		main.pause().resume();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(Alarms.row(list, app.getString(R.string.drink)) != null);
		main.pause().stop().destroy();

		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		// A fresh main screen starts nothing, so the setup screen is offered only on the very
		// first start.
		assertNull(shadowOf(again.get()).getNextStartedActivity());
		again.pause().stop().destroy();
	}

	@Test
	public void laterSavesNothing() throws Exception {
		Application app = Alarms.setUp(true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		SetAlarmActivity setup = setupScreen(main);
		setup.findViewById(R.id.custom_btn_latter).performClick();
		assertTrue(setup.isFinishing());
		// Declining leaves zero clocks under the health project label.
		assertEquals(0, new DataHelper(app).getClockCount(app.getString(R.string.health_office)));
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		main.pause().resume();
		// With nothing saved, the main list stays hidden.
		assertEquals(View.GONE, main.get().findViewById(R.id.main_down).getVisibility());
		main.pause().stop().destroy();
	}
}
