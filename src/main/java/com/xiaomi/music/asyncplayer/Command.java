/*
 * Represents one queued player command: a type code, the Runnable doing the work, a due time on a
 * nanosecond clock and a creation sequence number. REMOVE_MAP gives each type the set of types
 * that isRemovable reports true for, and compareTo orders commands by creation, so earlier calls
 * come first whatever their delay. As a Delayed it reports its remaining wait through getDelay.
 */
package com.xiaomi.music.asyncplayer;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class Command implements Delayed, Runnable {

    final int mType;
    static final int TYPE_SET_SOURCE = 1;
    static final int TYPE_PREPARE = 2;
    static final int TYPE_START = 3;
    static final int TYPE_PAUSE = 4;
    static final int TYPE_STOP = 5;
    static final int TYPE_PREPARE_NEXT = 6;
    static final int TYPE_ABANDON_NEXT = 7;
    static final int TYPE_SEEK = 8;
    static final int TYPE_RELEASE = 9;
    static final int TYPE_FADE_MODE = 10;
    static final int TYPE_VOLUME_MAX = 11;
    static final int TYPE_TOGGLE_HIFI = 12;

    private final long mTime;
    /**
     * Due times and now() values are offsets from class initialization.
     */
    private static final long NANO_ORIGIN = System.nanoTime();


    /**
     * Atomic, so commands built on different threads still get distinct, increasing numbers; the
     * first command gets 1.
     */
    private static AtomicLong sSequencer = new AtomicLong(0);
    private final long mSequencer;

    private final Set<Integer> mRemoveSet;

    private final Runnable mAcutalRun;

    /**
     * Maps a command type to the types its isRemovable accepts: a START command reports true for
     * PAUSE, STOP, SET_SOURCE and RELEASE commands, and false for any other.
     */
    static Map<Integer, Set<Integer>> REMOVE_MAP = Maps.newHashMap();
    static Set<Integer> getRemoveSet(Integer ... types) {
        Set<Integer> set = new HashSet<Integer>();
        for (Integer t : types) {
            set.add(t);
        }
        return set;
    }

    static {
        REMOVE_MAP.put(TYPE_SET_SOURCE, getRemoveSet(TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_PREPARE, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_START, getRemoveSet(TYPE_PAUSE, TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_PAUSE, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        // An empty set makes isRemovable false for every other command.
        REMOVE_MAP.put(TYPE_STOP, getRemoveSet());
        REMOVE_MAP.put(TYPE_PREPARE_NEXT, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_ABANDON_NEXT, getRemoveSet());
        REMOVE_MAP.put(TYPE_SEEK, getRemoveSet(TYPE_STOP, TYPE_SET_SOURCE, TYPE_RELEASE));
        REMOVE_MAP.put(TYPE_RELEASE, getRemoveSet());
        REMOVE_MAP.put(TYPE_FADE_MODE, getRemoveSet(TYPE_FADE_MODE));
        REMOVE_MAP.put(TYPE_VOLUME_MAX, getRemoveSet(TYPE_VOLUME_MAX));
        REMOVE_MAP.put(TYPE_TOGGLE_HIFI, getRemoveSet());
    }

    public Command(int type, Runnable r, long delayInMs) {
        mType = type;

        // The type must be one of the TYPE_ constants above, each of which has an entry in
        // REMOVE_MAP.
        mRemoveSet = REMOVE_MAP.get(mType);

        // A delay of 200 ms gives a due time of now plus 200,000,000 ns.
        mTime = now(TimeUnit.NANOSECONDS)
                + TimeUnit.NANOSECONDS.convert(delayInMs, TimeUnit.MILLISECONDS);
        mSequencer = sSequencer.incrementAndGet();

        mAcutalRun = r;

    }

    @Override
    public String toString() {
        return mType + ", " + mSequencer + ", " + mTime;
    }

    @Override
    public int compareTo(Delayed other) {
        // Two Commands compare by sequence only, so the earlier-made one sorts first even if its
        // delay is longer.
        if (this == other) {
            return 0;
        } else if (other instanceof Command) {
            Command c = (Command) other;
            if (mSequencer < c.mSequencer) {
                return -1;
            } else if (mSequencer > c.mSequencer) {
                return 1;
            }
        } else {
            // For any other Delayed, the sign of the difference in remaining delay decides: 3 ms
            // left against 10 ms left gives -1.
            long d = (getDelay(TimeUnit.NANOSECONDS) - other.getDelay(TimeUnit.NANOSECONDS));
            if (d != 0) {
                return ((d < 0) ? -1 : 1);
            }

        }

        return 0;

    }

    @Override
    public long getDelay(TimeUnit unit) {
        // Becomes zero or negative once the due time has passed.
        return unit.convert(mTime - now(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
    }

    public long time(TimeUnit unit) {
        return unit.convert(mTime, TimeUnit.NANOSECONDS);
    }

    public static final long now(TimeUnit unit) {

        long t = System.nanoTime() - NANO_ORIGIN;
        return unit.convert(t, TimeUnit.NANOSECONDS);
    }

    @Override
    public void run() {
        if (mAcutalRun != null) {
            mAcutalRun.run();
        }

    }

    /**
     * True when the other command's type is in this command's remove set.
     */
    public final boolean isRemovable(Command other) {
        return mRemoveSet.contains(other.mType);
    }


}
