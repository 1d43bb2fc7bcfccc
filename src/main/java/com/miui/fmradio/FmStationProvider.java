/*
 * Stores FM stations in one SQLite table and exposes it as a content provider for station and
 * station/# URIs. Each query, insert, delete or update opens the database through DatabaseHelper.
 * A station/# URI adds an _id condition that is ANDed with any where clause the caller passes.
 * Insert accepts a row only when label, frequnecy and favor are all present. An accepted insert,
 * and a delete or update on a matched URI, notify observers of the URI, and query attaches its URI
 * to the returned cursor.
 */
package com.miui.fmradio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class FmStationProvider extends ContentProvider {
    private static final String TAG = "Fm:FmStationProvider";

    private static final String TABLE_NAME = "station";
    private static final String DATABASE_NAME = "FMRadio.db";
    /**
     * Match codes: the whole table, or one row selected by _id.
     */
    private static final int STATION_FREQ = 1;
    private static final int STATION_FREQ_ID = 2;
    public static final int DATABASE_VERSION = 1;

    /**
     * Holds the writable database from the most recent insert, delete or update.
     */
    private SQLiteDatabase mSqlDB = null;
    private DatabaseHelper mDbHelper = null;

    private static final UriMatcher URI_MATCHER;

    static {
        // Both patterns share one authority; # matches a numeric id segment.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.miui.fmradio", "station", STATION_FREQ);
        URI_MATCHER.addURI("com.miui.fmradio", "station/#", STATION_FREQ_ID);
    }

    /*
     * SQLiteOpenHelper inner class. Create the table.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /* package */
        DatabaseHelper(Context context) {
            // Opens FMRadio.db at DATABASE_VERSION; a higher version triggers onUpgrade.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "DatabaseHelper.onCreate");
            // Column names here must match the keys that insert checks for: label, frequnecy and
            // favor.
            db.execSQL("Create table " + TABLE_NAME
                    + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,label TEXT,frequnecy INTEGER,favor INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Any version change drops the table, so all stored stations are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first query or write.
        mDbHelper = new DatabaseHelper(getContext());

        return (mDbHelper == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = null;

        qb.setTables(TABLE_NAME);

        // An unmatched URI falls through to the default branch and queries the whole table, the
        // same as station.
        int match = URI_MATCHER.match(uri);
        switch (match) {
            case STATION_FREQ_ID:
                // For station/5 the path segments are station and 5, so the builder adds _id = 5
                // and ANDs it with the caller's where.
                qb.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
                c = qb.query(db, projection, where, args, null, null, sortOrder);
                break;
            default:
                c = qb.query(db, projection, where, args, null, null, sortOrder);
                break;
        }

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        Log.d(TAG, "rovider.insert");
        Uri rowUri = null;
        long rowId = 0;
        mSqlDB = mDbHelper.getWritableDatabase();

        // Copying keeps the caller's ContentValues unchanged.
        ContentValues v = new ContentValues(initialValues);

        // just check on table column's name, not just the args;
        if (v.containsKey("label")
                && v.containsKey("frequnecy")
                && v.containsKey("favor")) {
            rowId = mSqlDB.insert(TABLE_NAME, null, v);
            if (rowId <= 0) {
                Log.e(TAG, "Error: Failed to insert row into " + uri);
            }
            // The returned URI is CONTENT_URI with the new id appended, for example /7 for row 7.
            rowUri = ContentUris.appendId(StationItemHelper.Station.CONTENT_URI.buildUpon(), rowId)
                    .build();

            getContext().getContentResolver().notifyChange(rowUri, null);
        } else {
            Log.e(TAG, "Error: Invalid values.");
        }

        return rowUri;

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Log.d(TAG, "provider.delete");

        int count = 0;
        mSqlDB = mDbHelper.getWritableDatabase();

        // Unmatched URIs delete nothing and return 0.
        switch (URI_MATCHER.match(uri)) {
            case STATION_FREQ:
                count = mSqlDB.delete(TABLE_NAME, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case STATION_FREQ_ID:
                String stationID = uri.getPathSegments().get(1);
                // Example: station/3 with where favor=1 deletes rows matching _id=3 AND (favor=1).
                count = mSqlDB.delete(
                        TABLE_NAME,
                        BaseColumns._ID
                                + "="
                                + stationID
                                + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ')'),
                        whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                Log.e(TAG, "Error: Unkown URI to delete: " + uri);
                break;
        }

        return count;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Log.d(TAG, "FMRadioContentProvider.update");

        int count = 0;
        mSqlDB = mDbHelper.getWritableDatabase();

        // Uses the same matching as delete: station updates by the caller's where, station/# also
        // pins _id, and unmatched URIs return 0.
        switch (URI_MATCHER.match(uri)) {
            case STATION_FREQ:
                count = mSqlDB.update(TABLE_NAME, values, where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case STATION_FREQ_ID:
                String stationID = uri.getPathSegments().get(1);
                count = mSqlDB
                        .update(TABLE_NAME, values,
                                BaseColumns._ID
                                        + "="
                                        + stationID
                                        + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ')'),
                                        whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                Log.e(TAG, "Error: Unkown URI to update: " + uri);
                break;
        }

        return count;

    }
}
