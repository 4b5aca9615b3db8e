/*
 * Wraps a SQLite helper around the app_list table: open() stores a writable handle that insert,
 * deleteAll and queryAll use, and close() releases it through the helper. The transaction methods
 * do nothing until open() has set the handle, and around a batch of inserts they go begin,
 * setTransactionSuccessful, end.
 */
package com.lansator.edgelauncher.sublauncher;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.provider.BaseColumns;

import java.io.ByteArrayOutputStream;

/**
 * The launchable-app cache of the icon pickers: the app_list table, shaped like AppPackageDao's
 * but keeping each app's launch intent as an Intent URI. open() must be called first.
 */
public class AppListDatabase {
    static final String DB_NAME = "app_list_db";
    static final int DB_VERSION = 1;

    private final AppListDbHelper helper;
    private SQLiteDatabase db;

    public AppListDatabase(Context context) {
        helper = new AppListDbHelper(context);
    }

    private static class AppListDbHelper extends SQLiteOpenHelper {
        AppListDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE app_list ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "app_name TEXT,"
                    + "icon BLOB,"
                    + "intent TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public AppListDatabase open() {
        // getWritableDatabase creates the file and runs onCreate the first time it is called.
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void beginTransaction() {
        if (null != db) {
            db.beginTransaction();
        }
    }

    public void setTransactionSuccessful() {
        if (null != db) {
            db.setTransactionSuccessful();
        }
    }

    public void endTransaction() {
        if (null != db) {
            db.endTransaction();
        }
    }

    public boolean deleteAll() {
        // True only when at least one row was removed, so emptying an already empty table gives
        // false.
        return db.delete("app_list", null, null) > 0;
    }

    /** Stores the icon as PNG (a null icon as NULL) and the intent as toUri(0). */
    public void insert(String appName, Bitmap icon, Intent intent) {
        byte[] image = null;
        if (icon != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality value, so the stored bytes decode to the
            // same pixels.
            icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
            image = baos.toByteArray();
        }
        ContentValues values = new ContentValues();
        values.put("app_name", appName);
        values.put("icon", image);
        values.put("intent", intent != null ? intent.toUri(0) : null);
        // insertOrThrow raises SQLException on failure instead of returning -1 as insert does.
        db.insertOrThrow("app_list", null, values);
    }

    /** Every row in insertion order; the caller closes the cursor. */
    public Cursor queryAll() {
        return db.query("app_list", null, null, null, null, null, BaseColumns._ID + " asc");
    }
}
