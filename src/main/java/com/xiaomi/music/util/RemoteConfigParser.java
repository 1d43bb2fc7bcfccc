/*
 * Overlays a JSON config stream onto a map of typed defaults. parser rejects the stream unless its
 * "version" is newer than the caller's. It then walks each default key, and the runtime type of
 * the default picks either a toObject overload or a ConfigObject creator, so the defaults map
 * serves as both the key list and the schema. Keys missing from the JSON keep their default, and
 * JSON keys absent from the defaults are ignored.
 */
package com.xiaomi.music.util;

import com.google.common.collect.Maps;
import com.xiaomi.music.util.RemoteConfig.ConfigObject;
import com.xiaomi.music.util.RemoteConfig.ConfigObject.Creator;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigParser {
    static final String TAG = "RemoteConfigParser";

    /**
     * Returns null for a stale stream; otherwise it returns a new map holding exactly the keys of
     * defaultValues. A missing "version" or a read failure propagates as an exception.
     */
    public static Map<String, Object> parser(InputStream is, Map<String, Object> defaultValues,
                                             int oldVersion) throws Throwable {
        JSONObject json = StreamHelper.toJSONObject(new BufferedInputStream(is));
        int version = json.getInt("version");
        // Equal versions count as stale: with oldVersion 5, a file of version 5 yields null, and
        // only version 6 or higher is parsed.
        if (version <= oldVersion) {
            MusicLog.w(TAG, "config file version=" + version + ", old version=" + oldVersion);
            return null;
        }
        Map<String, Object> values = Maps.newHashMap();
        for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
            String key = entry.getKey();
            Object oldValue = entry.getValue();
            Object newValue = null;
            // A default of any type not listed here, or a null default, leaves newValue null and
            // aborts the whole parse below.
            if (oldValue instanceof Integer) {
                newValue = toObject(json, key, (Integer) oldValue);
            } else if (oldValue instanceof int[]) {
                newValue = toObject(json, key, (int[]) oldValue);
            } else if (oldValue instanceof Long) {
                newValue = toObject(json, key, (Long) oldValue);
            } else if (oldValue instanceof long[]) {
                newValue = toObject(json, key, (long[]) oldValue);
            } else if (oldValue instanceof Double) {
                newValue = toObject(json, key, (Double) oldValue);
            } else if (oldValue instanceof double[]) {
                newValue = toObject(json, key, (double[]) oldValue);
            } else if (oldValue instanceof String) {
                newValue = toObject(json, key, (String) oldValue);
            } else if (oldValue instanceof String[]) {
                newValue = toObject(json, key, (String[]) oldValue);
            } else if (oldValue instanceof ConfigObject) {
                // getDeclaredField looks only at the default's concrete class, so that class must
                // declare CONFIG_CREATOR itself. The key's value is handed to the creator as a
                // string.
                Creator creator = getCreator(((ConfigObject) oldValue).getClass());
                String oldJSON = json.optString(key, null);
                newValue = null != oldJSON ? creator.newInstance(oldJSON) : oldValue;
            } else if (oldValue instanceof ConfigObject[]) {
                Creator creator = getCreatorForArray(((ConfigObject[]) oldValue).getClass());
                String oldJSON = json.optString(key, null);
                newValue = null != oldJSON ? creator.newArray(oldJSON) : oldValue;
            } else if (oldValue instanceof Boolean) {
                newValue = toObject(json, key, (Boolean) oldValue);
            }
            // A creator that returns null also lands here.
            if (null == newValue) {
                throw new JSONException("bad type for key=" + key + ", value=" + oldValue);
            }
            values.put(key, newValue);
        }
        return values;
    }

    private static Creator getCreator(Class<? extends ConfigObject> clz) {
        try {
            // The field is static, hence the null receiver; a reflection failure is printed and
            // yields null.
            Field field = clz.getDeclaredField("CONFIG_CREATOR");
            return (Creator) field.get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Creator getCreatorForArray(Class<? extends ConfigObject[]> clz) {
        // The unchecked cast holds because parser only calls this after an instanceof
        // ConfigObject[] test.
        return getCreator((Class<? extends ConfigObject>) clz.getComponentType());
    }

    /**
     * The opt getters fall back to the default, so a missing key or a value the getter cannot
     * convert yields the default instead of an error.
     */
    private static Object toObject(JSONObject json, String key, Integer oldValue) {
        return json.optInt(key, oldValue);
    }

    private static Object toObject(JSONObject json, String key, Long oldValue) {
        return json.optLong(key, oldValue);
    }

    private static Object toObject(JSONObject json, String key, Double oldValue) {
        return json.optDouble(key, oldValue);
    }

    private static Object toObject(JSONObject json, String key, String oldValue) {
        return json.optString(key, oldValue);
    }

    private static Object toObject(JSONObject json, String key, Boolean oldValue) {
        return json.optBoolean(key, oldValue);
    }

    /**
     * A present array replaces the default entirely, so an empty JSON array gives a zero-length
     * array. A non-array value keeps the default. An element that cannot be converted throws out
     * of parser.
     */
    private static Object toObject(JSONObject json, String key, int[] oldValue) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (null != array) {
            int[] newValue = new int[array.length()];
            for (int i = 0, size = newValue.length; i < size; ++i) {
                newValue[i] = array.getInt(i);
            }
            return newValue;
        }
        return oldValue;
    }

    private static Object toObject(JSONObject json, String key, long[] oldValue) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (null != array) {
            long[] newValue = new long[array.length()];
            for (int i = 0, size = newValue.length; i < size; ++i) {
                newValue[i] = array.getLong(i);
            }
            return newValue;
        }
        return oldValue;
    }

    private static Object toObject(JSONObject json, String key, double[] oldValue) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (null != array) {
            double[] newValue = new double[array.length()];
            for (int i = 0, size = newValue.length; i < size; ++i) {
                newValue[i] = array.getDouble(i);
            }
            return newValue;
        }
        return oldValue;
    }

    private static Object toObject(JSONObject json, String key, String[] oldValue) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        if (null != array) {
            String[] newValue = new String[array.length()];
            for (int i = 0, size = newValue.length; i < size; ++i) {
                newValue[i] = array.getString(i);
            }
            return newValue;
        }
        return oldValue;
    }

}
