/*
 * Declares the operations of a keyed value cache: lookup and insert, restoring entries with a
 * count, compacting, polling by a predicate, and pluggable size measurement and recycling
 * callbacks.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.google.common.base.Predicate;

public interface DataCache<K, V> {

    public interface SizeOf<K, V> {
        long sizeOf(K key, V value);
    }

    public interface Recycler<K, V> {
        void recycle(K key, V value);
    }

    V get(K key) ;

    boolean put(K key, V value) ;

    void restore(K key, V value) ;

    void restore(K key, V value, int entryCount) ;

    void restoreAll() ;

    long compact() ;

    V poll(Predicate<V> criterion) ;

    long size() ;

    void dump() ;

    long sizeOf(K key, V value) ;
}
