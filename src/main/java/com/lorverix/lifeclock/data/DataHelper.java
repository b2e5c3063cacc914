/*
 * Reads and writes the app's SQLite tables (clocks, alarm rows, medicine, schedules, contacts,
 * users, paoyou, chat messages and last-message summaries) through one writable database handle
 * taken in the constructor. The saveOrUpdate methods first query by a composite key, then update
 * the matching rows or insert a new one, writing only fields that are non-null or non-zero.
 * findAlertTimes() builds the clock list: it computes each clock's next alert through Utility,
 * buckets it by distance from the next midnight, keeps one entry per title and bucket for the four
 * fixed models, and sorts by alert time. The alarm methods link clock rows to alarm rows by model
 * and title or number, and cancel the matching AlarmManager broadcasts before deleting rows.
 * Finders that return a Cursor leave closing it to the caller.
 */
package com.lorverix.lifeclock.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverix.lifeclock.AlarmReceiver;
import com.lorverix.lifeclock.R;
import com.lorverix.lifeclock.entity.AlarmInfo;
import com.lorverix.lifeclock.entity.ChatMsg;
import com.lorverix.lifeclock.entity.ClockInfo;
import com.lorverix.lifeclock.entity.Contacts;
import com.lorverix.lifeclock.entity.LastMsg;
import com.lorverix.lifeclock.entity.Medicine;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.entity.Schedule;
import com.lorverix.lifeclock.entity.User;
import com.lorverix.lifeclock.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each instance holds its own database reference, taken when it is constructed.
 */
public class DataHelper {

	/**
	 * Obtained from ClockDBHelper.getInstance and used only to supply db in the constructor.
	 */
	private ClockDBHelper dbHelper;

	/**
	 * Writable handle fetched once in the constructor; every query, insert, update and delete in
	 * this class goes through it.
	 */
	private SQLiteDatabase db;

	/**
	 * Used for the AlarmManager service, string resources and the Utility time calculations that
	 * need a Context.
	 */
	private Context mContext;

	/**
	 * Calls getWritableDatabase at once, so constructing a DataHelper may open or create the
	 * database on the calling thread.
	 */
	public DataHelper(Context context) {
		mContext = context;
		dbHelper = ClockDBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Upsert keyed by position and title: the _ID query only decides between update and insert,
	 * and the update then rewrites every row with that key. Null strings and a zero checked state
	 * or type are left out of values, so an update keeps those columns as stored, while position,
	 * title and _index are always written. Returns the number of rows updated, or the new row id
	 * from insert (-1 when the insert fails).
	 */
	public long saveOrUpdate(ClockInfo info, int position, String title) {
		Cursor c = db.query("clock", new String[] { "_ID" },
				"position = ? and title = ?",
				new String[] { position + "", title }, null, null, null);
		ContentValues values = new ContentValues();
		if (info.getAlertTime() != null) {
			values.put("alert_date", info.getAlertTime());
		}

		if (info.getDelayTime() != null) {
			values.put("delay_time", info.getDelayTime());
		}
		if (info.getTone() != null) {
			values.put("tone", info.getTone());
		}

		if (info.getCheckedState() != 0) {
			values.put("checkd_state", info.getCheckedState());
		}
		if (info.getType() != 0) {
			values.put("type", info.getType());
		}

		if (info.getModel() != null) {
			values.put("model", info.getModel());
		}
		values.put("position", position);
		values.put("title", title);
		values.put("_index", info.getIndex());
		long uid;
		if (c.getCount() > 0) {
			uid = db.update("clock", values, "position= ? and title=?",
					new String[] { position + "", title });
			Log.e("info", "update rows=" + uid);
		} else {
			uid = db.insert("clock", null, values);
			Log.e("info", "uid=" + uid);
		}
		c.close();
		return uid;
	}

	/**
	 * Same upsert pattern keyed by model, position and _index. Here the title is optional and the
	 * model comes from the argument, not from info. The return value is an update count or an
	 * insert row id, as in the other overload.
	 */
	public long saveOrUpdate(ClockInfo info, String model, int index,
			int position) {
		Cursor c = db.query("clock", new String[] { "_ID" },
				"model =? and position = ? and _index = ?", new String[] {
						model, position + "", index + "" }, null, null, null);
		ContentValues values = new ContentValues();
		if (info.getAlertTime() != null) {
			values.put("alert_date", info.getAlertTime());
		}

		if (info.getDelayTime() != null) {
			values.put("delay_time", info.getDelayTime());
		}
		if (info.getTone() != null) {
			values.put("tone", info.getTone());
		}

		if (info.getTitle() != null) {
			values.put("title", info.getTitle());
		}

		if (info.getCheckedState() != 0) {
			values.put("checkd_state", info.getCheckedState());
		}
		if (info.getType() != 0) {
			values.put("type", info.getType());
		}
		values.put("model", model);
		values.put("position", position);
		values.put("_index", index);
		long uid;
		if (c.getCount() > 0) {
			uid = db.update("clock", values,
					"model =?  and position= ? and _index=?", new String[] {
							model, position + "", index + "" });
			Log.e("info", "update rows=" + uid);
		} else {
			uid = db.insert("clock", null, values);
			Log.e("info", "uid=" + uid);
		}
		c.close();
		return uid;
	}

	/**
	 * The argument is matched against the title column; model and _index are not read into the
	 * returned clocks.
	 */
	public List<ClockInfo> findAlertTimes(String model) {
		String[] PROJECTION = { "alert_date", "delay_time", "title",
				"checkd_state", "position", "tone", "type" };
		List<ClockInfo> infos = new ArrayList<ClockInfo>();
		Cursor cur = db.query("clock", PROJECTION, "title = ?",
				new String[] { model }, null, null, null);
		while (cur.moveToNext()) {
			ClockInfo info = new ClockInfo();
			info.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			info.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));
			info.setCheckedState(cur.getInt(cur.getColumnIndex("checkd_state")));
			info.setTitle(cur.getString(cur.getColumnIndex("title")));
			info.setPosition(cur.getInt(cur.getColumnIndex("position")));
			info.setTone(cur.getString(cur.getColumnIndex("tone")));
			info.setType(cur.getInt(cur.getColumnIndex("type")));
			infos.add(info);
		}
		cur.close();

