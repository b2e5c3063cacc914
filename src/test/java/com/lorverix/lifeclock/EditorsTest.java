/*
 * Drives each alarm editor as the app opens it (from AddClockActivity's tabs, the detail screen,
 * or a bare intent). Each test then checks the rows DataHelper finds and the alarms the
 * AlarmManager shadow holds. grid opens an editor from a tab's grid and leaves add set for later
 * result delivery. pickTime, pickContact and deleteTime answer the dialogs and pickers the editors
 * raise. times turns scheduled alarms into sorted HH:mm strings, with the weekday first for weekly
 * ones, after checking each lies within one interval ahead. week builds the matching expected
 * list, so most checks compare two sorted lists.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.lorverix.lifeclock.data.DataHelper;

/** The alarm editors, opened as the app opens them, save their rows and schedule them. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	/**
	 * Intervals in milliseconds. WEEK also switches times to the weekday-prefixed format.
	 */
	static final long DAY = 86400000L, WEEK = 7 * DAY;
	/**
	 * The contact whose name and number the picker results resolve to in these tests.
	 */
	static final Uri CONTACT_1 = Uri.parse("content://com.android.contacts/contacts/1");
	Application app;
	DataHelper helper;
	/**
	 * Set by grid (or directly). gridView and the receiveResult calls read it, so grid must run
	 * before them.
	 */
	AddClockActivity add;
	/** An hour far from now, so no alarm of the test lies on the current minute. */
	final int h = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 6) % 24;

	@Before
	public void setUp() throws Exception {
		app = Alarms.setUp(false);
		helper = new DataHelper(app);
	}

	/** Opens AddClockActivity on a tab and taps a grid item (negative: from the end). */
	Intent grid(int tab, int pos) {
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		((ViewPager) add.findViewById(R.id.add_vp)).setCurrentItem(tab);
		ShadowLooper.idleMainLooper();
		GridView gv = gridView(tab);
		// A negative pos counts from the end: -1 with 4 items clicks item 3.
		gv.performItemClick(null, pos < 0 ? gv.getCount() + pos : pos, 0);
		// The editor the click started. The tests build that activity from this intent, as the app
		// would.
		return shadowOf(add).getNextStartedActivity();
	}

	GridView gridView(int tab) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the tab's fragment without holding the adapter.
		return (GridView) add.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.add_vp + ":" + tab).getView().findViewById(R.id.gridview);
	}

	static void pickTime(int hour, int minute) {
		// The caller must first have clicked a time field, or the latest dialog is not a
		// TimePickerDialog and the cast fails.
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the callbacks the positive button posted, so the editor shows the new time
		// before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	static void pickContact(Activity editor, int field, Uri contact) {
		editor.findViewById(field).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returns the contact URI the way the contacts app would, as an OK result to the pick
		// request.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String hm(int hour, int minute) {
		// Zero-padded, so hm(7, 5) is 07:05; this matches both the editors' text and times'
		// output.
		return String.format("%02d:%02d", hour, minute);
	}

	/**
	 * Each alarm lies ahead within one interval and repeats at that interval; their times, sorted,
	 * as "HH:mm", weekly ones as "DAY_OF_WEEK HH:mm".
	 */
	static List<String> times(List<ScheduledAlarm> alarms, long interval) {
		List<String> times = new ArrayList<String>();
		for (ScheduledAlarm a : alarms) {
			// Each trigger must lie in (now, now + interval]: a next occurrence, neither past nor
			// more than one repeat away.
			assertTrue(a.getTriggerAtMs() > System.currentTimeMillis());
			assertTrue(a.getTriggerAtMs() <= System.currentTimeMillis() + interval);
			assertEquals(interval, a.getIntervalMs());
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.getTriggerAtMs());
			// Weekly entries start with the DAY_OF_WEEK digit, 1 for Sunday to 7 for Saturday.
			// Sunday 09:00 becomes 1 09:00, so the sort orders by weekday first.
			times.add((interval == WEEK ? c.get(Calendar.DAY_OF_WEEK) + " " : "")
					+ hm(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		}
		Collections.sort(times);
		return times;
	}

	/** The weekly times at hour:minute on these days (all seven when none given). */
	static List<String> week(int hour, int minute, int... days) {
		List<String> times = new ArrayList<String>();
		// binarySearch needs days in ascending order, and every caller passes them that way. The
		// result comes out already sorted because d rises with the leading digit.
		for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++)
			if (days.length == 0 || Arrays.binarySearch(days, d) >= 0)
				times.add(d + " " + hm(hour, minute));
		return times;
	}

	@Test
	public void healthOfficePresetIsTimedSwitchedOnThenOff() {
		// Tab 0, item 0 is the preset whose name the next check reads.
		Intent edit = grid(0, 0);
		HealthOffice ho = Robolectric.buildActivity(HealthOffice.class, edit).setup().get();
		assertEquals("扭扭脖子", text(ho, R.id.office_tv_name));
		// Child 0 is the preset's first time cell.
		View cell = ((GridView) ho.findViewById(R.id.office_gv)).getChildAt(0);
		cell.findViewById(R.id.office_tv_time).performClick();
		pickTime(h, 15);
		cell.findViewById(R.id.office_btn_switch).performClick();
		ho.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertTrue(ho.isFinishing());
		// Each editor returns its own result code to AddClockActivity: 2 here, 4 for a sport, 3
		// for a new sport, 5 for care, 8 for medicine.
		assertEquals(2, shadowOf(ho).getResultCode());
		// The alarms are filed under the twist_neck text, not the preset's name.
		String snippet = app.getString(R.string.twist_neck);
		// A switched-on time repeats every day as seven weekly alarms.
		assertEquals(week(h, 15), times(Alarms.scheduled(app, snippet), WEEK));
		assertEquals(hm(h, 15), helper.findAlertTimes("扭扭脖子").get(0).getAlertTime());

		// reopened, the time shows switched on; switching it off cancels its alarms
		ho = Robolectric.buildActivity(HealthOffice.class, edit).setup().get();
		cell = ((GridView) ho.findViewById(R.id.office_gv)).getChildAt(0);
		assertEquals(hm(h, 15), ((TextView) cell.findViewById(R.id.office_tv_time)).getText().toString());
		// The saved time shows again when reopened; this second click switches it off.
		cell.findViewById(R.id.office_btn_switch).performClick();
		ho.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(0, Alarms.scheduled(app, snippet).size());
		assertEquals(2, helper.findAlertTimes("扭扭脖子", 2).size());
	}

	@Test
	public void sportPickedOnTheWheelGetsATime() {
		// The tab's last item leads to WheelActivity rather than to an editor.
		Intent toWheel = grid(1, -1);
		WheelActivity wheel = Robolectric.buildActivity(WheelActivity.class, toWheel).setup().get();
		// The wheel's result is handed back to add by hand, as the system would on return.
		wheel.findViewById(R.id.pwd_status).performClick();
		shadowOf(add).receiveResult(toWheel, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
		String bike = app.getString(R.string.bike);
		GridView gv = gridView(1);
		// The picked sport now appears in the grid, which has four items; item 2 is the picked
		// sport.
		assertEquals(4, gv.getCount());
		gv.performItemClick(null, 2, 0);
		SportsActivity sport = Robolectric.buildActivity(SportsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		assertEquals(bike, text(sport, R.id.office_tv_name));
		GridView times = (GridView) sport.findViewById(R.id.office_gv);
		times.getChildAt(0).findViewById(R.id.office_btn_switch).performClick(); // the "add" cell
		pickTime(h, 30);
		// After one time is added, child 1 is the add cell.
		times.getChildAt(1).findViewById(R.id.office_btn_switch).performClick();
		pickTime(h, 40);
		sport.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(4, shadowOf(sport).getResultCode());
		List<String> both = week(h, 30);
		// Two times give fourteen weekly alarms. Sorting the merged list puts it in the same order
		// times returns.
		both.addAll(week(h, 40));
		Collections.sort(both);
		assertEquals(both, times(Alarms.scheduled(app, bike), WEEK));
		gridView(1).performItemClick(null, 2, 0); // the first time switched off again
		sport = Robolectric.buildActivity(SportsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		((GridView) sport.findViewById(R.id.office_gv)).getChildAt(0).findViewById(R.id.office_btn_switch).performClick();
		sport.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(week(h, 40), times(Alarms.scheduled(app, bike), WEEK));
		gridView(1).performItemClick(null, 2, 0); // then deleted: the other one saved as it was
		sport = Robolectric.buildActivity(SportsActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		// Deleting the switched-off first time leaves the h:40 time's alarms and its row
		// untouched.
		deleteTime((GridView) sport.findViewById(R.id.office_gv), 0);
		sport.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(week(h, 40), times(Alarms.scheduled(app, bike), WEEK));
		assertEquals(1, helper.findAlertTimes(bike).size());
	}

	/** On a phone with no default ringtone every editor opens; a new sport (no edit action) is named, timed and saved. */
	@Test
	public void newSportOnAPhoneWithNoDefaultRingtone() {
		// No default ringtone set.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, null);
		// These editors are only opened, to show each starts with no ringtone set.
		Robolectric.buildActivity(HealthOffice.class, new Intent().putExtra("position", 5)).setup();
		Robolectric.buildActivity(MyCareActivity.class, new Intent().putExtra("position", 9)).setup();
		Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("position", 3)).setup();
		Robolectric.buildActivity(CustomAlarmClockActivity.class).setup();
		// A bare intent has no edit action, so this is a new, unnamed sport.
		SportsActivity sport = Robolectric.buildActivity(SportsActivity.class).setup().get();
		((EditText) sport.findViewById(R.id.office_et_event)).setText("跳绳");
		((GridView) sport.findViewById(R.id.office_gv)).getChildAt(0).findViewById(R.id.office_btn_switch).performClick(); // the "add" cell
		pickTime(h, 25);
		sport.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(3, shadowOf(sport).getResultCode());
		List<ScheduledAlarm> alarms = Alarms.scheduled(app, "跳绳");
		assertEquals(week(h, 25), times(alarms, WEEK));
		// With no ringtone set, the alarm's uri extra falls back to DEFAULT_RINGTONE_URI's string.
		assertEquals(Settings.System.DEFAULT_RINGTONE_URI.toString(),
				shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("uri"));
	}

	/** A long press on a time cell, right of its switch, and the delete confirmed. */
	static void deleteTime(GridView times, int cell) {
		View c = times.getChildAt(cell);
		// Presses 2 pixels inside the cell's right edge, right of its switch, at mid-height in the
		// grid's coordinates, so the long press hits the cell rather than the switch.
		Alarms.longPress(times, c.getRight() - 2, (c.getTop() + c.getBottom()) / 2f);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The long press must raise a confirmation dialog; OK on it deletes the time.
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A new health project of the user's with four times, the second one deleted, then the first and one added: the last two and the new one are left. */
	@Test
	public void healthProjectTimesDeletedByALongPress() {
		// The last item of tab 0 opens an editor for a new health project.
		HealthOffice ho = Robolectric.buildActivity(HealthOffice.class, grid(0, -1)).setup().get();
		((EditText) ho.findViewById(R.id.office_et_event)).setText("午休");
		GridView times = (GridView) ho.findViewById(R.id.office_gv);
		for (int m : new int[] { 10, 20, 30, 40 }) {
			times.getChildAt(times.getChildCount() - 1).findViewById(R.id.office_btn_switch).performClick(); // the "add" cell
			pickTime(h, m);
		}
		// Deletes the h:20 cell, leaving 10, 30 and 40, which are saved.
		deleteTime(times, 1);
		ho.findViewById(R.id.subtopbar_btn_menu).performClick();
		// Reopens the saved project through the edit action, position 5 and its name.
		ho = Robolectric.buildActivity(HealthOffice.class, new Intent(app, HealthOffice.class).setAction("com.lorverix.clock")
				.putExtra("position", 5).putExtra("itemName", "午休")).setup().get();
		times = (GridView) ho.findViewById(R.id.office_gv);
		// Deleting cell 0 drops h:10, leaving 30 and 40 before 50 is added.
		deleteTime(times, 0);
		times.getChildAt(times.getChildCount() - 1).findViewById(R.id.office_btn_switch).performClick(); // a new time takes a free number
		pickTime(h, 50);
		ho.findViewById(R.id.subtopbar_btn_menu).performClick();
		List<String> kept = week(h, 30);
		kept.addAll(week(h, 40));
		kept.addAll(week(h, 50));
		Collections.sort(kept);
		assertEquals(kept, times(Alarms.scheduled(app, "午休"), WEEK));
		assertEquals(3, helper.findAlertTimes("午休").size());
	}

	@Test
	public void myCareWithContactWeekdaysAndTone() {
		// The last item of tab 2 opens a new care item.
		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class, grid(2, -1)).setup().get();
		((EditText) care.findViewById(R.id.mycare_et_event)).setText("打电话");
		pickContact(care, R.id.mycare_et_contact, CONTACT_1);
		// The contact's name appears in the editor once the pick result is handled.
		assertEquals("张伟", text(care, R.id.mycare_tv_contacts));
		care.findViewById(R.id.mycare_btn_interval).performClick();
		ShadowLooper.idleMainLooper(); // the dialog's list shows every day ticked
		AlertDialog week = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's items run from Monday: leaving items 0 and 2 ticked gives Monday and
		// Wednesday, as the button text confirms.
		for (int day : new int[] { 1, 3, 4, 5, 6 }) // untick all but Monday and Wednesday
			week.getListView().performItemClick(null, day, day);
		week.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("星期一 三", text(care, R.id.mycare_btn_interval));
		care.findViewById(R.id.mycare_btn_time).performClick();
		pickTime(h, 5);
		care.findViewById(R.id.mycare_btn_setTone).performClick();
		Intent toTone = shadowOf(care).getNextStartedActivity();
		// A second tone, distinct from the default, so the check below shows the picked one is
		// used.
		Uri tone = Host.tone("content://media/internal/audio/media/7");
		shadowOf(care).receiveResult(toTone, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(5, shadowOf(care).getResultCode());
		// The contact's number is saved with the care item's title.
		assertEquals("13800138001", helper.findContactsByTitle("打电话").getNumber());
		List<ScheduledAlarm> alarms = Alarms.scheduled(app, "打电话");
		assertEquals(week(h, 5, Calendar.MONDAY, Calendar.WEDNESDAY), times(alarms, WEEK));
		Intent ring = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals("13800138001", ring.getStringExtra("number"));
		assertEquals(tone.toString(), ring.getStringExtra("uri"));

		// edited from the detail screen: another contact, Monday only
		AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
				new Intent(app, AlarmDetailActivity.class).putExtra("clock", helper.findAlertTimes().get(0))).setup().get();
		detail.findViewById(R.id.detail_btn_edit).performClick();
		care = Robolectric.buildActivity(MyCareActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals(hm(h, 5), text(care, R.id.mycare_btn_time));
		// A delete key clears the current contact before the second one is picked.
		care.findViewById(R.id.mycare_et_contact).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		pickContact(care, R.id.mycare_et_contact, Uri.parse("content://com.android.contacts/contacts/2"));
		care.findViewById(R.id.mycare_btn_interval).performClick();
		ShadowLooper.idleMainLooper();
		week = ShadowAlertDialog.getLatestAlertDialog();
		// Unticks item 2 (Wednesday), leaving Monday.
		week.getListView().performItemClick(null, 2, 2);
		week.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals("王芳", helper.findContactsByTitle("打电话").getName());
		// Editing replaces the saved row rather than adding one, and the alarms follow the new
		// contact's number.
		assertEquals(1, helper.findAlertTimes("打电话").size());
		alarms = Alarms.scheduled(app, "打电话");
		assertEquals(week(h, 5, Calendar.MONDAY), times(alarms, WEEK));
		assertEquals("13912345678", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("number"));
	}

	@Test
	public void medicinePresetByDayWithCustomTimeThenByWeek() {
		// Tab 3, item 0 is a medicine preset; its list's row 1 is the morning dose.
		Intent edit = grid(3, 0);
		MedicineActivity med = Robolectric.buildActivity(MedicineActivity.class, edit).setup().get();
		ListView lv = (ListView) med.findViewById(R.id.medicineItem_lv);
		assertEquals("早上", ((TextView) lv.getChildAt(1).findViewById(R.id.medicineItem_list_et_when)).getText().toString());
		lv.getChildAt(2).findViewById(R.id.medicineItem_list_cb).performClick(); // 中午 12:00
		// The footer's time field and checkbox add a dose at a time of the user's choosing.
		med.findViewById(R.id.medicine_foot_time).performClick();
		pickTime(h, 45);
		med.findViewById(R.id.medicine_foot_cb).performClick(); // a custom time row
		pickContact(med, R.id.medicine_et_patient, CONTACT_1);
		med.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(8, shadowOf(med).getResultCode());
		String title = "亲，你该提醒张伟吃药（降压药）";
		List<ScheduledAlarm> alarms = Alarms.scheduled(app, title);
		// A TreeSet sorts the two expected times the same way times does, so the strings compare
		// equal; daily doses repeat each DAY.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("12:00", hm(h, 45))).toString(), times(alarms, DAY).toString());
		assertEquals(4, helper.findClockInfos(app.getString(R.string.medicine), 0, 1).size());
		Intent ring = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals("medicine", ring.getStringExtra("project"));
		// No tone was picked, so the default ringtone URI set by AlarmFiringTest's style of setup
		// (Host.tone) is used.
		assertEquals("content://media/internal/audio/media/1", ring.getStringExtra("uri"));

		// reopened: the noon dose moved to h:55 replaces its alarm
		med = Robolectric.buildActivity(MedicineActivity.class, edit).setup().get();
		lv = (ListView) med.findViewById(R.id.medicineItem_lv);
		assertEquals(4, lv.getAdapter().getCount() - 2);
		lv.getChildAt(2).findViewById(R.id.medicineItem_list_tv_time).performClick();
		// Changing the noon dose to h:55 replaces its 12:00 alarm, as the next check shows.
		pickTime(h, 55);
		med.findViewById(R.id.subtopbar_btn_menu).performClick();
		assertEquals(Arrays.asList(hm(h, 45), hm(h, 55)), times(Alarms.scheduled(app, title), DAY));

		// by week: the daily alarms go, Monday's comes
		med = Robolectric.buildActivity(MedicineActivity.class, edit).setup().get();
		lv = (ListView) med.findViewById(R.id.medicineItem_lv);
		// Switches the editor to by-week doses; the idle lets the list rebuild before row 1 is
		// ticked.
		med.findViewById(R.id.medicine_btn_week).performClick();
		ShadowLooper.idleMainLooper();
		lv.getChildAt(1).findViewById(R.id.medicineItem_list_cb).performClick(); // 星期一 09:00
		((EditText) med.findViewById(R.id.medicine_foot_when)).setText("周三"); // names no weekday: no alarm
		med.findViewById(R.id.medicine_foot_cb).performClick();
		med.findViewById(R.id.subtopbar_btn_menu).performClick();
		alarms = Alarms.scheduled(app, title);
		// Only Monday's 09:00 alarm remains: the daily ones are cancelled, and the footer's text
		// names no weekday.
		assertEquals(week(9, 0, Calendar.MONDAY), times(alarms, WEEK));
	}

	@Test
	public void customOnceThenEditedFromDetail() {
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		// The customize button opens the custom editor with no edit action.
		add.findViewById(R.id.add_btn_customize).performClick();
		CustomAlarmClockActivity c = Robolectric.buildActivity(CustomAlarmClockActivity.class,
				shadowOf(add).getNextStartedActivity()).setup().get();
		((EditText) c.findViewById(R.id.alarm_et_name)).setText("体检");
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		c.findViewById(R.id.alarm_btn_date).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based like Calendar's, so the values pass through
		// unchanged.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		c.findViewById(R.id.alarm_btn_time).performClick();
		pickTime(h, 20);
		c.findViewById(R.id.alarm_btn_save).performClick();
		assertTrue(c.isFinishing());
		List<ScheduledAlarm> alarms = Alarms.scheduled(app, "体检");
		// A one-time alarm is scheduled with a 315360000000 ms (3650-day) interval; times checks
		// it fires once within that span.
		assertEquals(Arrays.asList(hm(h, 20)), times(alarms, 315360000000L));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		// The single alarm lands on the picked day, three days ahead.
		assertEquals(day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

		// the detail screen's edit opens it again; made daily, it replaces the single alarm
		AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
				new Intent(app, AlarmDetailActivity.class).putExtra("clock", helper.findAlertTimes().get(0))).setup().get();
		detail.findViewById(R.id.detail_btn_edit).performClick();
		c = Robolectric.buildActivity(CustomAlarmClockActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		assertEquals("体检", text(c, R.id.alarm_et_name));
		assertEquals(hm(h, 20), text(c, R.id.alarm_btn_time));
		((Spinner) c.findViewById(R.id.alarm_sp_type)).setSelection(1);
		ShadowLooper.idleMainLooper();
		c.findViewById(R.id.alarm_btn_save).performClick();
		// Saving from the detail screen edits the one row; it adds no second one.
		assertEquals(1, helper.getClockCount(app.getString(R.string.custom_alarmclock)));
		assertEquals(week(h, 20), times(Alarms.scheduled(app, "体检"), WEEK));
	}

	/** Weekly (default Monday, or a day picked), chosen weekdays: each weekday within the coming week. */
	@Test
	public void customWeeklyAndWeekdaysComeWithinAWeek() {
		// Type 2 is weekly, defaulting to Monday with no day picked. Picking item 6 gives Sunday.
		// Type 5 with items 1 and 3 gives Tuesday and Thursday, as items count from Monday.
		assertEquals(week(h, 50, Calendar.MONDAY), custom("周会", 2));
		assertEquals(week(h, 50, Calendar.SUNDAY), custom("礼拜", 2, 6));
		assertEquals(week(h, 50, Calendar.TUESDAY, Calendar.THURSDAY), custom("游泳", 5, 1, 3));
	}

	/** Saves a custom clock of spinner type at h:50, ticking these weekday items; its alarm times. */
	List<String> custom(String name, int type, int... days) {
		CustomAlarmClockActivity c = Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get();
		((EditText) c.findViewById(R.id.alarm_et_name)).setText(name);
		((Spinner) c.findViewById(R.id.alarm_sp_type)).setSelection(type);
		// The spinner change is applied on the looper, so it must be idled before the date button,
		// whose meaning depends on the type.
		ShadowLooper.idleMainLooper();
		if (days.length > 0) {
			c.findViewById(R.id.alarm_btn_date).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			for (int day : days)
				d.getListView().performItemClick(null, day, day);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		c.findViewById(R.id.alarm_btn_time).performClick();
		pickTime(h, 50);
		c.findViewById(R.id.alarm_btn_save).performClick();
		return times(Alarms.scheduled(app, name), WEEK);
	}

	/** Monthly and yearly from MonthPickActivity's texts; the list's next time is the earliest alarm. */
	@Test
	public void customMonthlyAndYearly() {
		long now = System.currentTimeMillis();
		// Type 3 is monthly, on the 28th; no time is picked, so the default 08:00 applies.
		List<ScheduledAlarm> monthly = monthPick("交房租", 3, 0, 28, "每月28日");
		// A monthly alarm is twelve alarms, one per month, each repeating yearly (365 days).
		assertEquals(Collections.nCopies(12, "08:00"), times(monthly, 365 * DAY));
		long first = monthly.stream().mapToLong(ScheduledAlarm::getTriggerAtMs).min().getAsLong();
		// The earliest is the next 28th, less than 32 days away.
		assertTrue(first < now + 32 * DAY);
		// The list's stored next time matches the earliest alarm to within a minute.
		assertEquals(first, helper.findAlertTimes().get(0).getAlertTimeInMillis(), 60000);

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 40);
		// Calendar.MONTH is 0-based, so m is the 1-based month the picker and the expected text
		// use.
		int m = day.get(Calendar.MONTH) + 1, d = day.get(Calendar.DATE);
		List<ScheduledAlarm> yearly = monthPick("纪念日", 4, m, d, m + "月" + d + "日");
		assertEquals(Arrays.asList("08:00"), times(yearly, 365 * DAY));
		Calendar expected = Calendar.getInstance();
		expected.set(Calendar.MONTH, m - 1);
		expected.set(Calendar.DATE, d);
		expected.set(Calendar.HOUR_OF_DAY, 8);
		expected.set(Calendar.MINUTE, 0);
		// A date already past this year moves forward 365 days. For example, if 40 days ahead
		// falls on 10 January and the current year's 10 January has passed, the expected time is
		// next year's.
		long at = expected.getTimeInMillis() < now ? expected.getTimeInMillis() + 365 * DAY : expected.getTimeInMillis();
		assertEquals(at, yearly.get(0).getTriggerAtMs(), 60000);
	}

	/**
	 * Sets the name and the spinner type, opens MonthPickActivity from the date button, sets the
	 * pickers, returns the picker's result to the editor, checks the date text and saves. It
	 * returns the name's scheduled alarms.
	 */
	List<ScheduledAlarm> monthPick(String name, int type, int month, int day, String text) {
		CustomAlarmClockActivity c = Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get();
		((EditText) c.findViewById(R.id.alarm_et_name)).setText(name);
		((Spinner) c.findViewById(R.id.alarm_sp_type)).setSelection(type);
		ShadowLooper.idleMainLooper();
		c.findViewById(R.id.alarm_btn_date).performClick();
		Intent toPick = shadowOf(c).getNextStartedActivity();
		MonthPickActivity pick = Robolectric.buildActivity(MonthPickActivity.class, toPick).setup().get();
		// Month 0 leaves the month picker untouched; the monthly case needs only a day.
		if (month > 0)
			((NumberPicker) pick.findViewById(R.id.month_np_month)).setValue(month);
		((NumberPicker) pick.findViewById(R.id.month_np_day)).setValue(day);
		pick.findViewById(R.id.month_btn_ok).performClick();
		// The picker's result is delivered by hand, as the system would on return.
		shadowOf(c).receiveResult(toPick, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals(text, text(c, R.id.alarm_btn_date));
		c.findViewById(R.id.alarm_btn_save).performClick();
		return Alarms.scheduled(app, name);
	}

	/** Back on a named medicine editor asks whether to save, and OK saves it; back on an empty one just closes it. */
	@Test
	public void backOnANamedMedicineAsksToSave() {
		MedicineActivity med = Alarms.medicine(new Intent().putExtra("position", 3), "钙片");
		// The back key is sent as a key up, so the editor's handling of the release decides what
		// happens.
		med.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(med.isFinishing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sure_to_save_alarm), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(med.isFinishing());
		// Confirming saves the medicine and schedules its single ticked dose.
		assertEquals(1, Alarms.scheduled(app, "亲，你该吃药（钙片）").size());
		// Position 4 with nothing typed: back closes with no question.
		med = Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("position", 4)).setup().get();
		med.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(med.isFinishing());
	}

	/** Saving a new item without its name keeps each editor open with its message, saving nothing. */
	@Test
	public void emptyNameKeepsTheEditorOpen() {
		Activity[] editors = {
				Robolectric.buildActivity(HealthOffice.class, new Intent().putExtra("position", 5)).setup().get(),
				Robolectric.buildActivity(MyCareActivity.class, new Intent().putExtra("position", 9)).setup().get(),
				Robolectric.buildActivity(MedicineActivity.class, new Intent().putExtra("position", 3)).setup().get(),
				Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get(),
				Robolectric.buildActivity(SportsActivity.class).setup().get() };
		// Parallel to editors: each editor's save control and the toast text it must show.
		int[] saves = { R.id.subtopbar_btn_menu, R.id.subtopbar_btn_menu, R.id.subtopbar_btn_menu, R.id.alarm_btn_save,
				R.id.subtopbar_btn_menu };
		int[] messages = { R.string.click_input_alarmtitle, R.string.click_input_alarmtitle, R.string.pls_input_medicine,
				R.string.pls_input_event, R.string.click_input_alarmtitle };
		for (int i = 0; i < editors.length; i++) {
			editors[i].findViewById(saves[i]).performClick();
			assertFalse(editors[i].isFinishing());
			assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
		}
		// No alert rows and no alarm rows were saved by any of the five attempts.
		assertTrue(helper.findAlertTimes().isEmpty());
		assertFalse(helper.findAlarms().moveToFirst());
	}
}
