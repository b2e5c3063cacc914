/*
 * Keeps one static helper for database "AppDB" at version 1, built on the application context on
 * the first getDatabase call. That method is synchronized, so two threads cannot build two
 * helpers. onCreate makes both tables when the database file is first created.
 */
package com.qihoo360.union.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database of AppTable ("app": the listed apps and their download state) and AppLookup
 * ("record": per app the counts and pending reports).
 */
public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper helper;

	private DbHelper(Context context) {
		super(context, "AppDB", null, 1);
	}

	public synchronized static SQLiteDatabase getDatabase(Context context) {
		if (helper == null)
			helper = new DbHelper(context.getApplicationContext());
		return helper.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId INTEGER, appName TEXT,"
				+ " packageName TEXT, versionName TEXT, downloadStatus INTEGER DEFAULT 0, downloadTime INTEGER DEFAULT 0,"
				+ " installStatus INTEGER DEFAULT 0, installTime INTEGER DEFAULT 0, uploadStatus INTEGER DEFAULT 0,"
				+ " retryTimes INTEGER DEFAULT 0)");
		// packageId starts at -1, the value AppLookup treats as keep the stored one, so a record
		// never given an id reads -1.
		db.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, appId INTEGER, packageId INTEGER DEFAULT -1,"
				+ " packageName TEXT, showCount INTEGER DEFAULT 0, clickCount INTEGER DEFAULT 0,"
				+ " downloadCount INTEGER DEFAULT 0, downloadStatus INTEGER DEFAULT 0, installStatus INTEGER DEFAULT 0)");
	}

	/**
	 * Runs only when the constructor's version exceeds the stored database's version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
