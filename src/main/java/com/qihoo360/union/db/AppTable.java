/*
 * Keeps per-app download, install, upload and retry state in an SQLite table named app, reached
 * through DbHelper.getDatabase. Every public method is synchronized on the class, so a read and
 * its follow-up writes do not interleave with another of these methods in this process. Updates
 * follow one pattern: query the matching rows, load each into an AppInfo2 with fromCursor, change
 * one field, then write all columns back with toContentValues, matched by that row's _id. Lookups
 * by appId or packageName act on every matching row, not just the first.
 */
package com.qihoo360.union.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class AppTable implements BaseColumns {
    private static String dbName = "AppDB";
    
    /**
     * Puts every stored column except _id. An update therefore rewrites the whole row from the
     * AppInfo2 but leaves _id alone, and an insert does not set _id.
     */
    private static ContentValues toContentValues(AppInfo2 appInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("appId", appInfo.getAppId());
        contentValues.put("appName", appInfo.getAppName());
        contentValues.put("packageName", appInfo.getPackageName());
        contentValues.put("versionName", appInfo.getVersionName());
        contentValues.put("downloadStatus", appInfo.getDownloadStatus());
        contentValues.put("downloadTime", appInfo.getDownloadTime());
        contentValues.put("installStatus", appInfo.getInstallStatus());
        contentValues.put("installTime", appInfo.getInstallTime());
        contentValues.put("uploadStatus", appInfo.getUploadStatus());
        contentValues.put("retryTimes", appInfo.getRetryTimes());
        return contentValues;
    }

    /**
     * Looks up each column by name through getColumnIndex, so the cursor must come from a full-row
     * query with a null projection, as every caller here uses.
     */
    private static AppInfo2 fromCursor(Cursor cursor) {
        AppInfo2 ai = new AppInfo2();
        ai.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        ai.setAppId(cursor.getInt(cursor.getColumnIndex("appId")));
        ai.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
        ai.setPackageName(cursor.getString(cursor.getColumnIndex("packageName")));
        ai.setVersionName(cursor.getString(cursor.getColumnIndex("versionName")));
        ai.setDownloadStatus(cursor.getInt(cursor.getColumnIndex("downloadStatus")));
        ai.setDownloadTime(cursor.getLong(cursor.getColumnIndex("downloadTime")));
        ai.setInstallStatus(cursor.getInt(cursor.getColumnIndex("installStatus")));
        ai.setUploadStatus(cursor.getInt(cursor.getColumnIndex("uploadStatus")));
        ai.setRetryTimes(cursor.getInt(cursor.getColumnIndex("retryTimes")));
        ai.setInstallTime(cursor.getLong(cursor.getColumnIndex("installTime")));
        return ai;
    }
    
    /**
     * Sets the given status on every row with this appId. Status 0 also stamps downloadTime with
     * the current time, while other statuses keep the stored time. With no matching row, nothing
     * changes.
     */
    public synchronized static void updateDownloadStatus(Context context, int appId, int status) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { String.valueOf(appId) };
        Cursor cursor = appDb.query("app", null, "appId=?", selectionArgs,
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo2 ai = fromCursor(cursor);
                if (status == 0) {
                    ai.setDownloadTime(System.currentTimeMillis());
                }
                ai.setDownloadStatus(status);
                // Takes _id from the cursor so the write touches only the row just read.
                String[] rowArgs = { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) };
                appDb.update("app", toContentValues(ai), "_id=?", rowArgs);
            }
            cursor.close();
        }
    }

    /**
     * Adds a new row even when one with the same appId already exists; existsByAppId can check for
     * one first.
     */
    public synchronized static void insert(Context context, AppInfo2 appInfoVO) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        ContentValues cv = toContentValues(appInfoVO);
        appDb.insert("app", null, cv);
    }
    
    /**
     * Sets installStatus to 0 and installTime to the current time on every row with this package
     * name.
     */
    public synchronized static void resetInstallByPackage(Context context, String packageName) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { packageName };
        Cursor cursor = appDb.query("app", null, "packageName=?", selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo2 ai = fromCursor(cursor);
                ai.setInstallStatus(0);
                ai.setInstallTime(System.currentTimeMillis());
                String[] rowArgs = { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) };
                appDb.update("app", toContentValues(ai), "_id=?", rowArgs);
            }
            cursor.close();
        }
    }
    
    /**
     * Returns true when at least one row has downloadStatus 1. Only the row count is read.
     */
    public synchronized static boolean hasDownloading(Context context) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { String.valueOf(1) };
        Cursor cursor = appDb.query("app", null, "downloadStatus=?", selectionArgs, null, null, null);
        if (cursor != null) {
            boolean result = cursor.getCount() > 0;
            cursor.close();
            return result;
        }
        return false;
    }
    
    /**
     * The loop reads every matching row, but only whether any was read matters: the result is true
     * for one or more matches and false for none.
     */
    public synchronized static boolean existsByAppId(Context context, int appId) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        Cursor cursor = appDb.query("app", null, "appId=?", 
                new String[] {String.valueOf(appId)}, null, null, null);
        AppInfo2 ai = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ai = fromCursor(cursor);
            }
            cursor.close();
        }
        return (ai != null);
    }
    
    /**
     * Returns AppInfo2 objects for the rows with downloadStatus 0, in query order. The list is
     * empty, not null, when nothing matches or the cursor is null.
     */
    public synchronized static List getNotDownloaded(Context context) {
        List list = new ArrayList();
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { String.valueOf(0) };
        Cursor cursor = appDb.query("app", null, "downloadStatus=?", selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
            cursor.close();
        }
        return list;
    }
    
    /**
     * Sets uploadStatus back to 0 on each row of this package and writes the other columns back as
     * they were read.
     */
    public synchronized static void resetUploadStatusByPackage(Context context, String pkgName) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { pkgName };
        Cursor cursor = appDb.query("app", null, "packageName=?", selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo2 ai = fromCursor(cursor);
                ai.setUploadStatus(0);
                String[] rowArgs = { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) };
                appDb.update("app", toContentValues(ai), "_id=?", rowArgs);
            }
            cursor.close();
        }
    }

    /**
     * Adds one to retryTimes on each row of this appId that is below 2, and returns false if any
     * row was already at 2 or more. For example, a row at 1 becomes 2 and the call returns true;
     * the next call finds 2, leaves it, and returns false. With no matching row it returns true.
     */
    public synchronized static boolean incrementRetryTimes(Context context, int appId) {
        boolean result = true;
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { String.valueOf(appId) };
        Cursor cursor = appDb.query("app", null, "appId=?", selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo2 ai = fromCursor(cursor);
                int retryTimes = ai.getRetryTimes();
                // continue skips the write, so a row at the cap keeps its value.
                if (retryTimes >= 2) {
                    result = false;
                    continue;
                }
                retryTimes++;
                ai.setRetryTimes(retryTimes);
                String[] rowArgs = { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) };
                appDb.update("app", toContentValues(ai), "_id=?", rowArgs);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Sets retryTimes back to 0 on every row, which lets incrementRetryTimes raise them again.
     */
    public synchronized static void resetRetryTimes(Context context) {
        SQLiteDatabase appDb = DbHelper.getDatabase(context);
        String[] selectionArgs = { String.valueOf(0) };
        // The condition skips rows already at 0, so they are not rewritten.
        Cursor cursor = appDb.query("app", null, "retryTimes<>?", selectionArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppInfo2 ai = fromCursor(cursor);
                ai.setRetryTimes(0);
                // update only the row just read, so other rows keep their own data
                String[] rowArgs = { String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))) };
                appDb.update("app", toContentValues(ai), "_id=?", rowArgs);
            }
            cursor.close();
        }
    }
}
