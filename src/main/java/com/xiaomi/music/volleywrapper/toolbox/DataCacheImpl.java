/*
 * Adapts an LFUCache to the DataCache interface, measuring entries through the supplied SizeOf and
 * deciding when removed values go to the Recycler. The cache's removal callback feeds
 * handleEntryRemoved, which uses mRemoveEntrys to hold per-key counts of removals still expected.
 * Every public method and the handler synchronize on this object; since Java monitors are
 * reentrant, a callback raised while a public method holds the lock runs without blocking.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;

final class DataCacheImpl<K, V> implements DataCache<K, V> {

    static final String TAG = "volleywrapper.toolbox.DataCacheImpl";
    static final boolean DEBUG = false;

    private final LFUCache<K, V> mCache;
    private final Recycler<K, V> mRecycler;
    private final SizeOf<K, V> mSizeOf;
    private final Map<K, Integer> mRemoveEntrys = Maps.newHashMap();

    public DataCacheImpl(int maxSizeInBytes, Recycler<K, V> recycler, SizeOf<K, V> sizeOf) {
        mRecycler = recycler;
        mSizeOf = sizeOf;
        mCache = new LFUCache<K, V>(maxSizeInBytes) {
            @Override
            protected long sizeOf(K key, V value) {
                return mSizeOf.sizeOf(key, value);
            }

            @Override
            protected void onEntryRemoved(boolean evicted, K key, V oldValue, int entryRemovedCount,
                    boolean isPolled) {
                super.onEntryRemoved(evicted, key, oldValue, entryRemovedCount, isPolled);
                handleEntryRemoved(evicted, key, oldValue, entryRemovedCount, isPolled);
            }
        };
    }

    /**
     * A count of 0 recycles at once, while -1 consumes one expected removal. Example: a removal
     * with count 3 stores 3, then three -1 removals leave 2, 1, 0, and only the third one
     * recycles. A -1 with no stored count does nothing, and polled values are never recycled.
     */
    synchronized void handleEntryRemoved(boolean evicted, K key, V oldValue,
            int entryRemovedCount, boolean isPolled) {
        if (mRecycler != null) {
            if (entryRemovedCount == 0) {
                if (!isPolled) {
                    mRecycler.recycle(key, oldValue);
                }
            } else if (entryRemovedCount == -1) {
                Integer count = mRemoveEntrys.get(key);
                if (count != null) {
                    count = count.intValue() - 1;
                    if (count <= 0) {
                        mRemoveEntrys.remove(key);
                        if (!isPolled) {
                            mRecycler.recycle(key, oldValue);
                        }
                    } else {
                        mRemoveEntrys.put(key, count);
                    }
                }
            } else {
                mRemoveEntrys.put(key, entryRemovedCount);
            }
        }
    }

    @Override
    public synchronized V get(K key) {
        return mCache.get(key);
    }

    @Override
    public synchronized boolean put(K key, V value) {
        // Dropping the stored count first means leftover -1 notifications for the old value find
        // no entry and cannot recycle under the new one.
        mRemoveEntrys.remove(key);
        return mCache.put(key, value);
    }

    @Override
    public synchronized void restore(K key, V value) {
        mCache.restore(key, value, 1);
    }

    @Override
    public synchronized void restore(K key, V value, int entryCount) {
        mCache.restore(key, value, entryCount);
    }

    @Override
    public synchronized void restoreAll() {
        // Any removal callbacks raised by evictAll run before the counts are cleared.
        mCache.evictAll();
        mRemoveEntrys.clear();
    }

    @Override
    public synchronized long compact() {
        return mCache.compact();
    }

    @Override
    public synchronized V poll(Predicate<V> criterion) {
        return mCache.poll(criterion);
    }

    @Override
    public synchronized long size() {
        return mCache.size();
    }

    @Override
    public synchronized void dump() {
        mCache.dump();
    }

    @Override
    public synchronized long sizeOf(K key, V value) {
        return mSizeOf.sizeOf(key, value);
    }
}
