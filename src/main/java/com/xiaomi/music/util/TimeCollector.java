/*
 * Measures two timed phases, host and binder, that may overlap, using uptime milliseconds unless a
 * time is passed in. Each phase is a TimeMarker that counts nested starts, and only the outermost
 * end reports. When either phase's outermost end arrives, mergeAndReset slices both markers up to
 * that end time. It then returns the host, binder and union durations, and records them as a track
 * event when any time was measured. One lazily built instance is shared by all callers through
 * get().
 */
package com.xiaomi.music.util;

import android.content.Context;
import android.os.SystemClock;

public final class TimeCollector {

    public static final String EVENT_ID = "time_collector";
    public static final String KEY_HOST = "host_in_ms";
    public static final String KEY_BINDER = "binder_in_ms";
    public static final String KEY_MERGE = "merge_in_ms";

    static final String TAG = "TimeCollector";

    private static TimeCollector sInstance = null;

    /**
     * Synchronized so that concurrent first calls create only one instance. The context passed on
     * that first call is kept and used by every later event.
     */
    public static synchronized TimeCollector get(Context context) {
        if (sInstance == null) {
            sInstance = new TimeCollector(context);
        }
        return sInstance;
    }

    private final Context mContext;
    private final TimeMarker mHost = new TimeMarker();
    private final TimeMarker mBinder = new TimeMarker();

    private TimeCollector(Context context) {
        mContext = context;
    }

    public long startHost() {
        return startHost(SystemClock.uptimeMillis());
    }

    public IntervalResult endHost() {
        return endHost(SystemClock.uptimeMillis());
    }

    public long startHost(long timeInMs) {
        assertPositive(timeInMs);
        MusicLog.d(TAG, "start host, time=" + timeInMs);
        return mHost.start(timeInMs);
    }

    public IntervalResult endHost(long timeInMs) {
        assertPositive(timeInMs);
        MusicLog.d(TAG, "end host, time=" + timeInMs);
        long endTime = mHost.end(timeInMs);
        // TimeMarker.end returns 0 for an unmatched end or while nested starts remain open, so
        // only the closing end of the outermost start produces a result.
        if (endTime > 0L) {
            return mergeAndReset(mHost, mBinder, endTime);
        }
        return null;
    }

    public long startBinder() {
        return startBinder(SystemClock.uptimeMillis());
    }

    public IntervalResult endBinder() {
        return endBinder(SystemClock.uptimeMillis());
    }

    public long startBinder(long timeInMs) {
        assertPositive(timeInMs);
        MusicLog.d(TAG, "start binder, time=" + timeInMs);
        return mBinder.start(timeInMs);
    }

    public IntervalResult endBinder(long timeInMs) {
        assertPositive(timeInMs);
        MusicLog.d(TAG, "end binder, time=" + timeInMs);
        long endTime = mBinder.end(timeInMs);
        if (endTime > 0L) {
            return mergeAndReset(mHost, mBinder, endTime);
        }
        return null;
    }

    /**
     * translate consumes each marker up to end. Example: host starts at 100, binder starts at 150
     * and binder ends at 200. Host gives 100..200 and its start moves to 200. Binder gives
     * 150..200 and is reset. The result is host 100, binder 50 and merge 100.
     */
    private IntervalResult mergeAndReset(TimeMarker host, TimeMarker binder, long end) {
        TimeMarker.Interval hostInterval = host.translate(end);
        TimeMarker.Interval binderInterval = binder.translate(end);

        final long hostInMs = hostInterval.interval();
        final long binderInMs = binderInterval.interval();
        final long mergeInMs = TimeMarker.Interval.merge(hostInterval, binderInterval);

        // The event is sent only when some time was measured, but a result with zeros is still
        // returned.
        if (hostInMs > 0L || binderInMs > 0L) {
            MusicTrackEvent event = new MusicTrackEvent(EVENT_ID);
            event.put(KEY_HOST, String.valueOf(hostInMs));
            event.put(KEY_BINDER, String.valueOf(binderInMs));
            event.put(KEY_MERGE, String.valueOf(mergeInMs));
            event.apply(mContext);

            MusicLog.d(TAG, "MS: (host, binder, meger)=(" + hostInMs + ", " + binderInMs + ", "
                    + mergeInMs + ")");
        }
        return new IntervalResult(hostInMs, binderInMs, mergeInMs);
    }

    public void reset() {
        mHost.reset();
        mBinder.reset();
    }

    /**
     * Markers use -1 as "unset" and translate treats a negative start as empty, so zero and
     * negative times are rejected here before they reach a marker.
     */
    private void assertPositive(long time) {
        if (time <= 0) {
            throw new IllegalArgumentException("time >= 0 is needed, time=" + time);
        }
    }

    /**
     * Immutable snapshot of the three durations in milliseconds. The merge value counts
     * overlapping host and binder time once.
     */
    public static final class IntervalResult {
        public final long mHostIntervalInMs;
        public final long mBinderIntervalInMs;
        public final long mMergeIntervalInMs;

        IntervalResult(long hostIntervalInMs, long binderIntervalInMs, long mergeIntervalInMs) {
            mHostIntervalInMs = hostIntervalInMs;
            mBinderIntervalInMs = binderIntervalInMs;
            mMergeIntervalInMs = mergeIntervalInMs;
        }

    }

}
