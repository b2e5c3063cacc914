/*
 * Defines the SQLite schema of the app's database file and handles its creation, its upgrade and
 * one shared helper instance. Each CREATE string is built from a TABLE name and the column-name
 * constants of the matching AlarmClock interface, so renaming a constant there changes the schema
 * here. SQLiteOpenHelper picks the callback: onCreate for a file with no stored version, and
 * onUpgrade when the stored version is below DB_VERSION. Callers reach the helper through
 * getInstance, so one helper, and the database it opens, is shared.
 */
package com.lorverix.lifeclock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorverix.lifeclock.data.AlarmClock.AlarmColumns;
import com.lorverix.lifeclock.data.AlarmClock.ClockColumns;
import com.lorverix.lifeclock.data.AlarmClock.ContactsColumns;
import com.lorverix.lifeclock.data.AlarmClock.LastMessageColumns;
import com.lorverix.lifeclock.data.AlarmClock.MedicineColumns;
import com.lorverix.lifeclock.data.AlarmClock.MessageColumns;
import com.lorverix.lifeclock.data.AlarmClock.PaoyouColumns;
import com.lorverix.lifeclock.data.AlarmClock.ScheduleColumns;
import com.lorverix.lifeclock.data.AlarmClock.UserColumns;

/**
 *数据库帮助类-->ClockDBHelper
 */
public class ClockDBHelper extends SQLiteOpenHelper {

	/** The Constant DB_NAME. */
	private static final String DB_NAME = "clock.db";

	/** The table names. */
	public interface TABLE {

		/** The Constant CLOCK. */
		public static final String CLOCK = "clock",

		/** The Constant ALARM. */
		ALARM = "alarm",

		/** The Constant SCHEDULE. */
		SCHEDULE = "schedule",

		/** The Constant CONTACTS. */
		CONTACTS = "contacts",

		/** The Constant USER. */
		USER = "user",

		/** The Constant PAOYOU. */
		PAOYOU = "paoyou",

		/** The Constant MESSAGE. */
		MESSAGE = "message",

		/** The Constant LAST_MESSAGE. */
		LAST_MESSAGE = "lastmessage",

		/** The Constant MEDICINE. */
		MEDICINE = "medicine";
	};

	/** The Constant DB_VERSION. */
	private static final int DB_VERSION = 10;

	/** The m instance. */
	private static ClockDBHelper mInstance = null;


	/**
	 * The Constant CREATE_CLOCK_TABLE_SQL.
	 */
	private static final String CREATE_CLOCK_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.CLOCK
			+ "("
			+ ClockColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ ClockColumns.ALERT_DATE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ClockColumns.DELAY_TIME
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ClockColumns.TONE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ClockColumns.POSITION
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ ClockColumns.TITLE
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ClockColumns.TYPE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 1"
			+ ","
			+ ClockColumns.CHECKED_STATE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 1"
			+ ","
			+ ClockColumns.INDEX
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ ClockColumns.MODEL
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_ALARM_TABLE_SQL.
	 */
	private static final String CREATE_ALARM_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.ALARM
			+ "("
			+ AlarmColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ AlarmColumns.ALERT_DATE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ AlarmColumns.INTERVAL_TIME
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ AlarmColumns.POSITION
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ AlarmColumns.TYPE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 1"
			+ ","
			+ AlarmColumns.INDEX
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ AlarmColumns.TITLE
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ AlarmColumns.PROJECT
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ AlarmColumns.URI
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ AlarmColumns.SNIPPET
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";



