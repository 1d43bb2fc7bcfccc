/*
 * Stores an FM radio channel list and one row of saved player state in an SQLite database, and
 * exposes both tables through content URIs under one authority. The nested helper creates or
 * upgrades the database, and both paths run updateDatabases, which rebuilds and seeds the tables.
 * query and update route each URI through the static UriMatcher to a table and an optional numeric
 * row id. insert always writes to the channel table, and delete takes its table name from the
 * selection argument. Each write notifies the content resolver on the given URI, so cursors from
 * query, which watch that URI, can refresh.
 */
package com.miui.fmradio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class FMDataProvider extends ContentProvider {
    private static final String TAG = "FMDataProvider";
    private static final String DATABASE_NAME = "FM_RadioDB.db";
    /**
     * Bumping this past 3 makes the helper call onUpgrade, but updateDatabases only acts when the
     * old version is below 3, so a new version needs its own branch there.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String TABLE_NAME = "FM_Radio";
    private static final String SAVED_TABLE_NAME = "FM_Radio_saved_state";

    /**
     * Match codes returned by sUriMatcher; the _ID variants are for URIs ending in a numeric row
     * id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNELS_ID = 2;
    private static final int SAVED_STATE = 3;
    private static final int SAVED_STATE_ID = 4;

    /**
     * Filled once in the static initializer at the end of the class, before any instance can use
     * it.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Created in onCreate; each call below opens the database lazily through it.
     */
    private DatabaseHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, " onCreate() called");
            // A fresh database passes old version 0, so the rebuild-and-seed branch in
            // updateDatabases always runs.
            updateDatabases(db, 0, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade() is called");
            updateDatabases(db, oldVersion, newVersion);
        }

    }

    /**
     * Shared by create and upgrade, so an upgrade from version 1 or 2 discards all stored channels
     * and state and reseeds the defaults, while a start from version 3 or higher leaves the data
     * alone.
     */
    private static void updateDatabases(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "updateDatabases() is called");
        if (oldVersion < 3) {
            // Both tables are dropped first so the CREATE IF NOT EXISTS below builds them with the
            // current columns rather than keeping an older layout.
            db.execSQL("DROP TABLE IF EXISTS FM_Radio_saved_state");
            db.execSQL("DROP TABLE IF EXISTS FM_Radio");

            // A failed CREATE is only logged; the seeding inserts below would then fail and be
            // logged too, leaving an empty database.
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS FM_Radio_saved_state ("
                        + "_id" + " INTEGER," + "Last_ChNum" + " INTEGER," + "Last_Freq"
                        + " INTEGER," + "isLastPlayChannel" + " BOOLEAN," + "isFirstScaned"
                        + " BOOLEAN," + "Last_Volume" + " INTEGER," + "isCheckHeadset"
                        + " BOOLEAN" + ");");
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }

            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS FM_Radio (" + "_id" + " INTEGER,"
                        + "CH_Num" + " TEXT," + "CH_Freq" + " FLOAT," + "CH_Name" + " TEXT" + ");");
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }

            // Seeds exactly one saved-state row with _id 0, channel 0, Last_Freq 87500, volume 10
            // and headset checking on, so later updates of SAVED_STATE/0 find a row.
            String sql_saved = "INSERT INTO FM_Radio_saved_state " + "(_id, "
                    + "Last_ChNum, " + "Last_Freq, " + "isLastPlayChannel, " + "isFirstScaned, "
                    + "Last_Volume, " + "isCheckHeadset" + ")" + " VALUES " + "('0', " + "'0',  "
                    + "'87500', " + "'false', " + "'false', " + "'10', " + "'true');";
            // The state insert and the channel loop share one try, so a failure at any insert
            // skips every insert after it.
            try {
                db.execSQL(sql_saved);
                String sql;
                // Creates 20 empty channel slots: _id runs 0 to 19 and CH_Num is one higher, e.g.
                // _id 4 holds CH_Num 5, each with empty frequency and name.
                for (int i = 0; i < 20; ++i) {
                    sql = "INSERT INTO FM_Radio " + "(_id, " + "CH_Num, " + "CH_Freq, "
                            + "CH_Name) VALUES " + "('" + Integer.toString(i) + "', " + "'"
                            + Integer.toString(i + 1) + "', " + "'', " + "'');";
                    db.execSQL(sql);
                }
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the file is not opened or created until the first get*Database
        // call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // An unmatched URI throws IllegalArgumentException instead of returning null.
        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                qb.setTables(TABLE_NAME);
                break;

            case CHANNELS_ID:
                qb.setTables(TABLE_NAME);
                // The "#" pattern in the matcher accepts only a numeric segment, so this clause is
                // always _id followed by a number, and it is ANDed with any caller selection by
                // the builder.
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            case SAVED_STATE:
                qb.setTables(SAVED_TABLE_NAME);
                break;

            case SAVED_STATE_ID:
                qb.setTables(SAVED_TABLE_NAME);
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // No grouping or having clause is supported; caller selection and sort order pass straight
        // through.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (c != null) {
            // Registers the cursor on the request URI so a later notifyChange on that URI from
            // insert, update or delete reaches its observers.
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
        String sql;
        String id, num, freq, name;
        Uri retUri = null;
        // getAsString yields null for a missing key, which the check below uses to reject
        // incomplete rows.
        id = initialValues.getAsString("_id");
        num = initialValues.getAsString("CH_Num");
        freq = initialValues.getAsString("CH_Freq");
        name = initialValues.getAsString("CH_Name");

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // All four columns are required; if any is absent nothing is written and null is returned.
        if (id != null && num != null && freq != null && name != null) {

            // Values are bound as arguments, and the URI is not matched, so this always targets
            // the channel table.
            sql = "insert into FM_Radio " + "(_id, " + "CH_Num, " + "CH_Freq, " + "CH_Name)"
                    + " values(?, ?, ?, ?);";
            try {
                db.execSQL(sql, new Object[] { id, num, freq, name });
                // Returns the request URI unchanged rather than one with the new row id appended.
                retUri = uri;
                getContext().getContentResolver().notifyChange(retUri, null);
            } catch (SQLException e) {
                Log.e(TAG, e.toString());
            }
        }
        return retUri;
    }

    // selection names the table; selectionArgs holds the column and the value to match
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the two known table names are accepted, so an unknown name never reaches the SQL.
        if (!TABLE_NAME.equals(selection) && !SAVED_TABLE_NAME.equals(selection)) {
            throw new IllegalArgumentException("Unknown table " + selection);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // selectionArgs must hold at least two entries, the column name then the value; e.g.
        // {"CH_Num", "5"} deletes rows where "CH_Num" = '5'.
        int count = db.delete(selection, quoteIdentifier(selectionArgs[0]) + "=?",
                new String[] { selectionArgs[1] });
        // Notifies even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Wraps a name as an SQL quoted identifier, doubling any embedded quote, e.g. a"b becomes
     * "a""b", so the column name cannot end the identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case CHANNELS:
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;

            case CHANNELS_ID:
                // For FM_Radio/5 with selection "CH_Name=?" the where clause becomes _id=5 AND
                // (CH_Name=?); with no selection it is just _id=5.
                count = db.update(TABLE_NAME, values, "_id=" + uri.getLastPathSegment()
                        + (selection != null && selection.length() > 0 ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;

            case SAVED_STATE:
                count = db.update(SAVED_TABLE_NAME, values, selection, selectionArgs);
                break;

            case SAVED_STATE_ID:
                count = db.update(SAVED_TABLE_NAME, values, "_id=" + uri.getLastPathSegment()
                        + (selection != null && selection.length() > 0 ? " AND (" + selection + ")" : ""),
                        selectionArgs);
                break;

            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

        }

        // Notifies on every matched URI, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    static {
        // NO_MATCH makes match return -1 for any unregistered URI, which the switches treat as
        // unknown. Table names double as path segments, e.g. FM_Radio/3 maps to CHANNELS_ID.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.miui.provider.fmradio", TABLE_NAME, CHANNELS);
        sUriMatcher.addURI("com.miui.provider.fmradio", TABLE_NAME + "/#",
                CHANNELS_ID);
        sUriMatcher.addURI("com.miui.provider.fmradio", SAVED_TABLE_NAME,
                SAVED_STATE);
        sUriMatcher.addURI("com.miui.provider.fmradio", SAVED_TABLE_NAME + "/#",
                SAVED_STATE_ID);

    }

}
