/*
 * Checks MainActivity's list of alarms: how rows are ordered and grouped into day sections, the
 * remaining-time text, and what the switch and delete buttons do. Some rows are written straight
 * through DataHelper by clock(), others through the real editors via the Alarms helpers. Each test
 * checks both the saved rows and the AlarmManager shadow's scheduled alarms. Every test starts
 * from Alarms.setUp(false), so the database is fresh and the setup screen is marked as seen, and
 * it tears down the MainActivity controllers it builds.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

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

/** The main list's day sections and countdown, its switch and its delete button. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

	/**
	 * Weekday names indexed by Calendar.DAY_OF_WEEK - 1, so SUNDAY (1) maps to index 0.
	 */
	private static final int[] WEEK = { R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu,
			R.string.fri, R.string.sat };

	/** A custom clock as its editor saves it: type 1 once on a date, 2 every day. */
	private static void clock(DataHelper h, int index, String title, int type, String date, String time) {
		// Switched on is checked state 1 and off is 2, as the switch tests below read back.
		// delayTime carries either a y-M-d date or the everyday text.
		ClockInfo c = new ClockInfo();
		c.setTitle(title);
		c.setType(type);
		c.setDelayTime(date);
		c.setAlertTime(time);
		c.setCheckedState(1);
		h.saveOrUpdate(c, "自定义闹钟", index, 0);
	}

	@Test
	public void sectionsByDayAndCountdownOnTheNearest() throws Exception {
		Application app = Alarms.setUp(false);
		DataHelper h = new DataHelper(app);
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.HOUR_OF_DAY, 2);
		// Everyday at now plus two hours, cut to the minute. Depending on the seconds of now, the
		// remaining time is 1h58, 1h59 or 2h00, which is what the regex below allows.
		clock(h, 0, "soon", 2, "每天", String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));
		// The days are stored out of order to show the list sorts by time. 400 days is beyond the
		// last section, and the expected events show that row left out.
		int[] days = { 400, 1, 3, 20, 100, 300 };
		for (int i = 0; i < days.length; i++) {
			Calendar d = Calendar.getInstance();
			d.add(Calendar.DATE, days[i]);
			// Calendar.MONTH counts from 0, hence + 1. The date is written unpadded, for example
			// 2-5 rather than 02-05.
			clock(h, i + 1, "in" + days[i], 1, d.get(Calendar.YEAR) + "-" + (d.get(Calendar.MONTH) + 1) + "-" + d.get(Calendar.DATE), "12:00");
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Rows come from the adapter rather than on-screen children, so rows below the fold are
		// counted too.
		List<View> rows = Alarms.rows((ListView) main.get().findViewById(R.id.main_down));

		List<String> events = new ArrayList<String>(), headers = new ArrayList<String>();
		for (View row : rows) {
			events.add(Alarms.text(row, R.id.main_alarm_event));
			// Alarms.text returns null for a hidden view, so a non-null catalog marks the row that
			// opens a section.
			if (Alarms.text(row, R.id.catalog) != null)
				headers.add(Alarms.text(row, R.id.catalog));
		}
		assertEquals("[soon, in1, in3, in20, in100, in300]", events.toString());
		// a today section when the nearest falls today; tomorrow's header names tomorrow's date
		int t = headers.size() - 5;
		assertEquals("[七天以内, 一月以内, 半年以内, 一年以内]", headers.subList(t + 1, headers.size()).toString());
		assertTrue(t == 0 || t == 1 && headers.get(0).startsWith("今天"));
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Tomorrow's header ends with its day of month, 日, and the weekday name; for example the
		// 6th on a Friday ends in 6日 plus the fri string.
		assertTrue(headers.get(t).startsWith("明天") && headers.get(t).endsWith(tomorrow.get(Calendar.DATE) + "日"
				+ app.getString(WEEK[tomorrow.get(Calendar.DAY_OF_WEEK) - 1])));
		String remain = Alarms.text(rows.get(0), R.id.main_alarm_remain);
		assertTrue(remain, remain.matches("还剩(1小时5[89]|2小时0)分"));
		// Row 2 is in3, which clock saved at index 3. A row beyond tomorrow shows its stored date
		// in place of a countdown.
		assertEquals(h.findClock("自定义闹钟", 3).getDelayTime(), Alarms.text(rows.get(2), R.id.main_alarm_remain));
		main.pause().stop().destroy();
	}

	/** A by-day medicine dose whose time passed half an hour ago counts down to tomorrow's; deleted, it leaves no alarm. */
	@Test
	public void passedMedicineDoseCountsDownToTomorrowAndIsDeleted() throws Exception {
		Application app = Alarms.setUp(false);
		// Position 3 opens a new medicine editor; Alarms.medicine names it and ticks its first
		// dose, the list's child 1.
		MedicineActivity med = Alarms.medicine(new Intent().putExtra("position", 3), "钙片");
		((ListView) med.findViewById(R.id.medicineItem_lv)).getChildAt(1).findViewById(R.id.medicineItem_list_tv_time).performClick();
		Calendar ago = Calendar.getInstance();
		ago.add(Calendar.MINUTE, -30);
		// Half an hour ago makes today's dose already passed, so the next one is tomorrow. That
		// gives 23h30, or 23h28–29 once minute truncation and elapsed seconds come in.
		EditorsTest.pickTime(ago.get(Calendar.HOUR_OF_DAY), ago.get(Calendar.MINUTE));
		med.findViewById(R.id.subtopbar_btn_menu).performClick();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		String remain = Alarms.text(Alarms.row(list, "钙片"), R.id.main_alarm_remain);
		assertTrue(remain, remain.matches("还剩23小时(2[89]|30)分"));

		Alarms.row(list, "钙片").findViewById(R.id.main_alarm_del).performClick();
		// One second of idling lets the delete's pending main-thread work finish before the counts
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both counts are non-negative, so a sum of 0 proves the list is empty and the medicine's
		// alarm was cancelled.
		assertEquals(0, list.getAdapter().getCount() + Alarms.scheduled(app, "亲，你该吃药（钙片）").size());
		assertFalse(new DataHelper(app).findAlarms().moveToFirst());
		main.pause().stop().destroy();
	}

	@Test
	public void switchCancelsAndSetsAlarmsAndDeleteRemovesACustomAlarmOnly() throws Exception {
		Application app = Alarms.setUp(false);
		// Only project index 4 of the first-run setup stays ticked, so the list holds that preset
		// plus the custom alarm: two rows.
		Alarms.healthProjects(4);
		Alarms.customEveryday("开会", "09:00");
		DataHelper h = new DataHelper(app);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		String sleep = app.getString(R.string.slp), sleepAlert = app.getString(R.string.sleep);

		// Delete on a preset row only shows the del_alert toast; the row count stays at 2.
		Alarms.row(list, sleep).findViewById(R.id.main_alarm_del).performClick();
		assertEquals(app.getString(R.string.del_alert), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		Alarms.row(list, "开会").findViewById(R.id.main_alarm_switch).performClick();
		// The switch turns the row off (state 2), cancels all of its alarms, and the row shows 已关闭
		// in place of a countdown.
		assertEquals(2, h.findClock("自定义闹钟", 0).getCheckedState());
		assertEquals(0, Alarms.scheduled(app, "开会").size());
		assertEquals("已关闭", Alarms.text(Alarms.row(list, "开会"), R.id.main_alarm_remain));
		// switched on when its rows were stored over two weeks ago: each alarm comes at its next time still ahead
		ClockDBHelper.getInstance(app).getWritableDatabase().execSQL("update alarm set alert_date = alert_date - 15 * 86400000");
		Alarms.row(list, "开会").findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(1, h.findClock("自定义闹钟", 0).getCheckedState());
		// An everyday custom alarm is scheduled as seven weekly alarms, one per weekday.
		assertEquals(7, Alarms.scheduled(app, "开会").size());
		for (ScheduledAlarm a : Alarms.scheduled(app, "开会"))
			assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());

		// swiped left, the row's front view slides off its buttons; a tap on delete removes it
		View row = Alarms.shown(list, "开会"), front = row.findViewById(R.id.swipelist_frontview), del = row.findViewById(R.id.main_alarm_del);
		// y is the middle of the front view in list coordinates. x is the centre of the delete
		// button: its parent's left plus its own left plus half its width.
		float y = row.getBottom() - front.getHeight() / 2f, x = ((View) del.getParent()).getLeft() + del.getLeft() + del.getWidth() / 2f;
		// A swipe from 90% to 20% of the list width slides the front view left.
		Alarms.drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.2f, y);
		// The front view's right edge now lies left of the switch, so both buttons are uncovered
		// and can take the tap.
		assertTrue(front.getTranslationX() + front.getWidth() < ((View) del.getParent()).getLeft() + row.findViewById(R.id.main_alarm_switch).getLeft());
		// Equal start and end points make drag a plain tap.
		Alarms.drag(list, x, y, x, y);
		assertNull(Alarms.row(list, "开会"));
		assertEquals(0, h.getClockCount("自定义闹钟"));
		// The custom row's alarm rows are gone too, not just the clock row.
		assertEquals(0, h.findAlarms("自定义闹钟", "0").getCount());
		assertEquals(0, Alarms.scheduled(app, "开会").size());

		// a preset switched off: its alarms cancelled, its saved repeat kept, gone from the list
		Alarms.row(list, sleep).findViewById(R.id.main_alarm_switch).performClick();
		// The preset's alarms are filed under the sleep alert text, not under its list name.
		assertEquals(0, Alarms.scheduled(app, sleepAlert).size());
		ClockInfo saved = h.findAlertTimes(sleep).get(0);
		assertEquals(2, saved.getCheckedState());
		assertEquals("每天", saved.getDelayTime());
		main.pause().resume();
		// With the custom alarm deleted and the only preset off, the reloaded list has nothing to
		// show and is hidden.
		assertEquals(View.GONE, list.getVisibility());
		main.pause().stop().destroy();
	}

	/** The custom editor numbers a new alarm past the ones left after a delete, overwriting none. */
	@Test
	public void newCustomAlarmAfterADeleteKeepsTheOthers() throws Exception {
		DataHelper h = new DataHelper(Alarms.setUp(false));
		// This row sits at index 1 while index 0 is free. The editor's new row must take a number
		// that overwrites neither, and the count of 2 shows both remain.
		clock(h, 1, "午休", 2, "每天", "12:30");
		Alarms.customEveryday("跑步", "18:00");
		assertEquals(2, h.getClockCount("自定义闹钟"));
		assertEquals(1, h.getClockCount("自定义闹钟", 2));
	}

	/**
	 * A care alarm is listed with the person's name; switched off, its alarms are cancelled and the list still opens;
	 * switched on again, it rings with the person's number.
	 */
	@Test
	public void careAlarmSwitchedOff() throws Exception {
		Application app = Alarms.setUp(false);
		String father = app.getString(R.string.care_father);
		// The edit action with itemName opens the preset care item named by the care_father
		// string, not a new item.
		Intent edit = new Intent(app, MyCareActivity.class).setAction("com.lorverix.clock").putExtra("itemName", father);
		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class, edit).setup().get();
		care.findViewById(R.id.mycare_et_contact).performClick();
		// Answers the contact picker the click started with the first contact.
		shadowOf(care).receiveResult(shadowOf(care).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		// The care alarm repeats every day as seven weekly alarms.
		assertEquals(7, Alarms.scheduled(app, father).size());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		// The list shows the care item's name followed by the picked contact's name in
		// parentheses.
		Alarms.row(list, father + "(张伟)").findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(0, Alarms.scheduled(app, father).size());
		// The saved row is kept, switched off (state 2).
		assertEquals(2, new DataHelper(app).findAlertTimes(father).get(0).getCheckedState());
		ShadowPendingIntent.reset(); // switched on again with PendingIntents made anew, as after a reboot
		Alarms.row(list, father + "(张伟)").findViewById(R.id.main_alarm_switch).performClick();
		// The first alarm's saved intent shows what a ring would carry: the project tag and the
		// contact's number.
		Intent ring = shadowOf(Alarms.scheduled(app, father).get(0).operation).getSavedIntent();
		assertEquals("mycare 13800138001", ring.getStringExtra("project") + " " + ring.getStringExtra("number"));
		main.pause().stop().destroy();
		// A second MainActivity runs its whole lifecycle over the current rows, showing the list
		// still opens after the switching.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
	}

	/** A row slid open and then deleted on its detail screen leaves no other row drawn slid open. */
	@Test
	public void deletedOpenRowLeavesNoOtherOpen() throws Exception {
		Alarms.setUp(false);
		// Six and seven hours ahead (mod 24) both lie in the future, and 开会 comes an hour earlier.
		// For example, at 20h they become 02:00 and 03:00.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Alarms.customEveryday("开会", EditorsTest.hm((hour + 6) % 24, 0)); // the first row, then
		Alarms.customEveryday("跑步", EditorsTest.hm((hour + 7) % 24, 0));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		View row = Alarms.shown(list, "开会"), front = row.findViewById(R.id.swipelist_frontview);
		float y = row.getBottom() - front.getHeight() / 2f;
		// Slides the first row open, as in the swipe above.
		Alarms.drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.2f, y);
		// A tap on the slid-open front view opens the detail screen, whose intent is read next.
		front.performClick();
		Robolectric.buildActivity(AlarmDetailActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get()
				.findViewById(R.id.detail_btn_del).performClick();
		// Pause and resume reload the list without the deleted row; 跑步 moves into the slot the
		// open row held.
		main.pause().resume();
		// The 0 delta requires an exact translation of 0, so the row must be drawn fully closed.
		assertEquals(0, Alarms.shown(list, "跑步").findViewById(R.id.swipelist_frontview).getTranslationX(), 0);
		main.pause().stop().destroy();
	}
}