		return infos;
	}

	/**
	 * Every clock row gets its next alert time in millis, an opened state from 1 to 7 set by how
	 * far that alert lies beyond the next midnight, and its remaining seconds. Rows in state 7 are
	 * dropped. Of the four fixed models, only switched-on rows (checked state 1) are kept, and
	 * addMinInfoByModel collapses them to one entry per title and state. 自定义闹钟 rows are kept
	 * whatever their checked state. The result is sorted by alert time, earliest first.
	 */
	public List<ClockInfo> findAlertTimes() {
		String[] PROJECTION = { "alert_date", "delay_time", "title",
				"checkd_state", "position", "_index", "model", "type" };
		List<ClockInfo> infos = new ArrayList<ClockInfo>();
		List<ClockInfo> officeInfos = new ArrayList<ClockInfo>();
		List<ClockInfo> sportInfos = new ArrayList<ClockInfo>();
		List<ClockInfo> myCareInfos = new ArrayList<ClockInfo>();
		List<ClockInfo> mediceInfos = new ArrayList<ClockInfo>();
		List<ClockInfo> customClocInfos = new ArrayList<ClockInfo>();
		Cursor cur = db.query("clock", PROJECTION, null, null, null, null,
				null);
		while (cur.moveToNext()) {
			ClockInfo info = new ClockInfo();
			info.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			info.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));
			info.setCheckedState(cur.getInt(cur.getColumnIndex("checkd_state")));
			info.setTitle(cur.getString(cur.getColumnIndex("title")));
			info.setPosition(cur.getInt(cur.getColumnIndex("position")));
			info.setIndex(cur.getInt(cur.getColumnIndex("_index")));
			info.setModel(cur.getString(cur.getColumnIndex("model")));
			info.setType(cur.getInt(cur.getColumnIndex("type")));
			// reference point: midnight at the end of today
			Calendar ca = Calendar.getInstance();
			// The lenient Calendar rolls HOUR_OF_DAY 24 over to 00:00 of the next day; seconds and
			// milliseconds keep their current values.
			ca.set(Calendar.HOUR_OF_DAY, 24);
			ca.set(Calendar.MINUTE, 0);
			long TIME_REF_POINT = ca.getTimeInMillis();
			// Must run before the grouping below, which reads the alert time in millis that this
			// call fills in.
			info = computeAlertTimeInMillis(mContext, info);
			// group the clock by how far its alert lies from the reference point
			if (info.getAlertTimeInMillis() < TIME_REF_POINT) {
				// State 1: the alert falls before the reference point, that is, still today.
				info.setOpenedState(1);
			} else if (info.getAlertTimeInMillis() > TIME_REF_POINT
					&& (info.getAlertTimeInMillis() - TIME_REF_POINT <= 24 * 60 * 60 * 1000L)) {
				// State 2: at most one day (86,400,000 ms) past the reference point.
				info.setOpenedState(2);
			} else if (info.getAlertTimeInMillis() - TIME_REF_POINT > 24 * 60
					* 60 * 1000L
					&& (info.getAlertTimeInMillis() - TIME_REF_POINT <= 6 * 24 * 60
							* 60 * 1000L)) {
				// Example: an alert 3 days past the reference point is 259,200,000 ms, above one
				// day and at most six days (518,400,000 ms), so it gets state 3.
				info.setOpenedState(3);
			} else if ((info.getAlertTimeInMillis() - TIME_REF_POINT > 6 * 24
					* 60 * 60 * 1000L)
					&& info.getAlertTimeInMillis() - TIME_REF_POINT <= 30 * 24
							* 60 * 60 * 1000L) {
				// States 4, 5 and 6 continue the ranges, with upper bounds of 30, 180 and 365 days
				// past the reference point.
				info.setOpenedState(4);
			} else if ((info.getAlertTimeInMillis() - TIME_REF_POINT > 30 * 24
					* 60 * 60 * 1000L)
					&& info.getAlertTimeInMillis() - TIME_REF_POINT <= 180 * 24
							* 60 * 60 * 1000L) {
				info.setOpenedState(5);
			} else if ((info.getAlertTimeInMillis() - TIME_REF_POINT > 180 * 24
					* 60 * 60 * 1000L)
					&& info.getAlertTimeInMillis() - TIME_REF_POINT <= 365 * 24
							* 60 * 60 * 1000L) {
				info.setOpenedState(6);
			} else {
				// Covers alerts more than 365 days out, and also an alert exactly at the reference
				// point, which matches none of the strict ranges above.
				info.setOpenedState(7);
			}
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Whole seconds from now, truncated toward zero and narrowed to int; an alert already
			// past gives a negative value.
			int time = (int) ((info.getAlertTimeInMillis() - currentTime) / 1000);
			info.setRemainTime(time);
			// State 7 keeps the clock out of every list, custom ones included.
			if (info.getOpenedState() != 7) {
				if (info.getModel().equals("健康Office")
						&& info.getCheckedState() == 1) {
					officeInfos.add(info);
				}
				if (info.getModel().equals("每天运动")
						&& info.getCheckedState() == 1) {
					sportInfos.add(info);
				}
				if (info.getModel().equals("我关心的人")
						&& info.getCheckedState() == 1) {
					myCareInfos.add(info);
				}
				if (info.getModel().equals("服药提醒")
						&& info.getCheckedState() == 1) {
					mediceInfos.add(info);
				}
				// Custom clocks skip both the checked-state test and the per-title collapse below.
				if (info.getModel().equals("自定义闹钟")) {
					customClocInfos.add(info);
				}
			}
		}
		cur.close();
		// Each fixed model is collapsed separately, so entries of different models never merge,
		// even under the same title.
		addMinInfoByModel(officeInfos, infos);
		addMinInfoByModel(sportInfos, infos);
		addMinInfoByModel(myCareInfos, infos);
		addMinInfoByModel(mediceInfos, infos);
		infos.addAll(customClocInfos);
		// Sorting runs after all groups are merged, so custom and fixed-model entries interleave
		// by alert time.
		sortInfos(infos);
		return infos;
	}

	/**
	 * Bubble sort, in place, earliest alert time in millis first. It swaps only when the earlier
	 * element is strictly later, so clocks with equal times keep their order. The cost grows with
	 * the square of the list size.
	 */
	private void sortInfos(List<ClockInfo> infos) {
		for (int i = 0; i < infos.size() - 1; i++) {
			for (int j = 1; j < infos.size() - i; j++) {
				if (Long.valueOf(infos.get(j - 1).getAlertTimeInMillis())
						.compareTo(Long.valueOf(infos.get(j)
								.getAlertTimeInMillis())) > 0) {
					ClockInfo info = infos.get(j - 1);
					infos.set(j - 1, infos.get(j));
					infos.set(j, info);
				}
			}
		}
	}

	/**
	 * Groups clocks by title in a TreeMap, so the keys come back in natural String order and each
	 * list keeps the input order. A null title throws, because a TreeMap with natural ordering
	 * rejects null keys.
	 */
	public Map<String, ArrayList<ClockInfo>> divideClock(
			ArrayList<ClockInfo> infos) {
		TreeMap<String, ArrayList<ClockInfo>> tm = new TreeMap<String, ArrayList<ClockInfo>>();
		for (int i = 0; i < infos.size(); i++) {
			ClockInfo info = infos.get(i);
			if (tm.containsKey(info.getTitle())) {
				ArrayList<ClockInfo> tmpList = tm.get(info.getTitle());
				tmpList.add(info);
			} else {
				ArrayList<ClockInfo> tmpList = new ArrayList<ClockInfo>();
				tmpList.add(info);
				tm.put(info.getTitle(), tmpList);
			}
		}
		return tm;
	}

	/**
	 * Same grouping keyed by the opened state as a string. Because states 1 to 7 are single
	 * digits, the String order of the keys equals their numeric order.
	 */
	public Map<String, ArrayList<ClockInfo>> divideClockByState(
			ArrayList<ClockInfo> infos) {
		TreeMap<String, ArrayList<ClockInfo>> tm = new TreeMap<String, ArrayList<ClockInfo>>();
		for (int i = 0; i < infos.size(); i++) {
			ClockInfo info = infos.get(i);
			if (tm.containsKey(info.getOpenedState() + "")) {
				ArrayList<ClockInfo> tmpList = tm.get(info.getOpenedState()
						+ "");
				tmpList.add(info);
			} else {
				ArrayList<ClockInfo> tmpList = new ArrayList<ClockInfo>();
				tmpList.add(info);
				tm.put(info.getOpenedState() + "", tmpList);
			}
		}
		return tm;
	}

	/**
	 * For each title, joins all of that title's alert strings, each followed by a space. Then, for
	 * each opened state present, it adds to dst only the first clock in that state, after changing
	 * that clock's delay time to the old delay time, a newline and the joined string. Example: one
	 * title with alerts a (state 1), b (state 1) and c (state 2) adds two entries, the a and c
	 * clocks, each with a delay time ending in a newline and "a b c ". src must be an ArrayList
	 * because of the cast.
	 */
	private void addMinInfoByModel(List<ClockInfo> src, List<ClockInfo> dst) {
		Map<String, ArrayList<ClockInfo>> map = divideClock((ArrayList<ClockInfo>) src);
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ArrayList<ClockInfo> list = map.get(key);
			StringBuilder sb = new StringBuilder();
			for (ClockInfo info : list) {
				sb.append(info.getAlertTime() + " ");
			}
			Map<String, ArrayList<ClockInfo>> stateMap = divideClockByState(list);
			Iterator<String> stateIt = stateMap.keySet().iterator();
			while (stateIt.hasNext()) {
				String state = stateIt.next();
				ArrayList<ClockInfo> sameState = stateMap.get(state);
				// The chosen clock object itself is changed; the list entry and the clock are the
				// same object.
				String tmp = sameState.get(0).getDelayTime();
				sameState.get(0).setDelayTime(tmp + "\n" + sb.toString());
				dst.add(sameState.get(0));
			}
		}
	}

	/**
	 * Fills in the alert time in millis from the alert and delay strings, choosing the calculation
	 * by model and type. For the medicine model, a type other than 1 or 2 leaves the value
	 * unchanged, as does a type 2 day text that names no weekday.
	 */
	private ClockInfo computeAlertTimeInMillis(Context context, ClockInfo info) {
		if (info.getModel().equals("服药提醒")) {
			switch (info.getType()) {
			case 1:
				// a dose by day whose time has passed today comes tomorrow
				info.setAlertTimeInMillis(Utility.StringToTime(info
						.getAlertTime()));
				if (info.getAlertTimeInMillis() <= System.currentTimeMillis())
					info.setAlertTimeInMillis(info.getAlertTimeInMillis() + 24 * 60 * 60 * 1000L);
				break;
			case 2:
				List<Long> doses = Utility.getNextAlarmTime(context,
						info.getDelayTime(), info.getAlertTime());
				if (doses.size() > 0)
					info.setAlertTimeInMillis(doses.get(0));
				break;
			}
		} else if (info.getModel().equals("自定义闹钟")) {
			// Type 1 passes the alert and delay strings to getAlarmTime in that order; the other
			// branches pass them to Utility the other way round.
			if (info.getType() == 1) {
				info.setAlertTimeInMillis(Utility.getAlarmTime(context,
						info.getAlertTime(), info.getDelayTime()));
			} else if (info.getType() != 4 && info.getType() != 5) {
				List<Long> longs = Utility.getNextAlarmTime(context,
						info.getDelayTime(), info.getAlertTime());
				info.setAlertTimeInMillis(longs.get(0));
			} else {
				List<Long> longs = Utility.getNextMonthAlert(context,
						info.getDelayTime(), info.getAlertTime());
				// The first element still to come this year, or else the first element plus 365
				// days.
				for (long l : longs) {
					if (l > Calendar.getInstance().getTimeInMillis()) {
						info.setAlertTimeInMillis(l);
						break;
					} else {
						info.setAlertTimeInMillis(longs.get(0) + 365 * 24 * 60 * 60 * 1000L);
					}
				}
			}
		} else {
			// Every model other than 服药提醒 and 自定义闹钟 takes the first time that getNextAlarmTime
			// returns.
			List<Long> longs = Utility.getNextAlarmTime(context,
					info.getDelayTime(), info.getAlertTime());
			info.setAlertTimeInMillis(longs.get(0));
		}

		return info;
	}

	/**
	 * The argument is matched against the title column together with the checked state. Only the
	 * alert time, delay time and checked state are read.
	 */
	public List<ClockInfo> findAlertTimes(String model, int checkedState) {
		String[] PROJECTION = { "alert_date", "delay_time", "checkd_state" };
		List<ClockInfo> infos = new ArrayList<ClockInfo>();
		Cursor cur = db.query("clock", PROJECTION,
				"title = ? and checkd_state = ?", new String[] { model,
						checkedState + "" }, null, null, null);
		while (cur.moveToNext()) {
			ClockInfo info = new ClockInfo();
			info.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			info.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));
			info.setCheckedState(cur.getInt(cur.getColumnIndex("checkd_state")));
			infos.add(info);
		}

		return infos;
	}

	/**
	 * Deletes the clock rows with this model, position and title. It then deletes the alarm rows
	 * whose project is the model and whose _index (not position) equals the position. Returns only
	 * the count of clock rows deleted.
	 */
	public int deleteAlarmClockInPosition(String model, String title,
			int position) {
		int result = db.delete("clock",
				" model = ? and position = ? and title = ? ",
				new String[] { model, String.valueOf(position), title });
		db.delete("alarm", "project = ? and _index = ? and title = ? ",
				new String[] { model, String.valueOf(position), title });
		return result;
	}

	/**
	 * Counts clock rows whose title equals the argument.
	 */
	public long getClockInfoCount(String model) {
		Cursor cursor = db.rawQuery(
				"select count(*) from clock where title = ?",
				new String[] { model });
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	/**
	 * Selects medicine rows whose title equals health and whose model equals model; only five
	 * columns are read into each Medicine.
	 */
	public List<Medicine> findMedicineInfos(String model, String health) {
		String[] PROJECTION = { "time", "whens", "checked_state", "type",
				"name" };
		List<Medicine> medicines = new ArrayList<Medicine>();
		Cursor cur = db.query("medicine", PROJECTION,
				"title = ? and model = ?", new String[] { health, model },
				null, null, null);
		while (cur.moveToNext()) {
			Medicine medicine = new Medicine();
			medicine.setTime(cur.getString(cur.getColumnIndex("time")));
			medicine.setWhen(cur.getString(cur.getColumnIndex("whens")));
			medicine.setCheckedState(cur.getInt(cur
					.getColumnIndex("checked_state")));
			medicine.setType(cur.getInt(cur.getColumnIndex("type")));
			medicine.setName(cur.getString(cur.getColumnIndex("name")));

			medicines.add(medicine);
		}
		return medicines;
	}

	/**
	 * _index is not projected, so each clock's index is set from the argument.
	 */
	public List<ClockInfo> findClockInfos(String model, int index, int type) {
		String[] PROJECTION = { "alert_date", "delay_time", "position",
				"checkd_state", "type", "tone" };
		List<ClockInfo> clocks = new ArrayList<ClockInfo>();
		Cursor cur = db.query("clock", PROJECTION,
				"model = ? and _index = ? and type = ?", new String[] { model,
						index + "", type + "" }, null, null, null);
		while (cur.moveToNext()) {
			ClockInfo clock = new ClockInfo();
			clock.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			clock.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));

			clock.setCheckedState(cur.getInt(cur.getColumnIndex("checkd_state")));
			clock.setType(cur.getInt(cur.getColumnIndex("type")));
			clock.setPosition(cur.getInt(cur.getColumnIndex("position")));
			clock.setTone(cur.getString(cur.getColumnIndex("tone")));
			clock.setIndex(index);
			clocks.add(clock);
		}
		return clocks;
	}

	/**
	 * Matches the position argument against the _index column and reads only the first row. With
	 * no match it returns an empty ClockInfo, never null.
	 */
	public ClockInfo findClock(String model, int position) {
		ClockInfo clock = new ClockInfo();
		String[] PROJECTION = { "alert_date", "delay_time", "position",
				"checkd_state", "type", "tone" };
		Cursor cur = db.query("clock", PROJECTION, "model =? and _index = ? ",
				new String[] { model, position + "" }, null, null, null);
		if (cur.moveToFirst()) {
			clock.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			clock.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));
			clock.setCheckedState(cur.getInt(cur.getColumnIndex("checkd_state")));
			clock.setType(cur.getInt(cur.getColumnIndex("type")));
			clock.setPosition(cur.getInt(cur.getColumnIndex("position")));
			clock.setTone(cur.getString(cur.getColumnIndex("tone")));
			clock.setIndex(position);
		}
		return clock;
	}

	/**
	 * Clock rows are matched by _index, but alarm rows by title, with the index passed as the
	 * title string. This is how findClockAlarms finds a custom clock's alarms. Returns only the
	 * number of alarm rows deleted.
	 */
	public int deleteClockAndAlarm(String model, int index, int type) {
		db.delete("clock", "model=? and _index = ? and type = ? ",
				new String[] { model, index + "", type + "" });
		int result = db.delete("alarm",
				"project = ? and title = ? and type = ? ",
				new String[] { model, index + "", type + "" });

		return result;
	}

	/**
	 * Deletes medicine rows by model and title and alarm rows by project and title; returns the
	 * alarm row count.
	 */
	public int deleteMedicineAndAlarm(String model, String title) {
		db.delete("medicine", "model=? and title = ?", new String[] { model,
				title });
		int result = db.delete("alarm", "project = ? and title = ?  ",
				new String[] { model, title });
		return result;
	}

	/**
	 * Same pair of deletes keyed by position; returns the alarm row count.
	 */
	public int deleteMedicineAndAlarm(String model, int position) {
		db.delete("medicine", "model=? and position = ?",
				new String[] { model, position + "" });
		int result = db.delete("alarm", "project = ? and position = ?  ",
				new String[] { model, position + "" });
		return result;
	}

	/**
	 * Counts clock rows with this _index and model.
	 */
	public long getClockCount(String model, int index) {
		Cursor cursor = db.rawQuery(
				"select count(*) from clock where _index = ? and model = ? ",
				new String[] { index + "", model });
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	public long getClockCount(String model) {
		Cursor cursor = db.rawQuery(
				"select count(*) from clock where model = ? ",
				new String[] { model });
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	/**
	 * Inserts each clock as a 健康Office row with delay 每天 and the fixed tone text, using its place
	 * in the list as the position column. Only the alert time, index, title and checked state come
	 * from the clock. Nothing is matched or updated, so every call adds new rows.
	 */
	public void addAll(List<ClockInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("alert_date", list.get(i).getAlertTime());
			values.put("model", "健康Office");
			values.put("delay_time", "每天");
			values.put("position", i);
			values.put("_index", list.get(i).getIndex());
			values.put("title", list.get(i).getTitle());
			values.put("tone", "设置铃声");
			values.put("checkd_state", list.get(i).getCheckedState());
			db.insert("clock", null, values);
		}
	}

	/**
	 * Upsert of an alarm row keyed by project, title, _index and position. A zero alert time,
	 * interval or type, and a null snippet or uri, are left out, so an update keeps the stored
	 * values. The long result (an update count, or an insert row id that is -1 on failure) is
	 * narrowed to int.
	 */
	public int saveOrUpdateAlarm(AlarmInfo info, String project, String title,
			int index, int position) {
		Cursor c = db.query("alarm", new String[] { "_ID" },
				"project = ? and title = ? and _index = ? and position=?",
				new String[] { project, title, index + "", position + "" },
				null, null, null);
		ContentValues values = new ContentValues();
		if (info.getAlertTime() != 0) {
			values.put("alert_date", info.getAlertTime());
		}

		if (info.getIntervalTime() != 0) {
			values.put("interval_time", info.getIntervalTime());
		}

		if (info.getSnippet() != null) {
			values.put("snippet", info.getSnippet());
		}
		values.put("title", title);
		values.put("position", position);
		values.put("project", project);
		values.put("_index", index);

		if (info.getUri() != null) {
			values.put("uri", info.getUri());
		}
		if (info.getType() != 0) {
			values.put("type", info.getType());
		}

		long uid;
		if (c.getCount() > 0) {
			uid = db.update("alarm", values,
					"project= ? and title=? and _index = ? and position = ? ",
					new String[] { project, title, index + "", position + "" });
			Log.e("info", "update alarm=" + uid);
		} else {
			uid = db.insert("alarm", null, values);
			Log.e("info", "alarm uid=" + uid);
		}
		c.close();
		return (int) uid;
	}

	/**
	 * Open cursor over every alarm row, with _ID in column 0; the caller must close it.
	 */
	public Cursor findAlarms() {

		String[] PROJECTION = { "_ID", "alert_date", "interval_time",
				"position", "snippet", "uri" };
		Cursor cur = db.query("alarm", PROJECTION, null, null, null, null,
				null);

		return cur;
	}

	/**
	 * Filters alarm rows by title alone, across all projects; the caller closes the cursor.
	 */
	public Cursor findProjectAlarms(String title) {

		String[] PROJECTION = { "_ID", "alert_date", "interval_time",
				"position", "snippet", "uri" };
		Cursor cur = db.query("alarm", PROJECTION, "title = ? ",
				new String[] { title }, null, null, null);

		return cur;
	}

	/**
	 * Unlike the other alarm finders, this one also projects project and title, which
	 * putAlarmExtras reads. _ID stays in column 0 for deleteClockAlarms.
	 */
	public Cursor findAlarmsByIndex(String project, String title, int index) {

		String[] PROJECTION = { "_ID", "alert_date", "interval_time",
				"position", "snippet", "uri", "project", "title" };
		Cursor cur = db.query("alarm", PROJECTION,
				"project= ? and title = ? and _index = ?",
				new String[] { project, title, String.valueOf(index) }, null,
				null, null);

		return cur;
	}

	/**
	 * The alarm rows of a listed clock: a custom clock's are stored under its number (as title
	 * and _index), a medicine clock's under its number and position, the other models' under the
	 * clock's title and position.
	 */
	public Cursor findClockAlarms(ClockInfo info) {
		if (info.getModel().equals("自定义闹钟"))
			return findAlarmsByIndex(info.getModel(), info.getIndex() + "", info.getIndex());
		if (info.getModel().equals("服药提醒"))
			return findAlarmsByIndex(info.getModel(), info.getIndex() + "", info.getPosition());
		return findAlarmsByIndex(info.getModel(), info.getTitle(), info.getPosition());
	}

	/** The alarm rows of the switched-on clocks, the ones to schedule again after a reboot; null when none is on. */
	public Cursor findOnAlarms() {
		List<Cursor> alarms = new ArrayList<Cursor>();
		for (ClockInfo clock : findClocks("checkd_state = ?", "1"))
			alarms.add(findClockAlarms(clock));
		// MergeCursor reads the per-clock cursors in turn and closes them all when it is closed,
		// so the caller closes only the result.
		return alarms.isEmpty() ? null : new MergeCursor(alarms.toArray(new Cursor[0]));
	}

	/** The clocks the selection picks, with the keys findClockAlarms reads. */
	private List<ClockInfo> findClocks(String selection, String... selectionArgs) {
		List<ClockInfo> clocks = new ArrayList<ClockInfo>();
		// Reads just the four columns that findClockAlarms uses, by column position.
		Cursor cur = db.query("clock", new String[] { "model", "title", "position", "_index" },
				selection, selectionArgs, null, null, null);
		while (cur.moveToNext()) {
			ClockInfo clock = new ClockInfo();
			clock.setModel(cur.getString(0));
			clock.setTitle(cur.getString(1));
			clock.setPosition(cur.getInt(2));
			clock.setIndex(cur.getInt(3));
			clocks.add(clock);
		}
		cur.close();
		return clocks;
	}

	/** Cancels the system alarms of a clock's alarm rows (as findClockAlarms finds them) and deletes the rows. */
	public void deleteClockAlarms(ClockInfo info) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Cursor c = findClockAlarms(info);
		while (c.moveToNext()) {
			// The PendingIntent is rebuilt with the row's _ID as request code and an explicit
			// AlarmReceiver intent. AlarmManager.cancel removes only an alarm whose PendingIntent
			// matches both, so scheduling has to use the same request code.
			alarmManager.cancel(PendingIntent.getBroadcast(mContext, c.getInt(0),
					new Intent(mContext, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
			db.delete("alarm", "_ID = ?", new String[] { c.getString(0) });
		}
		c.close();
	}

	/**
	 * Puts on the broadcast of an alarm row (read by findAlarmsByIndex) the extras its editor gives
	 * it: the title and tone; for a care or medicine alarm the "project" and the number of the
	 * person (stored under the care title, or under 服药提醒 and the medicine's number); for a
	 * medicine alarm a title telling whom to remind of which medicine.
	 */
	public Intent putAlarmExtras(Intent sender, Cursor c) {
		// c must carry project, snippet, title and uri columns, as the cursor from
		// findAlarmsByIndex does. The snippet is the default title extra.
		String project = c.getString(c.getColumnIndex("project"));
		String title = c.getString(c.getColumnIndex("snippet"));
		if (project.equals("我关心的人") || project.equals("服药提醒")) {
			boolean medicine = project.equals("服药提醒");
			// Example: a medicine alarm whose title column is 3 looks up the contact titled 服药提醒3,
			// while a care alarm looks up its title unchanged.
			Contacts contacts = findContactsByTitle((medicine ? project : "")
					+ c.getString(c.getColumnIndex("title")));
			if (contacts != null)
				sender.putExtra("number", contacts.getNumber()).putExtra("project", medicine ? "medicine" : "mycare");
			// The medicine title is built from three string resources around the contact's name
			// (left out when no contact is found), followed by the snippet in full-width
			// parentheses.
			if (medicine)
				title = mContext.getString(R.string.honey_you_should)
						+ (contacts != null ? mContext.getString(R.string.remind) + contacts.getName() : "")
						+ mContext.getString(R.string.take_medicine) + "（" + title + "）";
		}
		// putExtra returns the same intent, so the intent passed in is changed and then returned.
		return sender.putExtra("title", title).putExtra("uri", c.getString(c.getColumnIndex("uri")));
	}

	/** The title a listed clock shows: a care clock's is followed by the name of the person cared for. */
	public String shownTitle(ClockInfo info) {
		// Example: a care clock titled T whose contact is named N shows T(N). The contact is
		// looked up by the clock title without any prefix.
		if (info.getModel().equals("我关心的人"))
			return info.getTitle() + "(" + findContactsByTitle(info.getTitle()).getName() + ")";
		return info.getTitle();
	}

	/**
	 * Saves only the checked state of a listed clock: its delay time carries the list's display
	 * text.
	 */
	public void saveCheckedState(ClockInfo info) {
		ClockInfo state = new ClockInfo();
		state.setCheckedState(info.getCheckedState());
		// Goes through the overload keyed by model, _index and position.
		saveOrUpdate(state, info.getModel(), info.getIndex(), info.getPosition());
	}

	/**
	 * Alarm rows by title and project; the caller closes the cursor.
	 */
	public Cursor findAlarms(String project, String title) {

		String[] PROJECTION = { "_ID", "alert_date", "interval_time",
				"position", "snippet", "uri" };
		Cursor cur = db.query("alarm", PROJECTION, "title = ? and project = ?",
				new String[] { title, project }, null, null, null);

		return cur;
	}

	/**
	 * Projects only _ID, for callers that need the ids of the matching rows.
	 */
	public Cursor findAlarmsByType(String project, String title, int type) {

		String[] PROJECTION = { "_ID", };
		Cursor cur = db.query("alarm", PROJECTION,
				"project = ? and title = ? and type = ?",
				new String[] { project, title, String.valueOf(type) }, null,
				null, null);

		return cur;
	}

	/**
	 * Counts the alarm rows of one project, across all titles.
	 */
	public long getProjectAlarmCount(String project) {
		Cursor cursor = db.rawQuery(
				"select count(*) from alarm where project = ?",
				new String[] { project });
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	public int deleteAlarmByIndex(String project, String title, int index) {
		int result = db.delete("alarm",
				"project = ? and title = ? and _index =? ",
				new String[] { project, title, String.valueOf(index) });
		Log.e("delete", project + "删除了" + result + "行");
		return result;
	}
	
	/**
	 * Matches only _index and project, so it removes that index's alarms under every title of the
	 * project.
	 */
	public int deleteAlarm(int index, String project) {
		int result = db.delete("alarm", "_index = ? and project = ? ",
				new String[] { String.valueOf(index), project });
		Log.e("delete", project + "删除了" + result + "行");
		return result;
	}

	/**
	 * Matches the position column, whereas the alarm delete in deleteAlarmClockInPosition matches
	 * _index.
	 */
	public int deleteAlarmInPosition(String model, String title, int position) {
		int result = db.delete("alarm",
				"project = ? and position = ? and title = ? ",
				new String[] { model, String.valueOf(position), title });
		return result;
	}

	public int deleteAlarmByTitle(String model, String title) {
		int result = db.delete("alarm", "project = ? and title = ? ",
				new String[] { model, title });
		return result;
	}

	/**
	 * Deletes an item's clocks and alarm rows, cancelling their system alarms (a medicine item's
	 * alarm rows are stored under its number, not its title).
	 */
	public int deleteClockAndAlarm(String model, String title) {
		// The clock rows are read before they are deleted, because findClocks needs them to locate
		// each clock's alarm rows and cancel their system alarms.
		for (ClockInfo clock : findClocks("title = ? and model = ?", title, model))
			deleteClockAlarms(clock);
		db.delete("clock", "title = ? and model = ?", new String[] { title,
				model });
		// Removes alarm rows still stored under the title. Only this delete is counted in the
		// return value, so rows already removed by deleteClockAlarms are not included.
		int result = db.delete("alarm", "title = ? and project =?",
				new String[] { title, model });

		return result;
	}

	/**
	 * Deletes schedule rows that match both title and content.
	 */
	public int deleteSchedule(String title, String content) {
		int result = db.delete("schedule", "title = ? and content = ? ",
				new String[] { title, content });
		return result;
	}

	/**
	 * Matches index against the position column and project against the title column. Returns the
	 * first row's _ID, or 0 when no row matches.
	 */
	public int findAlarmId(int index, String project) {
		int result = 0;
		Cursor c = db.query("alarm", new String[] { "_ID" },
				"position = ? and title = ? ",
				new String[] { String.valueOf(index), project }, null, null,
				null);
		if (c != null && c.moveToFirst()) {
			result = c.getInt(0);
		}
		return result;
	}

	/**
	 * Always inserts a new row; returns the row id, or -1 on failure.
	 */
	public long saveSchedule(Schedule schedule) {
		ContentValues values = new ContentValues();
		values.put("pic_res", schedule.getPicRes());
		values.put("content", schedule.getContent());
		values.put("title", schedule.getTitle());
		values.put("position", schedule.getPosition());
		long result = db.insert("schedule", null, values);
		return result;
	}

	/**
	 * Updates the rows with this title and position, writing all four fields. Returns the number
	 * updated, 0 when nothing matches; it never inserts.
	 */
	public long updateSchedule(Schedule schedule) {

		ContentValues values = new ContentValues();
		values.put("pic_res", schedule.getPicRes());
		values.put("content", schedule.getContent());
		values.put("title", schedule.getTitle());
		values.put("position", schedule.getPosition());
		long result = db.update("schedule", values,
				"title = ? and position = ?",
				new String[] { schedule.getTitle(),
						schedule.getPosition() + "" });
		return result;
	}

	/**
	 * pic_res is read as a blob, and each Schedule's title is taken from the argument.
	 */
	public List<Schedule> findScheduleFromTitle(String title) {

		List<Schedule> schedules = new ArrayList<Schedule>();
		Cursor cursor = db.query("schedule", new String[] { "pic_res",
				"content", "position" }, "title = ? ", new String[] { title }, null, null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Schedule schedule = new Schedule();
				schedule.setPicRes(cursor.getBlob(0));
				schedule.setContent(cursor.getString(1));
				schedule.setPosition(cursor.getInt(2));
				schedule.setTitle(title);
				schedules.add(schedule);
			}
		}
		return schedules;
	}

	/**
	 * Reads only the first matching row; returns null when there is none.
	 */
	public Contacts findContactsByTitle(String title) {
		Contacts contacts;
		String[] perject = { "name", "number", "title" };
		Cursor c = db.query("contacts", perject, "title = ?",
				new String[] { title }, null, null, null);
		if (c.moveToFirst()) {
			contacts = new Contacts();
			contacts.setName(c.getString(0));
			contacts.setNumber(c.getString(1));
			contacts.setTitle(c.getString(2));
		} else {
			contacts = null;
		}
		c.close();
		return contacts;
	}

	/**
	 * Inserts without checking the title, so a repeated title yields several rows, of which
	 * findContactsByTitle reads the first.
	 */
	public void addContacts(Contacts contacts) {
		ContentValues values = new ContentValues();
		values.put("name", contacts.getName());
		values.put("number", contacts.getNumber());
		values.put("title", contacts.getTitle());
		db.insert("contacts", null, values);
	}

	public int delContactsByTitle(String title) {
		int result = db.delete("contacts", "title = ? ",
				new String[] { title });
		return result;
	}

	/**
	 * Upsert keyed by user_id. Distance and sex are always written; the other fields only when
	 * non-null, or non-zero for the server id.
	 */
	public void saveOrUpdateUser(User user) {
		ContentValues values = new ContentValues();
		if (user.getNickName() != null) {
			values.put("nickname", user.getNickName());
		}
		if (user.getPic() != null) {
			values.put("pic", user.getPic());
		}
		if (user.getUserId() != null) {
			values.put("user_id", user.getUserId());
		}
		if (user.getSid() != 0) {
			values.put("server_id", user.getSid());
		}
		if (user.getDescription() != null) {
			values.put("description", user.getDescription());
		}
		values.put("distance", user.getDistance());
		if (user.getLastLoginDate() != null) {
			values.put("date", user.getLastLoginDate());
		}
		values.put("sex", user.getSex());
		Cursor c = db.query("user", new String[] { "_ID" }, "user_id = ?",
				new String[] { user.getUserId() }, null, null, null);
		if (c.moveToFirst()) {
			db.update("user", values, "user_id = ? ",
					new String[] { user.getUserId() });
		} else {
			db.insert("user", null, values);
		}
		c.close();
	}

	/**
	 * Reads nickname, pic, description and server id from the first match; returns null when there
	 * is none.
	 */
	public User findUser(String userId) {
		User user;
		Cursor cursor = db.query("user", new String[] { "nickname", "pic",
				"description", "server_id" }, "user_id = ?",
				new String[] { userId }, null, null, null);
		if (cursor.moveToFirst()) {
			user = new User();
			user.setNickName(cursor.getString(0));
			user.setPic(cursor.getString(1));
			user.setDescription(cursor.getString(2));
			user.setSid(cursor.getInt(3));
		} else {
			user = null;
		}
		return user;
	}

	/**
	 * Upsert keyed by user_id. Sex is always written; the other fields only when non-null.
	 */
	public void saveOrUpdatePaoyou(PaoYou paoyou) {
		ContentValues values = new ContentValues();
		if (paoyou.getNickName() != null) {
			values.put("nickname", paoyou.getNickName());
		}
		if (paoyou.getHeadiconUrl() != null) {
			values.put("pic", paoyou.getHeadiconUrl());
		}
		if (paoyou.getUid() != null) {
			values.put("user_id", paoyou.getUid());
		}
		if (paoyou.getIntroduction() != null) {
			values.put("description", paoyou.getIntroduction());
		}
		if (paoyou.getDistance() != null) {
			values.put("distance", paoyou.getDistance());
		}
		if (paoyou.getTime() != null) {
			values.put("date", paoyou.getTime());
		}

		values.put("sex", paoyou.getSexPicId());
		Cursor c = db.query("paoyou", new String[] { "_ID" }, "user_id = ?",
				new String[] { paoyou.getUid() }, null, null, null);
		if (c.moveToFirst()) {
			db.update("paoyou", values, "user_id = ? ",
					new String[] { paoyou.getUid() });
		} else {
			db.insert("paoyou", null, values);
		}
	}

	/**
	 * First match only; the uid is set from the argument, and null is returned when nothing
	 * matches.
	 */
	public PaoYou findPaoyouByUid(String uid) {
		PaoYou paoyou;
		Cursor cursor = db.query("paoyou", new String[] { "nickname", "pic",
				"sex" }, "user_id = ?", new String[] { uid }, null, null, null);
		if (cursor.moveToFirst()) {
			paoyou = new PaoYou();
			paoyou.setNickName(cursor.getString(0));
			paoyou.setHeadiconUrl(cursor.getString(1));
			paoyou.setSexPicId(cursor.getInt(2));
			paoyou.setUid(uid);
		} else {
			paoyou = null;
		}
		return paoyou;
	}

	public List<PaoYou> findAllPaoyou() {
		List<PaoYou> paoYous = new ArrayList<PaoYou>();
		String[] perject = { "pic", "nickname", "sex", "distance", "date",
				"user_id" };
		Cursor c = db.query("paoyou", perject, null, new String[] {}, null,
				null, null);
		// The do-while runs only after moveToFirst succeeds, so an empty table gives an empty
		// list.
		if (c.moveToFirst()) {
			do {
				PaoYou paoyou = new PaoYou();
				paoyou.setHeadiconUrl(c.getString(0));
				paoyou.setNickName(c.getString(1));
				paoyou.setSexPicId(c.getInt(2));
				paoyou.setDistance(c.getString(3));
				paoyou.setTime(c.getString(4));
				paoyou.setUid(c.getString(5));
				paoYous.add(paoyou);
			} while (c.moveToNext());
		}
		c.close();
		return paoYous;
	}

	/**
	 * Inserts one row per message. A message type of true is stored as iscoming 0 and false as 1;
	 * send success is stored as issendok 1 and failure as 0. findMsgByUid reverses both mappings.
	 */
	public void saveMsg(List<ChatMsg> datas) {
		for (ChatMsg msg : datas) {
			ContentValues values = new ContentValues();
			values.put("pic", msg.getHeadiconUrl());
			values.put("nickname", msg.getName());
			values.put("message", msg.getMessage());
			values.put("date", msg.getDate());
			values.put("uid", msg.getUid());
			if (msg.getMsgType() == true) {
				values.put("iscoming", 0);
			} else {
				values.put("iscoming", 1);
			}
			if (msg.isSendOk() == false) {
				values.put("issendok", 0);
			} else {
				values.put("issendok", 1);
			}
			db.insert("message", null, values);
		}
	}

	public List<ChatMsg> findMsgByUid(String uid) {
		List<ChatMsg> msgs = new ArrayList<ChatMsg>();
		String[] perject = { "nickname", "pic", "date", "iscoming", "message",
				"issendok" };

		String selection = "uid = ?";

		String[] selectionArgs = new String[] { uid };
		// 只取最近的20条消息 (offset,count)
		Cursor c = db.query("message", perject, selection, selectionArgs,
				null, null, null, (getCount(uid) > 20 ? (getCount(uid) - 20)
						+ "" : 0) + "," + getCount(uid));
		// Example: with 25 stored messages the limit is "5,25", which skips five rows and returns
		// 20; with 12 it is "0,12", which returns all 12.
		if (c.moveToFirst()) {
			do {
				ChatMsg p = new ChatMsg();
				p.setName(c.getString(0));
				p.setHeadiconUrl(c.getString(1));
				p.setDate(c.getString(2));
				// iscoming 0 maps back to a message type of true. A value other than 0 or 1, here
				// or for issendok, leaves that ChatMsg field unset.
				if (c.getInt(3) == 0) {
					p.setMsgType(true);
				} else if (c.getInt(3) == 1) {
					p.setMsgType(false);
				}
				if (c.getInt(5) == 0) {
					p.setSendOk(false);
				} else if (c.getInt(5) == 1) {
					p.setSendOk(true);
				}
				p.setMessage(c.getString(4));
				p.setUid(uid);
				msgs.add(p);
			} while (c.moveToNext());
		}
		c.close();
		return msgs;
	}

	/**
	 * Counts the message rows for one uid; findMsgByUid calls it up to three times while building
	 * its limit.
	 */
	public long getCount(String uid) {
		Cursor cursor = db.rawQuery(
				"select count(*) from message where uid = ?",
				new String[] { uid });
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	/**
	 * Counts message rows whose isread is 1, across all uids.
	 */
	public long getunReadCount() {
		Cursor cursor = db.rawQuery(
				"select count(*) from message where isread = 1", null);
		cursor.moveToFirst();
		long reslut = cursor.getLong(0);
		cursor.close();
		return reslut;
	}

	/**
	 * Matches index against position and title. Model and title are read by column position, and
	 * an empty ClockInfo is returned when nothing matches.
	 */
	public ClockInfo findCustomClock(int index, String title) {
		ClockInfo clock = new ClockInfo();
		Cursor cur = db.query("clock", new String[] { "alert_date",
				"delay_time", "model", "title" }, "position = ? and title =? ",
				new String[] { index + "", title }, null, null, null);
		if (cur.moveToNext()) {
			clock.setAlertTime(cur.getString(cur.getColumnIndex("alert_date")));
			clock.setDelayTime(cur.getString(cur.getColumnIndex("delay_time")));
			clock.setModel(cur.getString(2));
			clock.setTitle(cur.getString(3));
		}
		return clock;
	}

	/**
	 * Descending _id order makes the first row the one with the highest _id for that uid. Only its
	 * text and uid are set, and null is returned when there is none.
	 */
	public ChatMsg findLastMsg(String uid) {
		ChatMsg msg;
		Cursor c = db.query("message", new String[] { "message" },
				"uid = ?", new String[] { uid }, null, null, " _id desc");
		if (c.moveToFirst()) {
			msg = new ChatMsg();
			msg.setMessage(c.getString(0));
			msg.setUid(uid);

		} else {
			msg = null;
		}
		return msg;
	}

	/**
	 * An update writes only the message and read state. Uid, head icon, nickname and sex resource
	 * are written only when the row is first inserted.
	 */
	public void saveOrUpdateLastMsg(LastMsg lastmsg) {
		Cursor cursor = db.query("lastmessage", new String[] { "_ID" },
				"uid = ?", new String[] { lastmsg.getUid() }, null, null, null);
		ContentValues values = new ContentValues();
		values.put("message", lastmsg.getMessage());
		if (lastmsg.isRead()) {
			values.put("read_state", 1);
		} else {
			values.put("read_state", 0);
		}

		if (cursor.moveToFirst()) {
			db.update("lastmessage", values, "uid = ?",
					new String[] { lastmsg.getUid() });
		} else {
			values.put("uid", lastmsg.getUid());
			values.put("headicon", lastmsg.getHeadiconUrl());
			values.put("nickname", lastmsg.getNickName());
			values.put("sex_res", lastmsg.getSexRes());
			db.insert("lastmessage", null, values);
		}
	}

	/**
	 * A read_state of 0 maps to unread; any other value maps to read.
	 */
	public List<LastMsg> findAllLastMsgs() {
		List<LastMsg> msgs = new ArrayList<LastMsg>();
		Cursor cursor = db.query("lastmessage", new String[] { "headicon",
				"nickname", "message", "sex_res", "uid", "read_state" }, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			LastMsg msg = new LastMsg();
			msg.setHeadiconUrl(cursor.getString(0));
			msg.setNickName(cursor.getString(1));
			msg.setMessage(cursor.getString(2));
			msg.setSexRes(cursor.getInt(3));
			msg.setUid(cursor.getString(4));
			if (cursor.getInt(5) == 0) {
				msg.setRead(false);
			} else {
				msg.setRead(true);
			}
			msgs.add(msg);
		}
		return msgs;
	}

	/**
	 * Counts lastmessage rows whose read_state is 0.
	 */
	public long findUnReadMsg() {
		Cursor cursor = db.rawQuery(
				"select count(*) from lastmessage where read_state = 0", null);
		cursor.moveToFirst();
		long count = cursor.getLong(0);
		cursor.close();
		return count;
	}

	/**
	 * Removes every message row for the uid; the lastmessage row is deleted separately by
	 * deleteLastMsg.
	 */
	public int deleteMsg(String uid) {
		int result = db.delete("message", "uid = ? ", new String[] { uid });
		return result;
	}

	public int deleteLastMsg(String uid) {
		int result = db.delete("lastmessage", "uid = ? ",
				new String[] { uid });
		return result;
	}
}
