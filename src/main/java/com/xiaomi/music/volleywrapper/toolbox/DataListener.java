package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.Response;

/**
 * Hears what DataLoader.get loads: isImmediate is true for an answer given before get returns.
 */
public interface DataListener<V> extends Response.ErrorListener {

    void onResponse(DataContainer<V> response, boolean isImmediate);
}