	/**
	 * The Constant CREATE_SCHEDULE_TABLE_SQL.
	 */
	private static final String CREATE_SCHEDULE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.SCHEDULE
			+ "("
			+ ScheduleColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ ScheduleColumns.PIC_RES
			+ " "
			+ "BLOB"
			+ ","
			+ ScheduleColumns.POSITION
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ ScheduleColumns.TITLE
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ScheduleColumns.CONTENT
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_CONTACTS_TABLE_SQL.
	 */
	private static final String CREATE_CONTACTS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.CONTACTS
			+ "("
			+ ContactsColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ ContactsColumns.NUMBER
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ContactsColumns.TITLE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ ContactsColumns.NAME
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_USER_TABLE_SQL.
	 */
	private static final String CREATE_USER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.USER
			+ "("
			+ UserColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ UserColumns.USER_ID
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ UserColumns.SERVER_ID
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ UserColumns.DESCRIPTION
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ UserColumns.DISTANCE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ UserColumns.SEX
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ UserColumns.LAST_LOGIN_DATE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ UserColumns.PIC
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ UserColumns.NICKNAME
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_PAOYOU_TABLE_SQL.
	 */
	private static final String CREATE_PAOYOU_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.PAOYOU
			+ "("
			+ PaoyouColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ PaoyouColumns.USER_ID
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ PaoyouColumns.DESCRIPTION
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ PaoyouColumns.DISTANCE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ PaoyouColumns.SEX
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ PaoyouColumns.LAST_LOGIN_DATE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ PaoyouColumns.PIC
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ PaoyouColumns.NICKNAME
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_MESSAGE_TABLE_SQL.
	 */
	private static final String CREATE_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.MESSAGE
			+ "("
			+ MessageColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ MessageColumns.UID
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MessageColumns.MESSAGE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MessageColumns.ISCOMING
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ MessageColumns.ISSENDOK
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ MessageColumns.DATE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MessageColumns.PIC
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MessageColumns.NICKNAME
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";

	/**
	 * The Constant CREATE_LAST_MESSAGE_TABLE_SQL.
	 */
	private static final String CREATE_LAST_MESSAGE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.LAST_MESSAGE
			+ "("
			+ LastMessageColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ LastMessageColumns.UID
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ LastMessageColumns.MESSAGE
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ", "
			+ LastMessageColumns.READ_STATE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ LastMessageColumns.SEX_RES
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ LastMessageColumns.HEADICON
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ LastMessageColumns.NICKNAME
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * The Constant CREATE_MEDICINE_TABLE_SQL.
	 */
	private static final String CREATE_MEDICINE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE.MEDICINE
			+ "("
			+ MedicineColumns.ID
			+ " "
			+ "INTEGER PRIMARY KEY"
			+ ","
			+ MedicineColumns.TYPE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 1"
			+ ","
			+ MedicineColumns.TIME
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MedicineColumns.WHEN
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MedicineColumns.NAME
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MedicineColumns.POSITION
			+ " "
			+ "INTEGER NOT NULL DEFAULT 0"
			+ ","
			+ MedicineColumns.TITLE
			+ " "
			+ " TEXT NOT NULL DEFAULT ''"
			+ ","
			+ MedicineColumns.CHECKEDSTATE
			+ " "
			+ "INTEGER NOT NULL DEFAULT 1"
			+ ","
			+ MedicineColumns.MODEL
			+ " "
			+ "TEXT NOT NULL DEFAULT ''"
			+ " )";


