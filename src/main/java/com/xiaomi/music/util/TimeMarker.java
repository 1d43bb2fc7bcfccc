/*
 * Tracks one span of time that can be started in nested fashion and read out in slices. start and
 * end keep a nesting count, so only the outermost pair sets the start and end times. translate
 * hands out the part of the span up to a given time. It moves the start forward while the span is
 * still open, and clears the marker once the end is reached. Interval is a plain start/end pair
 * whose merge gives the length of the union of two intervals.
 */
package com.xiaomi.music.util;

final class TimeMarker {

    private static final Interval EMPTY = new Interval(0L, 0L);

    private long mStartTimeInMs = -1;
    private long mEndTimeInMs = -1;
    private int mStartCount = 0;

    // Nested starts are counted; only the outermost start records the time
    public long start(long timeInMs) {
        if (mStartCount == 0) {
            mEndTimeInMs = -1;
            mStartTimeInMs = timeInMs;
            mStartCount = 1;
        } else {
            mStartCount++;
        }
        return mStartTimeInMs;
    }

    public long end(long timeInMs) {
        if (mStartCount > 0) {
            mStartCount--;
            if (mStartCount == 0) {
                // Clamped so the end is never before the start, which keeps interval() from going
                // negative.
                mEndTimeInMs = Math.max(mStartTimeInMs, timeInMs);
                return mEndTimeInMs;
            }
        }
        return 0;
    }

    /**
     * Example: after start(100) with no end, translate(250) returns 100..250 and moves the start
     * to 250, so the next call counts only newer time. If end(300) was recorded, translate(300)
     * returns 250..300 and resets the marker.
     */
    public Interval translate(long timeInMs) {
        Interval interval;

        // An unset marker, or a time not after the start, yields the shared zero-length interval
        // and leaves the state unchanged.
        if (mStartTimeInMs < 0L) {
            interval = EMPTY;
        } else if (timeInMs <= mStartTimeInMs) {
            interval = EMPTY;
        } else {
            if (mEndTimeInMs < 0L || timeInMs < mEndTimeInMs) {
                interval = new Interval(mStartTimeInMs, timeInMs);
                mStartTimeInMs = timeInMs;
            } else {
                interval = new Interval(mStartTimeInMs, mEndTimeInMs);
                reset();
            }
        }
        return interval;
    }

    public void reset() {
        mStartCount = 0;
        mStartTimeInMs = -1;
        mEndTimeInMs = -1;
    }

    public static final class Interval {
        // start <= end is needed

        private final long mStart;
        private final long mEnd;

        public Interval(long start, long end) {
            mStart = start;
            mEnd = end;
        }

        public long interval() {
            return mEnd - mStart;
        }

        /**
         * Orders the pair by start, then measures their union. Example: [0,10] and [20,30] give
         * 20, [0,30] and [5,10] give 30, and [0,10] and [5,20] give 20.
         */
        public static long merge(Interval first, Interval second) {
            if (first.mStart < second.mStart) {
                return mergeInterval(first, second);
            } else {
                return mergeInterval(second, first);
            }
        }

        private static long mergeInterval(Interval first, Interval second) {
            long result;
            if (first.mEnd < second.mStart) {
                result = first.interval() + second.interval();
            } else if (first.mEnd > second.mEnd) {
                result = first.interval();
            } else {
                result = second.mEnd - first.mStart;
            }
            return result;
        }

    }

}
