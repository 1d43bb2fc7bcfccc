/*
 * Declares a loader that hands back a DataContainer for a key, listener and priority, and can be
 * cleared.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;

import com.android.volley.Request;

public interface DataLoader<K, V> {

    DataContainer<V> get(Context context, K url, Transformation<V> validator,
            DataListener<V> iImageListener, boolean singleton, Request.Priority priority);

    void clear();

}
