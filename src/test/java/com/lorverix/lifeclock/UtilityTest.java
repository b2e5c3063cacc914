package com.lorverix.lifeclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.util.Utility;

/** The rules under the alarms: weekday and month texts, and the next alarm times they give. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	/**
	 * 604,800,000 ms. The L keeps the product in long.
	 */
	private static final long WEEK = 7 * 24 * 3600 * 1000L;

	/** The week dialog's picks (R.array.week labels) written as a repeat text and read back as weekdays 1..7. */
	@Test
	public void weekdayPicksRoundTripThroughTheRepeatText() throws Exception {
		Application app = Host.setUp();
		List<String> week = Arrays.asList(app.getResources().getStringArray(R.array.week));
		List<List<String>> picks = Arrays.asList(Arrays.asList(week.get(0), week.get(2), week.get(6)), week.subList(0, 5),
				week, new ArrayList<String>());
		// An empty pick writes as every day and reads back as all seven days.
		long[][] days = { { 1, 3, 7 }, { 1, 2, 3, 4, 5 }, { 1, 2, 3, 4, 5, 6, 7 }, { 1, 2, 3, 4, 5, 6, 7 } };
		for (int i = 0; i < picks.size(); i++)
			assertArrayEquals(picks.get(i).toString(), days[i], Utility.parseDateWeeks(app, Utility.formatDate(app, picks.get(i))));
		assertEquals(app.getString(R.string.everyday), Utility.formatDate(app, new ArrayList<String>()));
		assertArrayEquals(new long[] { 7 }, Utility.parseDateWeeks(app, week.get(6)));
		// a typed text with a label that is no weekday keeps the weekdays named, with no day 0
		assertArrayEquals(new long[] { 1, 3 }, Utility.parseDateWeeks(app, "星期一、三"));
		assertArrayEquals(new long[] { 1, 2, 3, 4, 5 }, Utility.parseDateWeeks(app, app.getString(R.string.working_day)));
	}

	@Test
	public void nextAlarmTimesFallOnThePickedWeekdaysWithinAWeek() throws Exception {
		Application app = Host.setUp();
		long now = System.currentTimeMillis();
		List<Long> times = Utility.getNextAlarmTime(app, "星期一 三 日", "07:30");
		List<Integer> weekdays = new ArrayList<Integer>();
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < times.size(); i++) {
			// Each time is after now, no more than a week ahead, and later than the one before.
			assertTrue(times.get(i) > now && times.get(i) <= now + WEEK);
			assertTrue(i == 0 || times.get(i) > times.get(i - 1));
			c.setTimeInMillis(times.get(i));
			assertEquals("07:30", String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			weekdays.add(c.get(Calendar.DAY_OF_WEEK));
		}
		assertEquals(3, weekdays.size());
		assertTrue(weekdays.containsAll(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SUNDAY)));
	}

	/** "每月28日": the 28th of each month this year; the list puts a monthly clock at the first one to come. */
	@Test
	public void monthTextsGiveTheDaysOfTheYearAndTheListTheNextOne() throws Exception {
		Application app = Alarms.setUp(false);
		int year = Calendar.getInstance().get(Calendar.YEAR);
		List<Long> monthly = Utility.getNextMonthAlert(app, "每月28日", "08:00");
		assertEquals(12, monthly.size());
		Calendar c = Calendar.getInstance();
		for (int m = 0; m < 12; m++) {
			c.setTimeInMillis(monthly.get(m));
			// Calendar.MONTH counts from 0, so m 0..11 is January to December. Hours and minutes
			// are unpadded, as in "8:0".
			assertEquals(year + "-" + m + "-28 8:0", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-"
					+ c.get(Calendar.DATE) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
		}

		ClockInfo clock = new ClockInfo();
		clock.setTitle("房租");
		clock.setType(4);
		clock.setDelayTime("每月28日");
		clock.setAlertTime("08:00");
		new DataHelper(app).saveOrUpdate(clock, "自定义闹钟", 0, 0);
		// If all twelve 28ths have passed, the expected time is a year after the first, next
		// January's. Times are compared in whole minutes.
		long next = monthly.get(0) + 365 * 24 * 3600 * 1000L;
		for (long t : monthly)
			if (t > System.currentTimeMillis()) {
				next = t;
				break;
			}
		assertEquals(next / 60000, new DataHelper(app).findAlertTimes().get(0).getAlertTimeInMillis() / 60000);
	}

	/** A weekly dose saved with a typed day text that names no weekday: the clock list still loads. */
	@Test
	public void aDayTextWithNoWeekdayLeavesTheListWorking() throws Exception {
		Application app = Alarms.setUp(false);
		ClockInfo dose = new ClockInfo();
		dose.setTitle("维生素");
		dose.setType(2);
		dose.setCheckedState(2);
		dose.setDelayTime("一");
		dose.setAlertTime("09:00");
		new DataHelper(app).saveOrUpdate(dose, "服药提醒", 0, 3);
		// The day text "一" gives no alert time, and findAlertTimes must return an empty list
		// rather than fail.
		assertTrue(new DataHelper(app).findAlertTimes().isEmpty());
	}
}
