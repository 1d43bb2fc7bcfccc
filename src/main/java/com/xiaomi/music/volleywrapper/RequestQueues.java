/*
 * Builds a Volley request queue that combines the disk cache, which unwraps keys with
 * FutureRequest.KEY_WRAPPER, and a network layer over ObjectHttpStack. The queue is returned
 * unstarted, so the caller must start it.
 */
package com.xiaomi.music.volleywrapper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.volleywrapper.toolbox.FutureRequest;

import java.io.File;

public class RequestQueues {
    /**
     * Static, so every queue built here shares one 1 MiB pool of reusable byte buffers.
     */
    private static final ByteArrayPool BYTE_ARRAY_POOL = new ByteArrayPool(1024 * 1024);
    /**
     * Number of network dispatcher threads per queue.
     */
    private static final int THREAD_POOL_SIZE = 2;

    public static RequestQueue newRequstQueue(Context context, File rootDir, 
                                              int maxCacheSizeInBytes, RequestHandler handler,
                                              HurlStack.UrlRewriter urlRewriter) {
        LazyLoadDiskCache cache = new LazyLoadDiskCache(rootDir, maxCacheSizeInBytes, FutureRequest.KEY_WRAPPER);
        BasicNetwork network = new BasicNetwork(new ObjectHttpStack(urlRewriter, handler), BYTE_ARRAY_POOL);
        RequestQueue queue = new RequestQueue(cache, network, THREAD_POOL_SIZE);
        return queue;
    }
}
