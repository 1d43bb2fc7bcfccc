package com.xiaomi.music.volleywrapper.toolbox;

/**
 * Handle returned by DataLoader.get for one load.
 */
public interface DataContainer<T> {
    //to cancel the request
    void cancelRequest();

    //to get the cache key of the data container
    String getCacheKey();

    /**
     * Null until the data has loaded, and for an empty URL.
     */
    T getData();
}
