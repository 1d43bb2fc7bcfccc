package com.miui.radio.service;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play queue of global ids, its current position and repeat mode, kept in preferences
 * between runs. The service calls it under its own lock.
 */
class NowplayingQueue {
    /** What peek, next and prev give when the queue is empty. */
    public static final String INVALID_ID = "-1";
    static final String END = "end";
    static final String FIRST = "first";

    static final int REPEAT_NONE = 0;
    static final int REPEAT_CURRENT = 1;
    static final int REPEAT_ALL = 2;

    private static final String KEY_QUEUE = "queue";
    private static final String KEY_POSITION = "curpos";
    private static final String KEY_REPEAT = "repeatmode";
    private static final String SEPARATOR = ",";

    private final List<String> mIds = new ArrayList<String>();
    private int mPosition = 0;
    private int mRepeatMode;

    public NowplayingQueue(int repeatMode) {
        mRepeatMode = repeatMode;
    }

    public String peek() {
        return mIds.isEmpty() ? INVALID_ID : mIds.get(mPosition);
    }

    /** The id that next(force) would move to, without moving. */
    public String peekNext(boolean force) {
        int next = nextPosition(force);
        return next < 0 ? (mIds.isEmpty() ? INVALID_ID : END) : mIds.get(next);
    }

    /** Moves on and gives the new current id, or "end" past the last one. */
    public String next(boolean force) {
        int next = nextPosition(force);
        if (next < 0) {
            return mIds.isEmpty() ? INVALID_ID : END;
        }
        mPosition = next;
        return mIds.get(mPosition);
    }

    /** Moves back and gives the new current id, or "first" before the first one. */
    public String prev() {
        if (mIds.isEmpty()) {
            return INVALID_ID;
        }
        if (mPosition > 0) {
            mPosition--;
        } else if (mRepeatMode == REPEAT_ALL) {
            mPosition = mIds.size() - 1;
        } else {
            return FIRST;
        }
        return mIds.get(mPosition);
    }

    private int nextPosition(boolean force) {
        if (mIds.isEmpty()) {
            return -1;
        }
        if (!force && mRepeatMode == REPEAT_CURRENT) {
            return mPosition;
        }
        if (mPosition + 1 < mIds.size()) {
            return mPosition + 1;
        }
        return mRepeatMode == REPEAT_ALL ? 0 : -1;
    }

    public int size() {
        return mIds.size();
    }

    public int position() {
        return mPosition;
    }

    public boolean setPosition(int position) {
        if (position < 0 || position >= mIds.size()) {
            return false;
        }
        mPosition = position;
        return true;
    }

    /**
     * Replaces the queue with ids, current at pos. The service restarts playback for action 4
     * (play this list) and 1; for 3 (the list refreshed) it finds its current track in the list.
     */
    public boolean setAudioIds(String[] ids, int pos, int action) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        mIds.clear();
        mIds.addAll(Arrays.asList(ids));
        mPosition = Math.max(0, Math.min(pos, ids.length - 1));
        return true;
    }

    /** Removes every occurrence of the ids; the current item stays current if it stays. */
    public int remove(String[] ids) {
        List<String> gone = Arrays.asList(ids);
        int removed = 0;
        for (int i = mIds.size() - 1; i >= 0; i--) {
            if (gone.contains(mIds.get(i))) {
                mIds.remove(i);
                removed++;
                if (i < mPosition) {
                    mPosition--;
                }
            }
        }
        if (mPosition >= mIds.size()) {
            mPosition = Math.max(0, mIds.size() - 1);
        }
        return removed;
    }

    public boolean move(int from, int to) {
        int size = mIds.size();
        if (from < 0 || from >= size || to < 0 || to >= size || from == to) {
            return false;
        }
        mIds.add(to, mIds.remove(from));
        if (mPosition == from) {
            mPosition = to;
        } else if (from < mPosition && to >= mPosition) {
            mPosition--;
        } else if (from > mPosition && to <= mPosition) {
            mPosition++;
        }
        return true;
    }

    public String[] getQueue() {
        return mIds.toArray(new String[mIds.size()]);
    }

    public boolean setRepeatMode(int repeatMode) {
        if (repeatMode == mRepeatMode) {
            return false;
        }
        mRepeatMode = repeatMode;
        return true;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public void read(SharedPreferences sp) {
        mIds.clear();
        String queue = sp.getString(KEY_QUEUE, null);
        if (!TextUtils.isEmpty(queue)) {
            mIds.addAll(Arrays.asList(queue.split(SEPARATOR)));
        }
        mRepeatMode = sp.getInt(KEY_REPEAT, mRepeatMode);
        if (!setPosition(sp.getInt(KEY_POSITION, 0))) {
            mPosition = 0;
        }
    }

    /** Saves the position and repeat mode, and the ids too when full. */
    public void save(SharedPreferences.Editor editor, boolean full) {
        if (full) {
            editor.putString(KEY_QUEUE, TextUtils.join(SEPARATOR, mIds));
        }
        editor.putInt(KEY_POSITION, mPosition);
        editor.putInt(KEY_REPEAT, mRepeatMode);
    }
}
