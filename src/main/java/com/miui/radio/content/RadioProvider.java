/*
 * Serves the channel, program and download tables as a content provider under authority
 * com.miui.radio. Each entry point first maps its URI to a table code or a single-row code. query
 * builds its SQL with SQLiteQueryBuilder and honors the limit, groupby and distinct parameters.
 * update and delete resolve table and where clause through getTableAndWhere into one shared static
 * holder while holding its lock. insert and bulkInsert go through insertInternal, and bulkInsert
 * and applyBatch each run inside one transaction. Writes report changes through notifyUriChanged,
 * which a should_notify parameter can turn off.
 */
package com.miui.radio.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

public class RadioProvider extends ContentProvider {
    /**
     * Prefixes for getType results; getMIMETypeOfDir and getMIMETypeOfItem append the table name,
     * as in vnd.miui.cursor.item/program.
     */
    public final static String MIME_TYPE_ITEM  = "vnd.miui.cursor.item";
    public final static String MIME_TYPE_DIR = "vnd.miui.cursor.dir";
    /**
     * Shared across all calls and instances. delete and update fill and read it while synchronized
     * on it, and any other user must do the same or it may read another thread's table and where.
     */
    static final GetTableAndWhereOutParameter sGetTableAndWhereParam =
            new GetTableAndWhereOutParameter();

    /**
     * Set in onCreate. While it is null, query, insert, bulkInsert, update and delete return null
     * or 0.
     */
    RadioDBHelper mDatabaseHelper;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes group by table in hundreds, with +1 meaning a single row addressed by a trailing id
     * segment.
     */
    private static final int CHANNEL = 100;
    private static final int CHANNEL_ID = 101;
    private static final int PROGRAM = 200;
    private static final int PROGRAM_ID = 201;
    private static final int DOWNLOAD = 300;
    private static final int DOWNLOAD_ID = 301;

