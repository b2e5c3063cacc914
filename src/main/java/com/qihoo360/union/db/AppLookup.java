package com.qihoo360.union.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One "record" row per app: what the list did with it ("show", "click", "download" counts) and
 * which reports are still to be sent ("effectDown": the download finished, "install": it was
 * installed). A packageId of -1 keeps the one stored.
 */
public class AppLookup {
	/**
	 * The returned names are concatenated into SQL, so only these fixed names come back. Any other
	 * type gives null, and callers then only make sure the row exists.
	 */
	private static String column(String type) {
		if ("effectDown".equals(type))
			return "downloadStatus";
		if ("install".equals(type))
			return "installStatus";
		if ("show".equals(type) || "click".equals(type) || "download".equals(type))
			return type + "Count";
		return null;
	}

	/**
	 * Insert or update keyed by appId. packageName is always overwritten, and packageId only when
	 * it is not -1.
	 */
	private static void ensure(SQLiteDatabase db, int appId, int packageId, String packageName) {
		String[] args = { String.valueOf(appId) };
		ContentValues cv = new ContentValues();
		cv.put("packageName", packageName);
		if (packageId != -1)
			cv.put("packageId", packageId);
		// The count and the insert are two steps; every caller holds the class lock, so two
		// threads cannot both insert.
		if (DatabaseUtils.queryNumEntries(db, "record", "appId=?", args) == 0) {
			cv.put("appId", appId);
			db.insert("record", null, cv);
		} else {
			db.update("record", cv, "appId=?", args);
		}
	}

	/** Stores value for this type of the app: a count ("show") or a report flag ("effectDown"). */
	public synchronized static void recordEffect(Context context, int appId, int value, int packageId,
			String packageName, String type) {
		String col = column(type);
		SQLiteDatabase db = DbHelper.getDatabase(context);
		ensure(db, appId, packageId, packageName);
		if (col != null)
			db.execSQL("UPDATE record SET " + col + "=? WHERE appId=?", new Object[] { value, appId });
	}

	public static void insertRecord(Context context, int appId, int value, int packageId,
			String packageName, String type) {
		recordEffect(context, appId, value, packageId, packageName, type);
	}

	/** Counts one event of this type ("click") for the app. */
	public synchronized static void recordEvent(Context context, int packageId, int appId,
			String packageName, String type) {
		String col = column(type);
		SQLiteDatabase db = DbHelper.getDatabase(context);
		ensure(db, appId, packageId, packageName);
		if (col != null)
			db.execSQL("UPDATE record SET " + col + "=" + col + "+1 WHERE appId=?", new Object[] { appId });
	}

	/** Sets the report flag of type ("effectDown" or "install") on the package's record. */
	public synchronized static void updateStatus(Context context, String packageName, int status, String type) {
		String col = column(type);
		// Matches by packageName and creates no row when none exists.
		if (col != null)
			DbHelper.getDatabase(context).execSQL("UPDATE record SET " + col + "=? WHERE packageName=?",
					new Object[] { status, packageName });
	}

	/** Zeroes the counts of the package once they have been reported. */
	public synchronized static void clearPackage(Context context, String packageName) {
		DbHelper.getDatabase(context).execSQL(
				"UPDATE record SET showCount=0, clickCount=0, downloadCount=0 WHERE packageName=?",
				new Object[] { packageName });
	}

	public synchronized static void clearAll(Context context) {
		// Zeroes the counts of every row.
		DbHelper.getDatabase(context).execSQL("UPDATE record SET showCount=0, clickCount=0, downloadCount=0");
	}

	public static AppRecord findByPackage(Context context, String packageName) {
		List list = query(context, "packageName=?", new String[] { packageName });
		// When several rows share the package, the first one returned wins.
		return list.isEmpty() ? null : (AppRecord) list.get(0);
	}

	public static AppRecord getRecord(Context context, int appId) {
		List list = query(context, "appId=?", new String[] { String.valueOf(appId) });
		return list.isEmpty() ? null : (AppRecord) list.get(0);
	}

	public static List getRecords(Context context) {
		return query(context, null, null);
	}

	private synchronized static List query(Context context, String selection, String[] args) {
		List list = new ArrayList();
		// A null selection returns every row.
		Cursor c = DbHelper.getDatabase(context).query("record", null, selection, args, null, null, null);
		while (c.moveToNext()) {
			AppRecord r = new AppRecord();
			r.appId = c.getInt(c.getColumnIndex("appId"));
			r.packageId = c.getInt(c.getColumnIndex("packageId"));
			r.packageName = c.getString(c.getColumnIndex("packageName"));
			r.showCount = c.getInt(c.getColumnIndex("showCount"));
			r.clickCount = c.getInt(c.getColumnIndex("clickCount"));
			r.downloadCount = c.getInt(c.getColumnIndex("downloadCount"));
			r.downloadStatus = c.getInt(c.getColumnIndex("downloadStatus"));
			r.installStatus = c.getInt(c.getColumnIndex("installStatus"));
			list.add(r);
		}
		c.close();
		return list;
	}
}
