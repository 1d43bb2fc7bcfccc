/*
 * Collects analytics events as an id with string parameters and sends them through miui Analytics,
 * one session per batch, tagging each event with the system and MIUI version.
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import miui.analytics.Analytics;

public class MusicTrackEvent {
    final static String TAG = "MusicTrackEvent";
    /**
     * Serializes batches so one thread's startSession and endSession never interleave with
     * another's.
     */
    private static final Object LOCK = new Object();

    private final Map<String, String> mParams = Maps.newHashMap();
    private static String MIUIVERSION = "V6";
    private static String sSystemVersion = null;

    private final String mId;

    public MusicTrackEvent(String id) {
        mId = id;
    }

    /**
     * Returns this for chaining; a repeated key replaces the earlier value.
     */
    public MusicTrackEvent put(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public void apply(Context context) {
        apply(context, Arrays.asList(this));
    }

    /**
     * Uses the build's release and incremental versions joined by an underscore unless
     * sSystemVersion is set.
     */
    private static String getSystemVersion() {
        return TextUtils.isEmpty(sSystemVersion) ? Build.VERSION.RELEASE + "_" + Build.VERSION.INCREMENTAL : sSystemVersion;
    }

    /**
     * An empty list returns without opening a session. The version keys are written into each
     * event, overwriting any caller values, and a SecurityException from one event is printed
     * while the remaining events are still sent.
     */
    public static void apply(Context context, List<MusicTrackEvent> events) {
        if (events.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            Analytics analytics = Analytics.getInstance();
            analytics.startSession(context);
            for (MusicTrackEvent event : events) {
                event.put("sys_version", getSystemVersion());
                event.put("miui_version", MIUIVERSION);
                try {
                    analytics.trackEvent(event.mId, event.mParams);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                if (MusicLog.isLoggable(TAG, 3)) {
                    MusicLog.d(TAG, "id=" + event.mId);
                    for (Map.Entry<String, String> entry : event.mParams.entrySet()) {
                        MusicLog.d(TAG, "key=" + entry.getKey() + ", value=" + entry.getValue());
                    }
                }
            }
            analytics.endSession();
        }
    }
}
