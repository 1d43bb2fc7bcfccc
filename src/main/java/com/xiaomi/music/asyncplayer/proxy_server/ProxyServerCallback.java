/*
 * Callbacks the proxy consults: network permission before remote reads, and the cache file name
 * for getCacheFile.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.File;

public interface ProxyServerCallback {
    boolean isNetworkAllowed();
    void onTransportCompletion(RequestInfo item, boolean isDownloadFinish, File cachedFile);
    String getCacheName(RequestInfo item);
    String getCopyPath(RequestInfo item);
}
