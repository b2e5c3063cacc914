package com.lorverix.lifeclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import com.lorverix.lifeclock.data.ClockDBHelper;

/** Shared steps of the alarm tests (FirstRunTest, AlarmListTest, AlarmDetailTest, AddClockTest, EditorsTest, RebootTest). */
class Alarms {

	/** Host.setUp() on a fresh install's database; firstRun false marks the setup screen as seen. */
	static Application setUp(boolean firstRun) throws Exception {
		Application app = Host.setUp();
		// The helper is kept in a static; cleared, the next use opens this test's database rather
		// than one from an earlier test.
		Field f = ClockDBHelper.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		if (!firstRun)
			app.getSharedPreferences("IsAppFirstStart", 0).edit().putBoolean("isFirst", false).commit();
		return app;
	}

	/** The first-run setup answered with "open", only the given health projects left ticked. */
	static void healthProjects(int... keep) {
		SetAlarmActivity setup = Robolectric.buildActivity(SetAlarmActivity.class).setup().get();
		int[] rows = { R.id.custom_ll_relax, R.id.custom_ll_drink, R.id.custom_ll_eyes, R.id.custom_ll_walk, R.id.custom_ll_rest };
		for (int i = 0; i < rows.length; i++)
			if (java.util.Arrays.binarySearch(keep, i) < 0)
				setup.findViewById(rows[i]).performClick();
		setup.findViewById(R.id.custom_btn_open).performClick();
	}

	/** A custom everyday alarm saved through its editor (the time as the time dialog sets it). */
	static void customEveryday(String name, String time) {
		CustomAlarmClockActivity c = Robolectric.buildActivity(CustomAlarmClockActivity.class).setup().get();
		((EditText) c.findViewById(R.id.alarm_et_name)).setText(name);
		((Spinner) c.findViewById(R.id.alarm_sp_type)).setSelection(1);
		// Lets the selection's listener run before the time is written over the button.
		ShadowLooper.idleMainLooper();
		((Button) c.findViewById(R.id.alarm_btn_time)).setText(time);
		c.findViewById(R.id.alarm_btn_save).performClick();
	}

	/** A medicine editor opened with this intent, the medicine named and its first dose ticked (not saved yet). */
	static MedicineActivity medicine(Intent open, String name) {
		MedicineActivity med = Robolectric.buildActivity(MedicineActivity.class, open).setup().get();
		((EditText) med.findViewById(R.id.medicine_et_name)).setText(name);
		((ListView) med.findViewById(R.id.medicineItem_lv)).getChildAt(1).findViewById(R.id.medicineItem_list_cb).performClick();
		return med;
	}

	/** The scheduled alarms whose broadcast carries this title. */
	static List<ScheduledAlarm> scheduled(Context context, String title) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (title.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("title")))
				found.add(a);
		return found;
	}

	/** The phone goes off, losing its alarms and PendingIntents, and boots again. */
	static void reboot(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Alarms cancelled and PendingIntents forgotten, so the boot receiver must rebuild
		// everything from the database.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			am.cancel(a.operation);
		ShadowPendingIntent.reset();
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
	}

	/** The list's rows as the user scrolls through them. */
	static List<View> rows(ListView lv) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(lv.getAdapter().getView(i, null, lv));
		return rows;
	}

	/** The row showing this event. */
	static View row(ListView lv, String event) {
		for (View row : rows(lv))
			if (text(row, R.id.main_alarm_event).equals(event))
				return row;
		// Null when no row shows the event.
		return null;
	}

	/** The laid-out row on screen showing this event. */
	static View shown(ListView lv, String event) {
		// Lets the list lay out its children first.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (event.equals(text(lv.getChildAt(i), R.id.main_alarm_event)))
				return lv.getChildAt(i);
		return null;
	}

	/** A finger put down on v at (x0, y0), moved in steps to (x1, y1) and lifted (a tap when both are one); then animations run. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten moves 10 ms apart; none when start and end are one, so a tap is just down and up 110
		// ms later.
		for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A finger held still on v at (x, y) until it makes a long press, then lifted. */
	static void longPress(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second is well past the long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String text(View parent, int id) {
		View v = parent.findViewById(id);
		// Null when the view is hidden or gone.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}
}
