/*
 * Wraps another DataCache and counts, per key, how often a value was handed out by get or put and
 * not yet returned through restore. Returns are forwarded to the wrapped cache, and restoreAll
 * hands back all outstanding counts at once and clears the tally. Values are held only weakly, and
 * reference identity decides whether a count belongs to the current value.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.xiaomi.music.util.MusicLog;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SharedDataCache<K, V> implements DataCache<K, V> {
    public SharedDataCache(DataCache<K, V> cache) {
        mCache = cache;
    }

    final private DataCache<K, V> mCache;
    /**
     * The cache of Shared data
     */
    private final Map<K, CountEntry<V>> mCountCache = Maps.newHashMap();

    static final String TAG = "volleywrapper.toolbox.SharedDataCache";

    @Override
    public void restoreAll() {
        for (Map.Entry<K, CountEntry<V>> e : mCountCache.entrySet()) {
            CountEntry<V> count = e.getValue();
            V v = count.mValueRef.get();
            // A value already garbage collected is passed on as null; counts of zero or below are
            // not restored.
            if (count.mCount > 0) {
                mCache.restore(e.getKey(), v, count.mCount);
            }
        }
        mCountCache.clear();
    }

    @Override
    public V get(K key) {
        V v = mCache.get(key);
        if (v != null) {
            inc(key, v);
        }
        return v;
    }

    @Override
    public boolean put(K key, V value) {
        boolean add = mCache.put(key, value);
        // A fresh add in the wrapped cache invalidates the old tally, so this put starts counting
        // again at 1.
        if (add) {
            mCountCache.remove(key);
        }
        if (value != null) {
            inc(key, value);
        }
        return add;
    }

    @Override
    public void restore(K key, V value) {
        restore(key, value, 1);
    }

    @Override
    public void restore(K key, V value, int count) {
        mCache.restore(key, value, count);
        // The wrapped cache is restored first, then the local tally is lowered if it still tracks
        // this value.
        dec(key, count, value);
    }

    @Override
    public void dump() {
        MusicLog.i(TAG, this + " " + mCache);
    }

    @Override
    public long compact() {
        return mCache.compact();
    }

    @Override
    public V poll(Predicate<V> pred) {
        return mCache.poll(pred);
    }

    @Override
    public long size() {
        long ret = 0;
        // Only keys with outstanding counts contribute, each looked up through the wrapped cache's
        // get.
        for (K key : mCountCache.keySet()) {
            V v = mCache.get(key);
            if (null != v) {
                ret += mCache.sizeOf(key, v);
            }
        }
        return ret;
    }

    @Override
    public long sizeOf(K key, V value) {
        return mCache.sizeOf(key, value);
    }

    private void inc(K key, V v) {
        CountEntry<V> count = mCountCache.get(key);
        if (count == null) {
            mCountCache.put(key, new CountEntry<V>(1, v));
        } else {
            V old = count.mValueRef.get();
            // Compared by reference; a different object replaces the entry and the old count is
            // lost.
            if (v != old) {
                // the value was replaced, restart counting for the new one
                mCountCache.put(key, new CountEntry<V>(1, v));
                MusicLog.w(TAG, "The value is escape completely! value=" + old);
            } else {
                count.mCount++;
            }
        }
    }

    private void dec(K key, int by, V v) {
        CountEntry<V> count = mCountCache.get(key);
        if (count != null) {
            // A non-null value that is not the tracked one leaves the count untouched; a null
            // value always decrements, and a count of 2 lowered by 3 reaches -1 and drops the key.
            if (count.mValueRef.get() != v && v != null) {
                // Wrong count!
                return;
            }
            count.mCount -= by;
            if (count.mCount <= 0) {
                mCountCache.remove(key);
            }
        }
    }

    private final static class CountEntry<V> {
        public int mCount;
        /**
         * Weak, so the tally alone does not keep a handed-out value alive.
         */
        public final WeakReference<V> mValueRef;

        public CountEntry(int count, V value) {
            mCount = count;
            mValueRef = new WeakReference<V>(value);
        }
    }
}
