/*
 * Creates and migrates the SQLite database that holds the channel, program and download tables.
 * onCreate and onUpgrade both hand off to updateDatabase, which runs version steps in order.
 * Starting from 0, it creates all three tables, and each later step adds columns with ALTER TABLE,
 * so a fresh install and an upgraded one end with the same columns. A downgrade instead drops
 * every table and view listed in sqlite_master and rebuilds through onCreate.
 */
package com.miui.radio.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.xiaomi.music.util.MusicLog;

/**
 * Helper class for database
 */
public final class RadioDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "RadioDBHelper";
    /**
     * Target schema version. Raising it needs a matching oldVersion < N step in updateDatabase,
     * because updateDatabase rejects any other target version.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "com_miui_radio.db";

    /**
     * Used only to pass along to updateDatabase on create and upgrade.
     */
    private final Context mContext;

    public RadioDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database counts as version 0, so every step in updateDatabase runs, including the
        // column additions for versions 2 and 3.
        updateDatabase(mContext, db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(mContext, db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MusicLog.e(TAG, "down grade, delete all tables and views");
        Cursor cursor = null;
        try {
            // sqlite_master rows begin with the type and name columns, which the loop reads at
            // indexes 0 and 1; entries of other types, such as indexes, are skipped.
            cursor = db.query("sqlite_master", new String[]{" * "}, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String type = getCursorString(cursor, 0);
                    final String name = getCursorString(cursor, 1);
                    if (TextUtils.equals(type, "table")) {
                        db.execSQL("DROP TABLE " + name);
                    } else if (TextUtils.equals(type, "view")) {
                        db.execSQL("DROP VIEW " + name);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rebuilds the schema at DATABASE_VERSION on the emptied database, so updateDatabase never
        // receives an old version above the new one from this path.
        onCreate(db);
    }

    /**
     * Reads a text column and turns SQL NULL into an empty string, so callers such as the
     * downgrade loop can compare without null checks.
     */
    public static String getCursorString(Cursor cursor, int index) {
        String ret = cursor.getString(index);
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /** update database */
    private static void updateDatabase(Context context, SQLiteDatabase db, int oldVersion,
                                       int newVersion) {
        // Steps are gated only by oldVersion and run in order. For example, going from 1 to 3
        // skips table creation, adds is_updated at step 2, then adds lastplayed, isplayed and
        // lastplaytime at step 3.
        MusicLog.i(TAG, "Database update: from " + oldVersion + " to " + newVersion);
        // Only upgrades to exactly DATABASE_VERSION are accepted. A higher old version throws
        // here, so downgrades must go through onDowngrade instead.
        if (newVersion != DATABASE_VERSION) {
            throw new IllegalArgumentException("Illegal update request. Got " + newVersion
                    + ", expected " + DATABASE_VERSION);
        } else if (oldVersion > newVersion) {
            throw new IllegalArgumentException("Illegal update request: can't downgrade from "
                    + oldVersion + " to " + newVersion + ". Did you forget to wipe data?");
        }

        // An SQLiteException from any step is logged and not rethrown. The steps after it in the
        // try block are skipped, but opening the database carries on.
        try {
            if (oldVersion < 1) {
                createChannelTable(db);
                createProgramTable(db);
                createDownloadTable(db);
            }

            // This also runs on a fresh database, because the CREATE TABLE statements do not
            // include the columns added by these later steps.
            if(oldVersion < 2){
                addColumn(db, "channel", "is_updated", "INTEGER");
            }
            if(oldVersion < 3){

                addColumn(db, "channel", "lastplayed", "TEXT");
                addColumn(db, "program", "isplayed", "INTEGER");
                addColumn(db, "program", "lastplaytime", "INTEGER");
            }
        } catch (SQLiteException e) {
            MusicLog.e(TAG, "update database error: ", e);
        }
    }

    // add a column into a existed table
    private static void addColumn(SQLiteDatabase db, String TableName, String columnName, String columnType) {
        // Builds, for example, ALTER TABLE channel ADD COLUMN is_updated INTEGER; names are
        // inserted unquoted, so they must be plain identifiers.
        String sqlAddColumnString = String.format("ALTER TABLE %s ADD COLUMN %s %s", TableName,
                columnName, columnType);
        // Runs through safeExecSQL, so a failing ALTER (for example when the column already
        // exists) is only logged and does not stop the following steps.
        safeExecSQL(db, sqlAddColumnString);
    }

    /**
     * Runs one statement and catches every Exception. Returns true on success, or false after
     * logging a warning that includes the SQL text.
     */
    private static boolean safeExecSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
            MusicLog.w(TAG, "fail to execSQL: " + sql + ", detail:" + e.toString());
            return false;
        }
    }

    /**
     * Channels are keyed by the pair cp_id and type, so one cp_id can have one row per type. IF
     * NOT EXISTS lets the call repeat without error.
     */
    private static void createChannelTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "channel"
                + " ("
                + "cp_id" + " TEXT NOT NULL, "
                + "type" + " TEXT, "
                + "name" + " TEXT, "
                + "updatetime" + " INTEGER, "
                + "descript" + " TEXT, "
                + "cp_catid" + " TEXT, "
                + "audience" + " INTEGER, "
                + "mediainfo" + " TEXT, "
                + "letter" + " TEXT, "
                + "pic" + " TEXT, "
                + "keywords" + " TEXT, "
                + "frequency" + " TEXT, "
                + "catname" + " TEXT, "
                + "cp_typeid" + " INTEGER DEFAULT 0, "
                + "status" + " INTEGER DEFAULT 1, "
                + "socialInfo" + " TEXT, "
                + "cp_dimensionid" + " TEXT, "
                + "displayname" + " TEXT, "
                + "programsCnt" + " INTEGER, "
                + "latest" + " TEXT, "
                + "broadcasters" + " TEXT, "
                + "thumb" + " TEXT, "
                + "listorder" + " INTEGER, "
                + "cp_parentid" + " TEXT, "
                + "parentname" + " TEXT, "
                + "parenttype" + " TEXT, "
                + "autoplay" + " INTEGER, "
                + "record_enable" + " INTEGER, "
                + "outline" + " TEXT, "
                + "cover" + " TEXT, "
                + "playcount" + " INTEGER, "
                + "subtype" + " TEXT, "
                + "cp_group" + " TEXT, "
                + "favorite_time" + " INTEGER, "
                + "access_time" + " INTEGER, "
                + " PRIMARY KEY ( "
                + "cp_id"
                + ", "
                + "type"
                + " ) "
                + " ); ");
    }

    /**
     * Programs use the same cp_id and type key as channels; the provider's CONFLICT_REPLACE
     * inserts replace rows by this key.
     */
    private static void createProgramTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "program"
                + " ("
                + "cp_id" + " TEXT NOT NULL, "
                + "type" + " TEXT, "
                + "name" + " TEXT, "
                + "updatetime" + " INTEGER, "
                + "broadcasters" + " TEXT, "
                + "duration" + " INTEGER, "
                + "mediainfo" + " TEXT, "
                + "cp_parentid" + " TEXT, "
                + "script" + " TEXT, "
                + "cp_uniqId" + " INTEGER DEFAULT 0, "
                + "broadcasttime" + " TEXT, "
                + "broadcastendtime" + " TEX, "
                + "nextPlayDuration" + " INTEGER DEFAULT 0, "
                + "dayofweek" + " INTEGER DEFAULT 0, "
                + "cp_wid" + " TEXT, "
                + "wnick" + " TEXT, "
                + "socialInfo" + " TEXT, "
                + "ondemandChannel" + " TEXT, "
                + "cp_group" + " TEXT, "
                + "cname" + " TEXT, "
                + "cp_catid" + " TEXT, "
                + "cp_cid" + " TEXT, "
                + "pic" + " TEXT, "
                + "descript" + " TEXT, "
                + "source" + " TEXT, "
                + "livechannel" + " TEXT, "
                + "liveprogram" + " TEXT, "
                + "cp_programid" + " TEXT, "
                + "weight" + " INTEGER, "
                + "backgroundpic" + " TEXT, "
                + "parentbackgroundpic" + " TEXT, "
                + "cp_dimensionid" + " TEXT, "
                + "parenttype" + " TEXT, "
                + "parentname" + " TEXT, "
                + "parentdisplayname" + " TEXT, "
                + "publishtime" + " INTEGER, "
                + "listennum" + " INTEGER, "
                + "parentcover" + " TEXT, "
                + "parentoutline" + " TEXT, "
                + "sequence" + " INTEGER, "
                + "access_time" + " INTEGER, "
                + "file_path" + " TEXT, "
                + " PRIMARY KEY ( "
                + "cp_id"
                + ", "
                + "type"
                + " ) "
                + " ); ");
    }

    /**
     * Download rows are keyed by the text column key alone; id and path carry no constraints.
     */
    private static void createDownloadTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "download" +
                " (" +
                "key" + " TEXT NOT NULL, " +
                "id" + " INTEGER, " +
                "path" + " TEXT, " +
                " PRIMARY KEY ( " +
                "key" +
                " ) " +
                " ); ");
    }

}
