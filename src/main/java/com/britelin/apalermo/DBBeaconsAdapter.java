/*
 * Wraps the "beacons" table of beacons.db with insert, update, disable-all and read-all
 * operations. open must run before any of them, since each uses the database handle open sets, and
 * close releases it through the helper. The table is created on the first open. Rows are keyed by
 * the caller's own id in _id, and the shared values helper builds the columns for both insert and
 * update.
 */
package com.britelin.apalermo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The beacons of the app json, kept in a local SQLite table.
 */
public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "beacons";

    /**
     * Creates the table through onCreate the first time the database file is opened.
     */
    private final SQLiteOpenHelper mHelper;
    private SQLiteDatabase mDb;

    public DBBeaconsAdapter(Context context) {
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
                        + "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns this so construction and open can be chained; the first call may create the file and
     * the table.
     */
    public DBBeaconsAdapter open() {
        mDb = mHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mHelper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        values.put("enabled", false);
        // With no where clause every row gets enabled 0. The rows stay in the table and can be
        // switched back on through updateBeacon.
        mDb.update(TABLE, values, null, null);
    }

    public Cursor getAllBeacons() {
        // Returns all columns ordered by _id; the caller owns the cursor and closes it.
        return mDb.query(TABLE, null, null, null, null, null, "_id");
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                          String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // The caller supplies _id, so the row keeps the beacon's own id instead of one SQLite
        // assigns. insert returns the new row id, or -1 when it fails, for example when a row with
        // that _id already exists.
        values.put("_id", id);
        return mDb.insert(TABLE, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // Returns the number of rows changed: 1 when the id exists, 0 when it does not, in which
        // case nothing is inserted.
        return mDb.update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * _id is left out, so an update never changes a row's key. The booleans are stored as 1 or 0
     * in the INTEGER column, and distance stays text.
     */
    private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
                                        String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}