	/**
	 * Instantiates a new clock data base helper.
	 *
	 * @param context the context
	 */
	public ClockDBHelper(Context context) {
		// Nothing is opened here. The file is created or upgraded on the first getReadableDatabase
		// or getWritableDatabase call, when SQLiteOpenHelper compares the file's stored version
		// with DB_VERSION. A null factory means the standard cursor type is used. Raising
		// DB_VERSION above 10 makes every existing install run onUpgrade on its next open.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * On create.
	 *
	 * @param db the db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only for a database with no stored version, inside the transaction that
		// SQLiteOpenHelper opens for it. No table references another, so the order of these
		// statements does not matter. Every column except the key is NOT NULL with a default, so
		// an insert that leaves a column out gets that default instead of failing. The INTEGER
		// PRIMARY KEY column is SQLite's rowid alias and is assigned automatically when omitted.
		// For example, the contacts statement expands to CREATE TABLE IF NOT EXISTS contacts(_ID
		// INTEGER PRIMARY KEY,number TEXT NOT NULL DEFAULT ...).
		db.execSQL(CREATE_CLOCK_TABLE_SQL);
		// The alarm table reuses the name alert_date, but here it is INTEGER with default 0, while
		// in the clock table it is TEXT. Code that reads alert_date must know which table the row
		// came from.
		db.execSQL(CREATE_ALARM_TABLE_SQL);
		// pic_res is declared only as BLOB, with no NOT NULL and no default. It is the one non-key
		// column in the schema that holds NULL when an insert omits it.
		db.execSQL(CREATE_SCHEDULE_TABLE_SQL);
		db.execSQL(CREATE_CONTACTS_TABLE_SQL);
		db.execSQL(CREATE_USER_TABLE_SQL);
		// paoyou stores distance as TEXT, while the user table stores it as INTEGER. paoyou also
		// has no server_id column.
		db.execSQL(CREATE_PAOYOU_TABLE_SQL);
		db.execSQL(CREATE_MESSAGE_TABLE_SQL);
		db.execSQL(CREATE_LAST_MESSAGE_TABLE_SQL);
		// Like clock, medicine defaults both its type and its checked state to 1 when an insert
		// omits them.
		db.execSQL(CREATE_MEDICINE_TABLE_SQL);
	}

	/**
	 * On upgrade.
	 *
	 * @param db the db
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, from any older version, drops these tables and their rows instead of
		// migrating them. oldVersion and newVersion are never read. Eight tables are dropped here.
		// medicine is not in the list, so its rows and its current columns stay as they were.
		db.execSQL("drop table if exists "+TABLE.CLOCK);
		db.execSQL("drop table if exists "+TABLE.ALARM);
		db.execSQL("drop table if exists "+TABLE.CONTACTS);
		db.execSQL("drop table if exists "+TABLE.LAST_MESSAGE);
		db.execSQL("drop table if exists "+TABLE.MESSAGE);
		db.execSQL("drop table if exists "+TABLE.PAOYOU);
		db.execSQL("drop table if exists "+TABLE.SCHEDULE);
		db.execSQL("drop table if exists "+TABLE.USER);
		// The CREATE statements then rebuild every table. Because each one uses IF NOT EXISTS, the
		// medicine statement does nothing when that table is already present. It creates medicine
		// only in a database that did not have it.
		db.execSQL(CREATE_CLOCK_TABLE_SQL);
		db.execSQL(CREATE_ALARM_TABLE_SQL);
		db.execSQL(CREATE_SCHEDULE_TABLE_SQL);
		db.execSQL(CREATE_CONTACTS_TABLE_SQL);
		db.execSQL(CREATE_USER_TABLE_SQL);
		db.execSQL(CREATE_PAOYOU_TABLE_SQL);
		db.execSQL(CREATE_MESSAGE_TABLE_SQL);
		db.execSQL(CREATE_LAST_MESSAGE_TABLE_SQL);
		db.execSQL(CREATE_MEDICINE_TABLE_SQL);
	}

	/**
	 * Gets the single instance of ClockDBHelper.
	 *
	 * @param context the context
	 * @return single instance of ClockDBHelper
	 */
	public static synchronized ClockDBHelper getInstance(Context context) {
		// The method is synchronized on the class, so two threads calling at the same moment
		// cannot both see null and build two helpers.
		if (mInstance == null) {
			// Only the application context of the very first call is stored, so no screen is
			// kept alive by it. Contexts passed in later calls are ignored once mInstance is set.
			mInstance = new ClockDBHelper(context.getApplicationContext());
		}
		// Every caller gets this same helper. SQLiteOpenHelper keeps the database it has opened,
		// so repeated getWritableDatabase calls through this instance reuse that database instead
		// of opening the file again.
		return mInstance;
	}

}
