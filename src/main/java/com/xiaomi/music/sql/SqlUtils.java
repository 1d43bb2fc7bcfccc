/*
 * Thin wrappers over the context's ContentResolver, plus two helpers: a row limit passed as a uri
 * query parameter, and concatAsSet, which wraps items in parentheses and commas for use in an SQL
 * IN clause while an ItemOperator writes each item, quoting included.
 */
package com.xiaomi.music.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ContentResolver calls for the library's callers.
 */
public final class SqlUtils {

    /**
     * Writes one item of a set into the SQL text.
     */
    public interface ItemOperator<T> {
        /**
         * Must write the item's own quoting and escaping; concatAsSet adds only the commas and
         * parentheses.
         */
        void appendItem(StringBuilder builder, T item);
    }

    private SqlUtils() {
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * As above, with at most limit rows, asked for through the uri's "limit" parameter.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int limit) {
        Uri limited = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
        return query(context, limited, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri insert(Context context, Uri uri, ContentValues values) {
        return context.getContentResolver().insert(uri, values);
    }

    public static int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return context.getContentResolver().update(uri, values, where, selectionArgs);
    }

    public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, where, selectionArgs);
    }

    /**
     * Inserts the non-null rows of values.
     */
    public static int bulkInsert(Context context, Uri uri, ContentValues[] values) {
        // For [a, null, b] two rows are passed on; the return value is the count the provider
        // reports.
        List<ContentValues> rows = new ArrayList<ContentValues>(values.length);
        for (ContentValues v : values) {
            if (v != null) {
                rows.add(v);
            }
        }
        return context.getContentResolver().bulkInsert(uri, rows.toArray(new ContentValues[rows.size()]));
    }

    /**
     * The items as an SQL set, e.g. "('a','b')".
     */
    public static <T> String concatAsSet(Collection<T> items, ItemOperator<T> operator) {
        StringBuilder sb = new StringBuilder("(");
        for (T item : items) {
            // Length above 1 means something follows the opening parenthesis, so a comma goes
            // before every item but the first; an empty collection gives "()".
            if (sb.length() > 1) {
                sb.append(',');
            }
            operator.appendItem(sb, item);
        }
        return sb.append(')').toString();
    }
}
