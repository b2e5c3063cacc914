package com.lorverix.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;

/** Job 2: the main list's day sections and countdown, its switch and its delete button. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

	private static final int[] WEEK = { R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu,
			R.string.fri, R.string.sat };

	/** A custom clock as its editor saves it: type 1 once on a date, 2 every day. */
	private static void clock(DataHelper h, int index, String title, int type, String date, String time) {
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
		clock(h, 0, "soon", 2, "每天", String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE)));
		int[] days = { 400, 1, 3, 20, 100, 300 };
		for (int i = 0; i < days.length; i++) {
			Calendar d = Calendar.getInstance();
			d.add(Calendar.DATE, days[i]);
			clock(h, i + 1, "in" + days[i], 1, d.get(Calendar.YEAR) + "-" + (d.get(Calendar.MONTH) + 1) + "-" + d.get(Calendar.DATE), "12:00");
		}
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		List<View> rows = Alarms.rows((ListView) main.get().findViewById(R.id.main_down));

		List<String> events = new ArrayList<String>(), headers = new ArrayList<String>();
		for (View row : rows) {
			events.add(Alarms.text(row, R.id.main_alarm_event));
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
		assertTrue(headers.get(t).startsWith("明天") && headers.get(t).endsWith(tomorrow.get(Calendar.DATE) + "日"
				+ app.getString(WEEK[tomorrow.get(Calendar.DAY_OF_WEEK) - 1])));
		String remain = Alarms.text(rows.get(0), R.id.main_alarm_remain);
		assertTrue(remain, remain.matches("还剩(1小时5[89]|2小时0)分"));
		assertEquals(h.findClock("自定义闹钟", 3).getDelayTime(), Alarms.text(rows.get(2), R.id.main_alarm_remain));
		main.pause().stop().destroy();
	}

	@Test
	public void switchCancelsAndSetsAlarmsAndDeleteRemovesACustomAlarmOnly() throws Exception {
		Application app = Alarms.setUp(false);
		Alarms.healthProjects(4);
		Alarms.customEveryday("开会", "09:00");
		DataHelper h = new DataHelper(app);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		String sleep = app.getString(R.string.slp), sleepAlert = app.getString(R.string.sleep);

		Alarms.row(list, sleep).findViewById(R.id.main_alarm_del).performClick();
		assertEquals(app.getString(R.string.del_alert), ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		Alarms.row(list, "开会").findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(2, h.findClock("自定义闹钟", 0).getCheckedState());
		assertEquals(0, Alarms.scheduled(app, "开会").size());
		assertEquals("已关闭", Alarms.text(Alarms.row(list, "开会"), R.id.main_alarm_remain));
		Alarms.row(list, "开会").findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(1, h.findClock("自定义闹钟", 0).getCheckedState());
		assertEquals(7, Alarms.scheduled(app, "开会").size());

		// swiped left, the row's front view slides off its buttons; a tap on delete removes it
		View row = Alarms.shown(list, "开会"), front = row.findViewById(R.id.swipelist_frontview), del = row.findViewById(R.id.main_alarm_del);
		float y = row.getBottom() - front.getHeight() / 2f, x = ((View) del.getParent()).getLeft() + del.getLeft() + del.getWidth() / 2f;
		Alarms.drag(list, list.getWidth() * 0.9f, y, list.getWidth() * 0.2f, y);
		assertTrue(front.getTranslationX() + front.getWidth() < ((View) del.getParent()).getLeft() + row.findViewById(R.id.main_alarm_switch).getLeft());
		Alarms.drag(list, x, y, x, y);
		assertNull(Alarms.row(list, "开会"));
		assertEquals(0, h.getClockCount("自定义闹钟"));
		assertEquals(0, h.findAlarms("自定义闹钟", "0").getCount());
		assertEquals(0, Alarms.scheduled(app, "开会").size());

		// a preset switched off: its alarms cancelled, its saved repeat kept, gone from the list
		Alarms.row(list, sleep).findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(0, Alarms.scheduled(app, sleepAlert).size());
		ClockInfo saved = h.findAlertTimes(sleep).get(0);
		assertEquals(2, saved.getCheckedState());
		assertEquals("每天", saved.getDelayTime());
		main.pause().resume();
		assertEquals(View.GONE, list.getVisibility());
		main.pause().stop().destroy();
	}

	/** The custom editor numbers a new alarm past the ones left after a delete, overwriting none. */
	@Test
	public void newCustomAlarmAfterADeleteKeepsTheOthers() throws Exception {
		DataHelper h = new DataHelper(Alarms.setUp(false));
		clock(h, 1, "午休", 2, "每天", "12:30");
		Alarms.customEveryday("跑步", "18:00");
		assertEquals(2, h.getClockCount("自定义闹钟"));
		assertEquals(1, h.getClockCount("自定义闹钟", 2));
	}

	/** A care alarm is listed with the person's name; switched off, its alarms are cancelled and the list still opens. */
	@Test
	public void careAlarmSwitchedOff() throws Exception {
		Application app = Alarms.setUp(false);
		String father = app.getString(R.string.care_father);
		Intent edit = new Intent(app, MyCareActivity.class).setAction("com.lorverix.clock").putExtra("itemName", father);
		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class, edit).setup().get();
		care.findViewById(R.id.mycare_et_contact).performClick();
		shadowOf(care).receiveResult(shadowOf(care).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(7, Alarms.scheduled(app, father).size());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) main.get().findViewById(R.id.main_down);
		Alarms.row(list, father + "(张伟)").findViewById(R.id.main_alarm_switch).performClick();
		assertEquals(0, Alarms.scheduled(app, father).size());
		assertEquals(2, new DataHelper(app).findAlertTimes(father).get(0).getCheckedState());
		main.pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
	}
}