    static {
        // Item patterns are built from the # wildcard, which UriMatcher matches only against a
        // numeric segment.
        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Channel.URI), CHANNEL);
        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Channel.getItemUri("#")),
                CHANNEL_ID);

        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Program.URI), PROGRAM);
        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Program.getItemUri("#")),
                PROGRAM_ID);
        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Download.URI), DOWNLOAD);
        URI_MATCHER.addURI("com.miui.radio", RadioStore.getPathFormat(RadioStore.Download.getItemUri("#")),
                DOWNLOAD_ID);
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new RadioDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        final int match = URI_MATCHER.match(uri);

        if (mDatabaseHelper == null) {
            return null;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // limit and groupby go straight into the LIMIT and GROUP BY clauses; a missing parameter
        // yields null, which leaves the clause out.
        String limitParam = uri.getQueryParameter("limit");
        String groupby = uri.getQueryParameter("groupby");
        String isDistinct = uri.getQueryParameter("distinct");
        // Only presence is checked, so distinct=false also turns on DISTINCT.
        if (isDistinct != null) {
            qb.setDistinct(true);
        }

        // The exclude_delete parameter is parsed but not applied to the query.
        final String excludeDelStr = uri.getQueryParameter("exclude_delete");
        if (!TextUtils.isEmpty(excludeDelStr)) {
            Boolean.valueOf(excludeDelStr);
        }
        switch (match) {
            case CHANNEL:
                qb.setTables("channel");
                break;
            case CHANNEL_ID: {
                qb.setTables("channel");
                // The id is the second path segment. For path segments channel and 42, rows are
                // restricted to cp_id = '42', ANDed with any selection.
                qb.appendWhere("cp_id" + " = '" + uri.getPathSegments().get(1) + "'");
                break;
            }
            case PROGRAM:
                qb.setTables("program");
                break;
            case PROGRAM_ID: {
                qb.setTables("program");
                qb.appendWhere("cp_id" + " = '" + uri.getPathSegments().get(1) + "'");
                break;
            }
            case DOWNLOAD:
                qb.setTables("download");
                break;
            case DOWNLOAD_ID: {
                qb.setTables("download");
                qb.appendWhere("key" + " = '" + uri.getPathSegments().get(1) + "'");
                break;
            }
            default:
                // Unmatched URIs throw IllegalStateException here, whereas the write paths throw
                // UnsupportedOperationException.
                throw new IllegalStateException("Unknown URL: " + uri.toString());
        }

        Cursor ret = qb.query(db, projection, selection, selectionArgs, groupby, null, sortOrder,
                limitParam);
        if (ret != null) {
            // Lets the cursor observe notifyChange calls for this URI, which notifyUriChanged
            // sends after writes.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null for URIs the matcher does not know, since the switch has no default.
        String mime = null;
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case CHANNEL:
                mime = getMIMETypeOfDir("channel");
                break;
            case CHANNEL_ID:
                mime = getMIMETypeOfItem("channel");
                break;
            case PROGRAM:
                mime = getMIMETypeOfDir("program");
                break;
            case PROGRAM_ID:
                mime = getMIMETypeOfItem("program");
                break;
            case DOWNLOAD:
                mime = getMIMETypeOfDir("download");
                break;
            case DOWNLOAD_ID:
                mime = getMIMETypeOfItem("download");
                break;
        }
        return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Wraps the single row in a one-element array so that insertInternal serves both insert
        // and bulkInsert.
        ContentValues[] values = new ContentValues[1];
        values[0] = initialValues;
        Uri ret = insertInternal(uri, values);
        if (ret != null) {
            // Notifies only when a row URI comes back; a null values argument or a failed insert
            // yields null and no notification.
            notifyUriChanged(getContext(), uri);
        }
        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        if (mDatabaseHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        int count = 0;
        // One transaction surrounds the loop. An exception, such as an unsupported URI from
        // insertInternal, ends it without setTransactionSuccessful, so no row from this call is
        // kept.
        db.beginTransaction();
        try{
            for (ContentValues value : values) {
                if (insertInternal(uri, new ContentValues[] {value}) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        // Notifies once after the whole batch, even when count is 0.
        notifyUriChanged(getContext(), uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
        final int match = URI_MATCHER.match(uri);
        if (mDatabaseHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The lock is held across fill, delete and notify because the holder is shared. The change
        // is announced even when nothing was deleted.
        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
            int count = db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where,
                    whereArgs);
            notifyUriChanged(getContext(), uri);
            return count;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String userWhere, String[] whereArgs) {
        int count = 0;
        final int match = URI_MATCHER.match(uri);

        if (mDatabaseHelper == null) {
            return 0;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        synchronized (sGetTableAndWhereParam) {
            getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
            count = db.update(sGetTableAndWhereParam.table, values, sGetTableAndWhereParam.where,
                    whereArgs);
        }

        // Unlike delete, update notifies only when at least one row changed.
        if (count > 0) {
            notifyUriChanged(getContext(), uri);
        }
        return count;
    }

    private void notifyUriChanged(Context context, Uri uri) {
        String shouldNotify = uri.getQueryParameter("should_notify");
        // A missing or empty value means notify. Otherwise Boolean.valueOf is true only for "true"
        // in any letter case, so should_notify=false or any other word suppresses the
        // notification.
        if (TextUtils.isEmpty(shouldNotify) || Boolean.valueOf(shouldNotify)) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] result = null;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try{
            // super.applyBatch calls this provider's insert, update and delete. Those get the same
            // cached database from the helper and so join this transaction, and any thrown
            // exception rolls the whole batch back.
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        return result;
    }

    /**
     * Accepts only collection URIs; item URIs fall to the default branch and throw. Null entries
     * are skipped, and ret ends as the URI of the last row inserted.
     */
    private Uri insertInternal(Uri uri, ContentValues[] values) {
        final int match = URI_MATCHER.match(uri);
        Uri ret = null;

        if (mDatabaseHelper == null) {
            return ret;
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        switch (match) {
            case CHANNEL: {
                for (ContentValues value : values) {
                    if (value != null) {
                        // CONFLICT_REPLACE deletes any existing row with the same primary key
                        // before inserting, so re-inserting a channel with the same cp_id and type
                        // overwrites it.
                        long rowId = db.insertWithOnConflict(
                                "channel", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        // insertWithOnConflict returns -1 on failure. On success the row id is
                        // appended; for example, 7 turns the collection URI into one ending in /7.
                        if (rowId > 0) {
                            ret = ContentUris.withAppendedId(uri, rowId);
                        }
                    }
                } // end for
                break;
            }
            case PROGRAM: {
                for (ContentValues value : values) {
                    if (value != null) {
                        long rowId = db.insertWithOnConflict(
                                "program", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowId > 0) {
                            ret = ContentUris.withAppendedId(uri, rowId);
                        }
                    }
                } // end for
                break;
            }
            case DOWNLOAD: {
                for (ContentValues value : values) {
                    if (value != null) {
                        long rowId = db.insertWithOnConflict(
                                "download", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                        if (rowId > 0) {
                            ret = ContentUris.withAppendedId(uri, rowId);
                        }
                    }
                } // end for
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        return ret;
    }

    /**
     * Out-parameter holding the table name and combined where clause that getTableAndWhere fills.
     */
    static final class GetTableAndWhereOutParameter {
        public String table;
        public String where;
    }

    /**
     * Picks the table from match and, for single-row codes, an id condition from the second path
     * segment. An unknown code throws UnsupportedOperationException before out is touched.
     */
    private void getTableAndWhere(Uri uri, int match, String userWhere,
            GetTableAndWhereOutParameter out) {
        String where = null;
        switch (match) {
            case CHANNEL:
                out.table = "channel";
                break;
            case CHANNEL_ID: {
                out.table = "channel";
                where = "cp_id" + " = " + uri.getPathSegments().get(1);
                break;
            }
            case PROGRAM:
                out.table = "program";
                break;
            case PROGRAM_ID: {
                out.table = "program";
                where = "cp_id" + " = " + uri.getPathSegments().get(1);
                break;
            }
            case DOWNLOAD:
                out.table = "download";
                break;
            case DOWNLOAD_ID: {
                out.table = "download";
                where = "key" + " = " + uri.getPathSegments().get(1);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown or unsupported URL: "
                        + uri.toString());
        }
        // Add in the user's where clause
        if (!TextUtils.isEmpty(userWhere)) {
            if (!TextUtils.isEmpty(where)) {
                // The user clause is parenthesized so that an OR inside it cannot widen the id
                // restriction; for example, id 42 with status=1 gives cp_id = 42 AND (status=1).
                out.where = where + " AND (" + userWhere + ")";
            } else {
                out.where = userWhere;
            }
        } else {
            // With no user clause, where stays null for collection URIs, which makes delete and
            // update act on every row of the table.
            out.where = where;
        }
    }

    /**
     * Builds a URI without scheme or authority and returns its string, for example
     * vnd.miui.cursor.dir/channel for the channel collection.
     */
    public static String getMIMETypeOfDir(String typeName) {
        Uri.Builder build = new Uri.Builder().path(MIME_TYPE_DIR).appendPath(typeName);
        final Uri uri = build.build();
        return uri.toString();
    }

    /**
     * Same as getMIMETypeOfDir but with the item prefix, for example
     * vnd.miui.cursor.item/download.
     */
    public static String  getMIMETypeOfItem(String typeName) {
        Uri.Builder build = new Uri.Builder().path(MIME_TYPE_ITEM).appendPath(typeName);
        final Uri uri = build.build();
        return uri.toString();
    }
}
