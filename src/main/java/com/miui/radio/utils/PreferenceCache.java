/*
 * Reads and writes app settings through SharedPreferences, routing each key to one of two stores
 * by whether it is listed in sSingleProcessPrefSet. Listed keys go to a PreferenceCacheHolder,
 * which is backed by the default preferences file plus an in-memory map. Every other key goes to a
 * PreferenceHolder, which opens the file named by SP_MULTI_PROCESS in MODE_MULTI_PROCESS on each
 * access and keeps no cache. Getters fall back to the values in sDefaultValues, which the static
 * initializer builds once. Every public accessor that reaches a holder is synchronized on the
 * class, and that lock also guards the lazy creation of both holders.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.miui.fmradio.R;
import com.xiaomi.music.util.MusicLog;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class PreferenceCache {

    static final String TAG = "PreferenceCache";

    static final boolean DEBUG = false;

    /**
     * Selectors passed to PreferenceHolder.get to pick the SharedPreferences getter and how the
     * default from sDefaultValues is converted. Only TYPE_BOOLEAN, TYPE_INTEGER, TYPE_LONG and
     * TYPE_STRING are passed by the public getters here.
     */
    static final int TYPE_BOOLEAN = 0;
    static final int TYPE_INTEGER = 1;
    static final int TYPE_LONG = 2;
    static final int TYPE_FLOAT = 3;
    static final int TYPE_STRING = 4;
    static final int TYPE_STRING_SET = 5;

    public static final String PREF_DOWNLOAD_AUTO_AFTER_FAVORITE = "download_auto_after_favorite";

    public static final String PREF_KEEP_QUIT_LOCATION = "keep_quit_location";

    public static final String PREF_METERED_NETWORK_HINT = "key_metered_network_hint";

    public static final String PREF_METERED_NETWORK_DISALLOW = "metered_network_disallow_listen";
    public static final String PREF_METERED_NETWORK_DISALLOW_TEMP = "metered_network_disallow_temp";
    public static final String PREF_METERED_NETWORK_TEMP = "metered_network_temp";
    public static final String PREF_DOWNLOAD_WHILE_PLAYING = "download_while_playing";

    public static final String PREF_FILTER_BY_SIZE = "filter_by_size";
    public static final String PREF_FILTER_BY_SIZE_PROGRESS = "filter_by_size_progress";
    public static final String PREF_FILTER_BY_DURATION = "filter_by_duration";
    public static final String PREF_FILTER_BY_DURATION_PROGRESS = "filter_by_duration_progress";
    public static final String PREF_FOLDERS_UNSELECTED = "filter_music_folder";
    public static final String PREF_AGREE_MUSIC_USER_TERM = "agree_music_user_term";


    public static final String PREF_PRIORITY_STORAGE = "priority_storage";
    public static final String PREF_DOWNLOAD_AUTO_NETWORK_STATE = "download_auto_network_state";

    /**
     * Values stored under PREF_DOWNLOAD_AUTO_NETWORK_STATE, whose default in sDefaultValues is
     * DOWNLOAD_AUTO_FREE_NETWORK.
     */
    public static final int DOWNLOAD_AUTO_FREE_NETWORK = 0;
    public static final int DOWNLOAD_AUTO_ALL_NETWORK = 1;
    public static final String PREF_DOWNLOAD_AUTO_HAS_ALERT = "download_auto_has_alert";
    public static final String PREF_DOWNLOAD_QUALITY = "key_download_quality";
    public static final String PREF_TONE_QUALITY = "key_tone_quality";
    public static final String PREF_DOWNLOAD_AUTO_QUALITY = "download_auto_quality";
    public static final String PREF_LISTEN_TO_MUSIC_OTHER = "other_connect_listen";
    public static final String PREF_DAILY_ACTIVE = "daily_active";
    public static final String PREF_WEEKLY_ACTIVE = "weekly_active";
    public static final String PREF_MONTHLY_ACTIVE = "monthly_active";

    public static final String PREF_ONE_SHOT = "is_oneshot";

    public static final String PREF_DISPLAY_LYRIC = "display_lyric";


    public static final String PREF_ENABLE_CTA_ALERT_DIALOG = "enable_cta_alert_dialog";

    /**
     * 睡眠模式设定的睡眠时间（分钟）
     */
    public static final String PREF_SLEEP_AFTER_MINUTES = "radio_sleep_time";
    public static final String PREF_SLEEP_MODE = "key_sleep_mode";

    public static final String PREF_PUSH_ALIAS = "push_alias";

    public static final String PREF_ADDRESS_AREA = "address_area";

    public static final String PREF_RADIO_FIRST_ENTER_NOWPLAYING_PAGE = "first_radio_enter_nowplaying_page";


    public static final String ISLOCAL = "key_is_local";

    public static final String PREF_SERVER_CONFIG_INDEX_MAIN = "server_config_index_main";
    public static final String PREF_SERVER_CONFIG_INDEX_TIME_MAIN = "server_config_index_time_main";
    public static final String PREF_SERVER_CONFIG_INDEX_LIVE = "server_config_index_live";
    public static final String PREF_SERVER_CONFIG_INDEX_TIME_LIVE = "server_config_index_time_live";

    public static final String PREF_QT_HOST_LIVE_CHANNEL_PLAY = "update_qt_host_live_channel_play";
    public static final String PREF_QT_HOST_VIRTUAL_CHANNEL_PLAY = "update_qt_host_virtual_channel_play";
    public static final String PREF_QT_HOST_LIVE_CHANNEL_DOWNLOAD = "update_qt_host_live_channel_download";
    /**
     * "host:port" that the backend's requests go to instead of its own hosts; unset, they go to
     * those hosts (VolleyHelper.MyUrlRewriter).
     */
    public static final String PREF_BACKEND_HOST = "backend_host";


    /**
     * Keys held in the cached default-preferences store. getHolder(Context, String) checks only
     * membership here, so moving a key in or out of this set switches it to the other file, and a
     * value stored earlier in the old file is no longer read.
     */
    private static final Set<String> sSingleProcessPrefSet;

    /**
     * Fallbacks used when a key has no stored value. A boolean or numeric read of a key without an
     * entry here unboxes or dereferences null and throws NullPointerException, so such keys need a
     * default before being read that way. String reads of a key without an entry fall back to
     * null.
     */
    private static final Map<String, Object> sDefaultValues;

    public static final String SP_MULTI_PROCESS = "preference_multi_process_common";

    /**
     * Created lazily in getHolder and shared for the life of the process; sHolder serves keys
     * outside sSingleProcessPrefSet and sCacheHolder serves keys in it.
     */
    private static PreferenceHolder sHolder = null;

    private static PreferenceHolder sCacheHolder = null;

    static {
        Set<String> singleProcessPrefSet = Sets.newHashSet();
        singleProcessPrefSet.add(PREF_SLEEP_AFTER_MINUTES);
        singleProcessPrefSet.add(PREF_SLEEP_MODE);
        singleProcessPrefSet.add(PREF_SERVER_CONFIG_INDEX_MAIN);
        singleProcessPrefSet.add(PREF_SERVER_CONFIG_INDEX_TIME_MAIN);
        singleProcessPrefSet.add(PREF_SERVER_CONFIG_INDEX_LIVE);
        singleProcessPrefSet.add(PREF_SERVER_CONFIG_INDEX_TIME_LIVE);

        singleProcessPrefSet.add(PREF_ADDRESS_AREA);
        singleProcessPrefSet.add(PREF_PUSH_ALIAS);
        sSingleProcessPrefSet = Collections.unmodifiableSet(singleProcessPrefSet);

        Map<String, Object> defaultValue = Maps.newHashMap();
        // Loading the class runs this block, which takes the context from ApplicationHelper to
        // read R.bool.priority_storage, so that context must be available before PreferenceCache
        // is first used.
        Context context = ApplicationHelper.instance().getContext();
        Resources resource = context.getResources();

        defaultValue.put(PREF_ONE_SHOT, false);

        defaultValue.put(PREF_METERED_NETWORK_HINT, true);

        defaultValue.put(PREF_DOWNLOAD_QUALITY, -1);
        defaultValue.put(PREF_TONE_QUALITY, -1);

        defaultValue.put(PREF_METERED_NETWORK_DISALLOW, true);
        defaultValue.put(PREF_METERED_NETWORK_DISALLOW_TEMP, true);
        defaultValue.put(PREF_METERED_NETWORK_TEMP, false);
        defaultValue.put(PREF_DOWNLOAD_WHILE_PLAYING, false);



        defaultValue.put(PREF_FILTER_BY_SIZE, true);
        defaultValue.put(PREF_FILTER_BY_DURATION, false);

        defaultValue.put(PREF_FOLDERS_UNSELECTED, null);

        defaultValue.put(PREF_KEEP_QUIT_LOCATION, true);

        defaultValue.put(PREF_DISPLAY_LYRIC, true);
        defaultValue.put(PREF_ENABLE_CTA_ALERT_DIALOG, true);
        defaultValue.put(PREF_AGREE_MUSIC_USER_TERM, true);
        defaultValue.put(PREF_DOWNLOAD_AUTO_AFTER_FAVORITE, false);
        defaultValue.put(PREF_DOWNLOAD_AUTO_HAS_ALERT, false);
        defaultValue.put(PREF_DOWNLOAD_AUTO_NETWORK_STATE, DOWNLOAD_AUTO_FREE_NETWORK);
        defaultValue.put(PREF_SLEEP_AFTER_MINUTES, 30);
        defaultValue.put(PREF_SLEEP_MODE, false);

        defaultValue.put(ISLOCAL, false);

        defaultValue.put(PREF_RADIO_FIRST_ENTER_NOWPLAYING_PAGE, true);

        defaultValue.put(PREF_SERVER_CONFIG_INDEX_TIME_MAIN, 0);
        defaultValue.put(PREF_SERVER_CONFIG_INDEX_TIME_LIVE, 0);

        defaultValue.put(PREF_PRIORITY_STORAGE, resource.getBoolean(R.bool.priority_storage));

        defaultValue.put(PREF_DAILY_ACTIVE, 0);
        defaultValue.put(PREF_WEEKLY_ACTIVE, 0);
        defaultValue.put(PREF_MONTHLY_ACTIVE, 0);


        sDefaultValues = Collections.unmodifiableMap(defaultValue);
    }

    /**
     * The runtime type of value picks the SharedPreferences putter, and a null value removes the
     * key (see PreferenceHolder.put).
     */
    public static synchronized void put(Context context, String key, Object value){
        getHolder(context, key).put(key, value);
    }

    /**
     * Example: PREF_METERED_NETWORK_HINT is not in sSingleProcessPrefSet, so it is read from the
     * multi-process file on every call and is true when unset. If a value of another type is
     * stored under the key, the cast or the SharedPreferences getter throws ClassCastException.
     */
    public static synchronized boolean getPrefAsBoolean(Context context, String key) {
        Boolean ret = (Boolean) getHolder(context, key).get(key, TYPE_BOOLEAN);
        return ret;
    }

    public static synchronized void setPrefAsBoolean(Context context, String key, boolean value){
        getHolder(context, key).put(key, value);
    }

    /**
     * Example: PREF_SLEEP_AFTER_MINUTES is in sSingleProcessPrefSet, so the first call runs
     * getInt(key, 30) on the default preferences and caches the result. Later calls return the
     * cached value until a put replaces it. The Number cast accepts a cached Integer or Long
     * alike.
     */
    public static synchronized int getPrefAsInteger(Context context, String key) {
        Number ret = (Number) getHolder(context, key).get(key, TYPE_INTEGER);
        return ret.intValue();
    }

    public static synchronized void setPrefAsInteger(Context context, String key, int value){
        getHolder(context, key).put(key, value);
    }

    public static synchronized long getPrefAsLong(Context context, String key) {
        Number ret = (Number) getHolder(context, key).get(key, TYPE_LONG);
        return ret.longValue();
    }

    public static synchronized void setPrefAsLong(Context context, String key, long value){
        getHolder(context, key).put(key, value);
    }

    public static synchronized void setPrefAsString(Context context, String key, String value){
        getHolder(context, key).put(key, value);
    }

    /**
     * Returns null when the key is unset and has no default entry; in the cached store that null
     * is cached too.
     */
    public static synchronized String getPrefAsString(Context context, String key) {
        String ret = (String) getHolder(context, key).get(key, TYPE_STRING);
        return ret;
    }

    /**
     * Exposes the raw store. Writes made through it bypass PreferenceCacheHolder's map, so cached
     * reads of the same keys keep returning the old values.
     */
    public static synchronized SharedPreferences getSharedPreference(Context context, boolean multiProcess) {
        return getHolder(context, multiProcess).getSharedPreference();
    }

    /**
     * A key outside sSingleProcessPrefSet maps to multiProcess=true and so to the uncached holder.
     */
    private static PreferenceHolder getHolder(Context context, String key) {
        return getHolder(context, !sSingleProcessPrefSet.contains(key));
    }

    /**
     * Not synchronized itself. Every caller is a synchronized static method, which keeps each
     * holder created at most once.
     */
    private static PreferenceHolder getHolder(Context context, boolean multiProcess) {
        if (!multiProcess) {
            if (sCacheHolder == null) {
                sCacheHolder = new PreferenceCacheHolder(context);
            }
            return sCacheHolder;
        } else {
            if (sHolder == null) {
                sHolder = new PreferenceHolder(context);
            }
            return sHolder;
        }
    }

    /**
     * Opens the file anew on every call. MODE_MULTI_PROCESS asks the platform to reload the file
     * when another process has changed it, and this store keeps no in-memory copy of its own.
     */
    public static SharedPreferences getMultiProcessPreferenceManager(Context context){
        return context.getSharedPreferences(SP_MULTI_PROCESS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Uncached store for keys outside sSingleProcessPrefSet; a subclass changes the backing file
     * by overriding getSharedPreference.
     */
    static class PreferenceHolder {

        protected final Context mContext;

        public PreferenceHolder(Context context) {
            // Keeps the application context, so the holder, which lives in a static field, does
            // not retain whatever context was passed in first.
            mContext = context.getApplicationContext();
        }

        /**
         * Each call opens its own editor and commits synchronously. The return value reports only
         * whether the type was supported, not whether the commit succeeded. A Set is cast
         * unchecked to Set<String>.
         */
        public boolean put(String key, Object value) {
            boolean ret = true;
            if (value == null) {
                getSharedPreference().edit().remove(key).commit();
            } else if (value instanceof Boolean) {
                getSharedPreference().edit().putBoolean(key, (Boolean)(value)).commit();
            } else if (value instanceof Integer) {
                getSharedPreference().edit().putInt(key, (Integer)(value)).commit();
            } else if (value instanceof Long) {
                getSharedPreference().edit().putLong(key, (Long)(value)).commit();
            } else if (value instanceof Float) {
                getSharedPreference().edit().putFloat(key, (Float)(value)).commit();
            } else if (value instanceof String) {
                getSharedPreference().edit().putString(key, (String)(value)).commit();
            } else if (value instanceof Set) {
                getSharedPreference().edit().putStringSet(key,(Set<String>)(value)).commit();
            } else {
                ret = false;
                MusicLog.e(TAG, "Unknow clas type: " + value);
            }

            return ret;
        }

        /**
         * The type selector, not the stored value, picks the getter. Defaults are unboxed for
         * booleans and converted through Number for numeric types, so an Integer default such as 0
         * serves int, long and float reads alike.
         */
        public Object get(String key, int type) {
            Object ret;
            switch (type) {
                case TYPE_BOOLEAN:
                    ret = getSharedPreference().getBoolean(key,  (Boolean)sDefaultValues.get(key));
                    break;
                case TYPE_FLOAT:
                    ret = getSharedPreference().getFloat(key,  ((Number)sDefaultValues.get(key)).floatValue());
                    break;
                case TYPE_INTEGER:
                    ret = getSharedPreference().getInt(key, ((Number)sDefaultValues.get(key)).intValue());
                    break;
                case TYPE_LONG:
                    ret = getSharedPreference().getLong(key,  ((Number)sDefaultValues.get(key)).longValue());
                    break;
                case TYPE_STRING:
                    ret = getSharedPreference().getString(key,  (String)sDefaultValues.get(key));
                    break;
                case TYPE_STRING_SET:
                    ret = getSharedPreference().getStringSet(key, (Set<String>) sDefaultValues.get(key));
                    break;
                default:
                    ret = null;
                    MusicLog.e(TAG, "Unknow type: " + type);
                    break;
            }

            return ret;
        }

        public SharedPreferences getSharedPreference() {
            return getMultiProcessPreferenceManager(mContext);
        }
    }

    /**
     * Store for keys in sSingleProcessPrefSet: the default SharedPreferences file plus a
     * per-process map of values already read or written. Once a key is cached, changes made by
     * another process or directly through getSharedPreference are not seen.
     */
    static class PreferenceCacheHolder extends PreferenceHolder {

        private final Map<String, Object> mCache = Maps.newHashMap();

        public PreferenceCacheHolder(Context context) {
            super(context);
        }

        /**
         * Updates the map only after super.put accepts the type. A null value removes the key from
         * the file and drops it from the map, so the next get reads the default again.
         */
        @Override
        public boolean put(String key, Object value) {
            if (super.put(key, value)) {
                if (value == null) {
                    mCache.remove(key);
                } else {
                    mCache.put(key, value);
                }
            } else {
                return false;
            }
            return true;
        }

        /**
         * containsKey is used instead of a null check, so a null result is cached too and an unset
         * string key is read from the file only once. The cached object is returned as is,
         * whatever type is asked for.
         */
        @Override
        public Object get(String key, int type) {
            Object value;
            if (mCache.containsKey(key)) {
                value = mCache.get(key);
            } else {
                value = super.get(key, type);
                mCache.put(key, value);
            }

            return value;
        }

        @Override
        public SharedPreferences getSharedPreference() {
            return PreferenceManager.getDefaultSharedPreferences(mContext);
        }

    }
}
