/*
 * Keeps the radio's station list: a static in-memory list of StationItem mirrors the rows of a
 * content-provider table, and each public reader or editor loads it from the provider on first use
 * while it is still null. Edits change the cached entry first and then issue the matching insert,
 * update or delete through the ContentResolver, and additions re-sort the cache so it keeps the
 * provider's favorites-first, lowest-frequency-first order. The tuned frequency is kept apart from
 * the list, in default shared preferences under one key.
 */
package com.miui.fmradio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class StationItemHelper {
    private static final String TAG="Fm:FmStationItemHelper";
    public static final String AUTHORITY = "com.miui.fmradio";
    private static final String PREF_CUR_FREQ = "pre_cur_freq";
    public final static int STATION_TYPE_INLIST = 0;
    public final static int STATION_TYPE_FAVORITE = 1;
    /**
     * Shared cache for the whole process; null means not yet loaded, and callers rely on its order
     * matching STATION_ORDER because list positions are used as indexes.
     */
    private static ArrayList<StationItem> mStationItems;

    public static final class Station implements BaseColumns {
        public static final String TABLE_NAME = "station";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + TABLE_NAME);
        public static final String[] COLUMNS = {
            Columns.LABEL, Columns.FREQ, Columns.FAVOR
        };
        public static final class Columns implements BaseColumns {
            public static final String LABEL = "label";
            /**
             * Every projection, where clause and ContentValues key in this class uses these
             * constants, so renaming one changes all of them together.
             */
            public static final String FREQ = "frequnecy";
            public static final String FAVOR = "favor";
        }
        /**
         * Sorts favor=1 rows before favor=0 rows, then by ascending frequency, which is the same
         * order sortByFrequency gives the cache.
         */
        public static final String STATION_ORDER = Columns.FAVOR + " DESC, "
                + Columns.FREQ;
    }

    public static void setCurrentFrequency(Context context, int frequency) {
        Log.i(TAG, "set current frequency: " + frequency);
        // Frequencies outside 870..1080 (in 100 kHz units) are dropped without error, so the
        // stored value keeps its previous setting.
        if (Utils.isValidFrequency(frequency)) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_CUR_FREQ, frequency);
            // commit blocks until the write finishes and returns a success flag, which is not
            // checked here.
            editor.commit();
        }
    }

    public static int getCurrentFrequency(Context context) {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Falls back to 876 (87.6 MHz) when nothing has been stored yet.
        return pref.getInt(PREF_CUR_FREQ, Utils.getDefaultFrequency());
    }

    private static void reloadItems(Context context) {
        if (mStationItems == null) {
             mStationItems = new ArrayList<StationItem>();
        }
        Log.d(TAG, "reloadItems()");
        Cursor cursor = context.getContentResolver().query(Station.CONTENT_URI,
                Station.COLUMNS, null, null, Station.STATION_ORDER);
        try {
            // Clearing before the fill makes a reload replace the cache rather than append to it.
            mStationItems.clear();
            cursor.moveToFirst();
            // An empty table leaves the cursor after-last at once, so the cache ends up empty but
            // non-null and the provider is not queried again.
            while (!cursor.isAfterLast()) {
                String label = cursor.getString(cursor.getColumnIndex(Station.Columns.LABEL));
                int frequency = cursor.getInt(cursor.getColumnIndex(Station.Columns.FREQ));
                // Only a stored 1 counts as a favorite, matching the 1/0 written by
                // createContentValues.
                boolean favorite = (cursor.getInt(cursor
                        .getColumnIndex(Station.Columns.FAVOR)) == 1);
                Log.d(TAG, "buildStationItems label: " + label + " freq = "
                    + frequency + " favor = " + favorite);
                mStationItems.add(new StationItem(frequency, label, favorite));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does nothing until the cache is loaded. Favorite rows are never inserted here; they stay in
     * the provider because only favor=0 rows are deleted first.
     */
    public static void saveItems(Context context)
    {
        if (mStationItems != null) {
            // Removing every non-favorite row before the inserts below keeps the provider from
            // holding duplicates of the cached non-favorites.
            context.getContentResolver().delete(Station.CONTENT_URI,
                    Station.Columns.FAVOR + "=0", null);
            int listCnt = mStationItems.size();
            Log.i(TAG, "saveItems list count = " + listCnt);

            ContentResolver resolver = context.getContentResolver();
            for (int i = 0; i < listCnt; i++) {
                int frequency = mStationItems.get(i).frequency;
                String label = mStationItems.get(i).label;
                boolean favor = mStationItems.get(i).favorite;
                Log.i(TAG, "The " + i + " item: freq = " + frequency
                                + " label = " + label
                                + " favor = " + favor);
                if (favor) {
                    Log.i(TAG, "Favorite station");
                } else {
                    ContentValues values = createContentValues(frequency, label, favor);
                    resolver.insert(Station.CONTENT_URI, values);
                }
            }
        }
    }
    
    public static void clearItems(Context context)
    {
        String whereClause = Station.Columns.FAVOR + "=0";
        // Only entries whose favorite flag is false are removed, through the iterator so the list
        // can be changed while it is walked; favorites stay in both the cache and the provider.
        for (Iterator<StationItem> it = mStationItems.iterator(); it.hasNext();) {
            if (it.next().favorite == false) {
                it.remove();
            }
        }
        // The count logged is the number of provider rows deleted.
        int count = context.getContentResolver().delete(Station.CONTENT_URI, whereClause, null);
        Log.i(TAG, "clearItems: " + count);
    }

    private static void sortByFrequency() {
        Collections.sort(mStationItems, new Comparator<StationItem>() {
            @Override
            public int compare(StationItem s1, StationItem s2) {
                // favorites first, then ascending frequency
                int flag = (s2.favorite ? 1 : 0) - (s1.favorite ? 1 : 0);
                // flag is already -1, 0 or 1, so the nested ternary returns it unchanged; a
                // favorite s1 against a non-favorite s2 gives -1 and puts s1 first, while two
                // non-favorites at 876 and 990 compare as -114.
                return flag == 0 ? (s1.frequency - s2.frequency)
                        : (flag > 0 ? 1 : (flag < 0 ? -1 : 0));
            }
        });
    }

    public static StationItem getStationItem(Context context, int index) {
        if (mStationItems == null) {
            reloadItems(context);
        }
        // Indexes at or past the end return null instead of throwing; positions follow the sorted
        // cache order.
        return (index < mStationItems.size() ? mStationItems.get(index)
                : null);
    }

    public static StationItem getStationItemByFreq(Context context, int freq) {
        if (mStationItems == null) {
            reloadItems(context);
        }
        StationItem stationItem = null;
        // The scan does not stop early, so with duplicate frequencies the last match is returned;
        // no match gives null.
        for (StationItem station : mStationItems) {
            if (station.frequency == freq) {
                stationItem = station;
            }
        }
        return stationItem;
    }

    public static int getStationItemCount(Context context) {
        if (mStationItems == null) {
            reloadItems(context);
        }
        return mStationItems.size();
    }

    public static void addOrUpdateSingleStation(Context context, int freq,
            String label, boolean favor) {
        boolean inList = false;
        Log.d(TAG, "addOrUpdateSingleStation freq:" + freq + " label:" + label
                + " favor:" + favor);
        if (mStationItems == null) {
            reloadItems(context);
        }
        String mLabel;
        for (int i = 0; i < mStationItems.size(); i++) {
            StationItem station = mStationItems.get(i);
            if (station.frequency == freq) {
                // An existing frequency is rewritten only when a label is given and the label or
                // the favorite flag differs; a null label leaves the entry untouched even if favor
                // changed, yet it still counts as found, so nothing is added.
                if (label != null && (!station.label.equals(label) || station.favorite != favor)) {
                    mStationItems.get(i).label = label;
                    mStationItems.get(i).favorite = favor;
                    mLabel = label;
                    updateSingleStationInDataBase(context, freq, mLabel,
                            favor);
                }
                inList = true;
            }
        }
        if (inList == false) {
            String str;
            // A null or empty label is replaced by the new_frequency string resource, both in the
            // cache entry and in the provider row.
            if (TextUtils.isEmpty(label)) {
                str = context.getString(R.string.new_frequency);
            } else {
                str = label;
            }
            mLabel = str;
            mStationItems.add(new StationItem(freq,
                    TextUtils.isEmpty(label) ? context
                            .getString(R.string.new_frequency) : label, favor));
            addSingleStationInDataBase(context, freq, mLabel, favor);
        }
        // Re-sorting after each call keeps positions in STATION_ORDER; for example, a cache of
        // [99.0 favorite, 87.6, 101.1] plus a non-favorite 90.0 gets it appended, then sorted to
        // [99.0, 87.6, 90.0, 101.1].
        sortByFrequency();
    }

    private static void addSingleStationInDataBase(Context context, int freq,
            String label, boolean favor) {
        Log.d(TAG, "addSingleStationInDataBase freq:" + freq + " label:"
                + label + " favor:" + favor);
        ContentValues contentValues = StationItemHelper.createContentValues(freq,
                label, favor);
        context.getContentResolver().insert(Station.CONTENT_URI, contentValues);
    }

    private static void updateSingleStationInDataBase(Context context,
            int freq, String label, boolean favor) {
        Log.d(TAG, "updateSingleStationInDataBase freq:" + freq + " label:"
                + label + " favor:" + favor);
        // The where clause is built from the int, so freq 987 gives the FREQ column name followed
        // by =987, and it matches every row with that frequency.
        String urlString = Station.Columns.FREQ + "=" + freq;
        ContentValues contentValues = StationItemHelper.createContentValues(freq,
                label, favor);
        context.getContentResolver().update(Station.CONTENT_URI, contentValues,
                urlString, null);
    }

    public static void deleteSingleStation(Context context, int freq) {
        Log.d(TAG, "deleteSingleStation freq:" + freq);
        if (mStationItems == null) {
            reloadItems(context);
        }
        for (int i = 0; i < mStationItems.size(); i++) {
            // Only the first cached match is removed, but the provider delete matches every row
            // with that frequency; an absent frequency changes nothing.
            if (mStationItems.get(i).frequency == freq) {
                mStationItems.remove(i);
                deleteSingleStationInDataBase(context, freq);
                Log.v(TAG, "Found freq:" + freq + " and deleted");
                break;
            }
        }
    }

    private static void deleteSingleStationInDataBase(Context context, int freq) {
        Log.d(TAG, "deleteSingleStationInDataBase freq:" + freq);
        String urlString = Station.Columns.FREQ + "=" + freq;
        context.getContentResolver().delete(Station.CONTENT_URI, urlString, null);
    }

    private static ContentValues createContentValues(int freq, String label,
            boolean favor) {
        ContentValues cv = new ContentValues();
        cv.put(Station.Columns.LABEL, label);
        cv.put(Station.Columns.FREQ, freq);
        // Booleans are stored as 1/0, the values that reloadItems reads and that the favor=0
        // clauses in saveItems and clearItems test.
        cv.put(Station.Columns.FAVOR, favor ? 1 : 0);
        return cv;
     }
}
