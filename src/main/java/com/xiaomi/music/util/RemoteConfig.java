/*
 * Holds configuration values by key, starting from caller defaults and overlaid with whatever
 * RemoteConfigParser reads from a file for the given version; typed getters cast the stored
 * objects.
 */
package com.xiaomi.music.util;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;

public final class RemoteConfig {

    private static final String TAG = "RemoteConfiguration";
    private final int mVersion;
    private final Map<String, Object> mValues = Maps.newHashMap();

    public static final String KEY_VERSION = "version";

    public interface ConfigObject {
        static final String CREATOR_FIELD_NAME = "CONFIG_CREATOR";

        public interface Creator {
            ConfigObject newInstance(String key);

            ConfigObject[] newArray(String key);
        }
    }

    /**
     * Defaults are copied before the file is loaded so file values override them; a null or
     * missing file leaves only the defaults.
     */
    public RemoteConfig(int version, File file, Map<String, Object> values) {
        mVersion = version;
        mValues.putAll(values);
        if (file != null && file.exists()) {
            loadFile(file);
        }
    }

    /**
     * A missing key unboxes null and throws NullPointerException; any Number type is accepted, so
     * a stored Integer also reads through getLong or getDouble.
     */
    public int getInt(String key) {
        return ((Number) mValues.get(key)).intValue();
    }

    /**
     * A missing key throws NullPointerException on unboxing; a non-Boolean value throws
     * ClassCastException.
     */
    public boolean getBoolean(String key) {
        return (Boolean) mValues.get(key);
    }

    public double getDouble(String key) {
        return ((Number) mValues.get(key)).doubleValue();
    }

    public long getLong(String key) {
        return ((Number) mValues.get(key)).longValue();
    }

    /**
     * Returns null for a missing key; the array and object getters below behave the same way.
     */
    public String getString(String key) {
        return (String) mValues.get(key);
    }

    public int[] getIntArray(String key) {
        return (int[]) mValues.get(key);
    }

    public double[] getDoubleArray(String key) {
        return (double[]) mValues.get(key);
    }

    public long[] getLongArray(String key) {
        return (long[]) mValues.get(key);
    }

    public String[] getStringArray(String key) {
        return (String[]) mValues.get(key);
    }

    public ConfigObject getConfigObject(String key) {
        return (ConfigObject) mValues.get(key);
    }

    public ConfigObject[] getConfigObjectArray(String key) {
        return (ConfigObject[]) mValues.get(key);
    }

    /**
     * Returns the internal map itself, so changes made through it show up in every getter.
     */
    public Map<String, Object> getValues() {
        return mValues;
    }

    /**
     * Any Throwable while parsing is logged and the file deleted, so a later construction with the
     * same file falls back to defaults; a null parse result leaves the values unchanged.
     */
    private void loadFile(File file) {
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The parser only gets a read-only view of the current values
                final Map<String, Object> values = RemoteConfigParser.parser(fis, Collections.unmodifiableMap(mValues), mVersion);
                if (values != null) {
                    mValues.putAll(values);
                }
            } catch (Throwable e) {
                MusicLog.e(TAG, "parse error", e);
                file.delete();
            } finally {
                StreamHelper.closeSafe(fis);
            }
        }
    }
}
