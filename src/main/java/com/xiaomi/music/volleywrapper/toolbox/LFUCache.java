/*
 * Keeps values under a size budget and evicts the least used first. mContainer finds an entry by
 * key, and mPriorityMap groups the same entries into buckets by use count, so the oldest entry of
 * the lowest bucket is the next to go. get and put raise a count, restore lowers it, and every
 * count change goes through adjust to move the entry between buckets. Sizes come from the sizeOf
 * hook and removals are reported through onEntryRemoved, both meant for subclasses.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.os.SystemClock;

import com.google.common.base.Predicate;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import miui.util.Pools;

public class LFUCache<K, V> {
    public LFUCache(int maxSize) {
        mMaxSize = maxSize;
        mContainer = new HashMap<K, CacheEntry<K, V>>();
        mPriorityMap = new TreeMap<Integer, LinkedHashMap<K, CacheEntry<K, V>>>();
    }

    final private Map<K, CacheEntry<K, V>> mContainer;
    /**
     * Buckets sorted by ascending count; each LinkedHashMap keeps insertion order and adjust
     * appends a moved entry at the tail, so within one count the entry that changed count longest
     * ago comes first.
     */
    final private SortedMap<Integer, LinkedHashMap<K, CacheEntry<K, V>>> mPriorityMap;
    final private long mMaxSize;
    /**
     * Running total of sizeOf over held entries; the base sizeOf returns 0, so this stays 0 and
     * put never trims unless a subclass overrides sizeOf.
     */
    private long mSize = 0;

    private int mHitCount;
    private int mMissCount;
    private int mPutCount;
    private int mReturnCount;
    private int mEvictionCount;

    public void dump() {
        StringBuilder sb = Pools.getStringBuilderPool().acquire();
        sb.append(">> hit count=")
          .append(mHitCount)
          .append(">> miss count=")
          .append(mMissCount)
          .append(">> put count=")
          .append(mPutCount)
          .append(">> return count=")
          .append(mReturnCount)
          .append(">> eviction count=")
          .append(mEvictionCount)
          .append(">> entry count=")
          .append(mContainer.size())
          .append(">> size=")
          .append(mSize);
        MusicLog.i(TAG, sb.toString());
        Pools.getStringBuilderPool().release(sb);

        int i = 0;
        for (CacheEntry<K, V> entry : list()) {
            i++;
            MusicLog.i(TAG, i + entry.toString());
        }
    }

    public boolean contain(K key) {
        return mContainer.containsKey(key);
    }

    public void remove(K key) {
        remove(key, false);
    }

    public V get(K key) {
        V ret = null;
        CacheEntry<K, V> entry = mContainer.get(key);
        if (entry != null) {
            // inc returns the count before the increment, which adjust needs to find the old
            // bucket; an entry at 2 becomes 3 and moves to the tail of bucket 3.
            int oldCount = entry.inc();
            adjust(key, entry, oldCount);
            ret = entry.mValue;
        }
        return ret;
    }

    public void restore(K key, V value, int count) {
        CacheEntry<K, V> entry = mContainer.get(key);
        if (entry == null) {
            // The key is gone, so the caller's value goes to the removal hook as neither evicted
            // nor polled, with count -1.
            onEntryRemoved(false, key, value, -1, false);
        } else {
            // Lowering is clamped at zero: count 3 restored by 5 becomes 0, landing in bucket 0
            // where compact and poll operate.
            int oldCount = entry.dec(count);
            adjust(key, entry, oldCount);
        }
    }

    public boolean put(K key, V value) {
        CacheEntry<K, V> oldEntry = mContainer.get(key);
        boolean needAdd = true;
        if (oldEntry != null) {
            // Reference comparison: putting the very same object again only counts as a use and
            // returns false.
            if (oldEntry.mValue == value) {
                int oldCount = oldEntry.inc();
                adjust(key, oldEntry, oldCount); // adjust the order
                needAdd = false;
            } else {
                // will throw out the old one and save the new value
                remove(key, false);
            }
        }
        if (needAdd) {
            CacheEntry<K, V> newEntry = new CacheEntry<K, V>(key, value);
            mContainer.put(key, newEntry);
            // A fresh entry starts at 0, so inc returns 0 and the count becomes 1; adjust finds
            // nothing to remove in bucket 0 and appends the entry to bucket 1.
            adjust(key, newEntry, newEntry.inc());
            mSize += sizeOf(key, value);
            // Trimming can evict the entry just added: it sits at the tail of bucket 1, behind
            // every count-0 entry and older count-1 entries.
            trimToSize(mMaxSize);
        }
        return needAdd;
    }

    public void trimToSize(long maxSize) {
        SystemClock.elapsedRealtime();
        while (mSize > maxSize && !mContainer.isEmpty()) {
            Iterator<Map.Entry<Integer, LinkedHashMap<K, CacheEntry<K, V>>>> it = mPriorityMap.entrySet().iterator();
            if (it.hasNext()) {
                Map.Entry<Integer, LinkedHashMap<K, CacheEntry<K, V>>> countEntry = it.next();
                LinkedHashMap<K, CacheEntry<K, V>> linked = countEntry.getValue();
                if (linked.isEmpty()) {
                    // An emptied bucket is dropped and the next pass reads the following count.
                    it.remove();
                } else {
                    Iterator<Map.Entry<K, CacheEntry<K, V>>> cit = linked.entrySet().iterator();
                    // First entry of the lowest bucket: lowest count, and within it the least
                    // recently moved; it is reported as evicted.
                    Map.Entry<K, CacheEntry<K, V>> entry = cit.next();
                    K key = entry.getKey();
                    CacheEntry<K, V> cacheEntry = entry.getValue();
                    V value = cacheEntry.mValue;
                    cit.remove(); // remove from linked map, linked will not null
                    mContainer.remove(key);
                    mSize -= sizeOf(key, value);
                    onEntryRemoved(true, key, value, cacheEntry.count(), false);
                }
            }
        }
    }

    public void evictAll() {
        compact();
    }

    public V poll(Predicate<V> pred) {
        V ret = null;
        // Only entries whose count has fallen to 0 can be polled, tried in bucket order until the
        // predicate first accepts one.
        LinkedHashMap<K, CacheEntry<K, V>> unrefs = mPriorityMap.get(0);
        if (unrefs != null) {
            CacheEntry<K, V> entry = null;
            for (Map.Entry<K, CacheEntry<K, V>> e : unrefs.entrySet()) {
                CacheEntry<K, V> tmp = e.getValue();
                if (pred.apply(tmp.mValue)) {
                    entry = tmp;
                    break;
                }
            }
            if (entry != null) {
                K key = entry.mKey;
                V value = entry.mValue;
                unrefs.remove(key);
                if (unrefs.isEmpty()) {
                    mPriorityMap.remove(0);
                }
                mContainer.remove(key);
                mSize -= sizeOf(key, value);
                // Reported as polled rather than evicted, and the value goes back to the caller.
                onEntryRemoved(false, key, value, entry.count(), true);
                ret = entry.mValue;
            }
        }
        return ret;
    }

    public long compact() {
        // Takes the whole count-0 bucket out in one step and returns the size freed; two such
        // entries of size 10 and 5 give 15.
        LinkedHashMap<K, CacheEntry<K, V>> removeMap = mPriorityMap.remove(0);
        long ret = 0;
        if (removeMap != null) {
            final long oldSize = mSize;
            for (K key : removeMap.keySet()) {
                CacheEntry<K, V> entry = mContainer.remove(key);
                V value = entry.mValue;
                mSize -= sizeOf(key, value);
                onEntryRemoved(true, key, value, entry.count(), false);
            }
            ret = oldSize - mSize;
        }
        return ret;
    }

    public long size() {
        return mSize;
    }

    /**
     * Called after an entry leaves the cache or a restore finds no entry; evicited marks trimming
     * and compaction, count is the entry's count or -1, isPolled marks poll.
     */
    protected void onEntryRemoved(boolean evicited, K key, V value, int count, boolean isPolled) {
    }

    protected long sizeOf(K key, V value) {
        return 0;
    }

    /**
     * Must run after the entry's count changed, given the count before it, so the key leaves its
     * old bucket and is appended to the bucket for the new count, which is created if needed.
     */
    private void adjust(K key, CacheEntry<K, V> entry, int oldCount) {
        // remove the old
        LinkedHashMap<K, CacheEntry<K, V>> oldLinked = mPriorityMap.get(oldCount);
        if (oldLinked != null) {
            oldLinked.remove(key);
            if (oldLinked.isEmpty()) {
                mPriorityMap.remove(oldCount); // remove the empty map!
            }
        }
        // put it in new level
        int newCount = entry.count();
        LinkedHashMap<K, CacheEntry<K, V>> newLinked = mPriorityMap.get(newCount);
        if (newLinked == null) {
            newLinked = new LinkedHashMap<K, CacheEntry<K, V>>();
            mPriorityMap.put(newCount, newLinked);
        }
        newLinked.put(key, entry);
    }

    /**
     * Both callers pass false, so entries removed by key are never reported as evicted.
     */
    private void remove(K key, boolean evicit) {
        CacheEntry<K, V> entry = mContainer.remove(key);
        if (entry != null) {
            int count = entry.count();
            LinkedHashMap<K, CacheEntry<K, V>> linked = mPriorityMap.get(count);
            if (linked != null) {
                linked.remove(key);
                if (linked.isEmpty()) {
                    mPriorityMap.remove(count);
                }
            }
            mSize -= sizeOf(key, entry.mValue);
            onEntryRemoved(evicit, key, entry.mValue, entry.count(), false);
        }
    }

    private List<CacheEntry<K, V>> list() {
        ArrayList<CacheEntry<K, V>> ret = new ArrayList<CacheEntry<K, V>>();
        for (Map.Entry<Integer, LinkedHashMap<K, CacheEntry<K, V>>> entry : mPriorityMap.entrySet()) {
            for (Map.Entry<K, CacheEntry<K, V>> childEntry : entry.getValue().entrySet()) {
                ret.add(childEntry.getValue());
            }
        }
        return ret;
    }

    static class CacheEntry<K, V> {
        public final K mKey;
        public final V mValue;
        private int mCount;

        public CacheEntry(K key, V value) {
            mKey = key;
            mValue = value;
            mCount = 0;
        }

        public int inc() {
            return mCount++;
        }

        public int dec(int by) {
            int count = mCount;
            // Clamped so the count never drops below 0; the previous count is returned for adjust.
            mCount = Math.max(0, mCount - by);
            return count;
        }

        public int count() {
            return mCount;
        }

        @Override
        public String toString() {
            StringBuilder sb = Pools.getStringBuilderPool().acquire();
            String str = sb.append("$$$ key=").append(mKey)
                    .append("$$$ value=").append(mValue)
                    .append("$$$ count=").append(mCount)
                    .toString();
            Pools.getStringBuilderPool().release(sb);
            return str;
        }
    }

    final static String TAG = "volleywrapper.toolbox.LFUCache";
    final static boolean DEBUG = false;
}
