/*
 * Chooses the transportor for each proxied request and manages the caches behind them. Requests
 * without request info get a shared empty transportor, and pings get a shared ping transportor.
 * All other requests get a new CacheTransportor over a SharedFileCache shared by name through a
 * static reference-counted map. Each obtain that takes a cache reference needs a matching recycle,
 * which closes and drops the cache at count zero. obtain also trims the cache directory, sparing
 * files whose caches are in the map.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TransportorFactory {
    static final String TAG = "TransportorFactory";
    private static final Transportor EMPTY = new EmptyTransportor();
    private static final Transportor PING = new PingTransportor();
    private static final Map<String, SharedFileCacheHolder> sFileCaches
            = new HashMap<String, SharedFileCacheHolder>();

    public static Transportor obtain(Map<String, String> headers, ProxyServerCallback callback,
            File cacheDir, int maxCacheNum, long maxCacheSize) {
        final RequestInfo info = HttpGetRequestHeaders.getRequestInfo(headers);
        if (info == null) {
            return EMPTY;
        } else if (HttpGetRequestHeaders.isPing(info)) {
            return PING;
        }

        SharedFileCache cache = null;
        // A null cache name means the request is served without a disk cache.
        String cacheName = callback.getCacheName(info);
        if (cacheName != null) {
            File cacheFile = new File(cacheDir, cacheName);
            // Lookup, creation and increment happen under one lock, so concurrent requests for the
            // same name share one SharedFileCache rather than opening two.
            synchronized (sFileCaches) {
                SharedFileCacheHolder cacheHolder = sFileCaches.get(cacheName);
                if (cacheHolder == null) {
                    SharedFileCache fileCache = new SharedFileCache(cacheFile);
                    cacheHolder = new SharedFileCacheHolder(fileCache);
                    sFileCaches.put(cacheName, cacheHolder);
                }
                cacheHolder.inc();
                cache = cacheHolder.mCache;
            }
        }

        long start = 0;
        // Without a Range header, the request covers the whole resource: start 0, end -1.
        long end = -1;
        HttpGetRequestHeaders.RequestRange range = HttpGetRequestHeaders.getRequestRange(headers);
        if (range != null) {
            start = range.mStart;
            end = range.mEnd;
        }

        // Runs after this request's cache is registered, so its own files are excluded from
        // deletion.
        compactCache(cacheDir, maxCacheNum, maxCacheSize);

        return new CacheTransportor(info, start, end, cache, callback);
    }

    public static void recycle(Transportor transportor, ProxyServerCallback callback) {
        RequestInfo info = transportor.getRequestInfo();
        if (info == null) {
            return;
        }
        String cacheName = callback.getCacheName(info);
        if (cacheName == null) {
            return;
        }

        // The same lock guards the per-holder counts, which are not synchronized themselves.
        synchronized (sFileCaches) {
            SharedFileCacheHolder cacheHolder = sFileCaches.get(cacheName);
            // Closing the cache saves its timestamp and range list, so the next holder's
            // constructor accepts the files.
            if (cacheHolder != null && cacheHolder.dec() == 0) {
                StreamHelper.closeSafe(cacheHolder.mCache);
                sFileCaches.remove(cacheName);
            }
        }
    }

    private static class SharedFileCacheHolder {
        public final SharedFileCache mCache;
        public int mCount;

        public SharedFileCacheHolder(SharedFileCache cache) {
            mCache = cache;
        }

        public int inc() {
            return ++mCount;
        }

        public int dec() {
            return --mCount;
        }
    }

    private static void compactCache(File cacheDir, int maxCacheNum, long maxCacheSize) {
        // Each cache has a data file and an info file, which is why the limit on the number of
        // files is doubled.
        final int maxFileNum = maxCacheNum * 2;
        final Set<String> currentCache = new HashSet<String>();
        synchronized (sFileCaches) {
            currentCache.addAll(sFileCaches.keySet());
            for (String dataName : sFileCaches.keySet()) {
                currentCache.add(SharedFileCache.getInfoNameByDataName(dataName));
            }
        }

        File[] files = cacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f){
                // Data and info files of caches currently in the map are never candidates for
                // deletion.
                return !currentCache.contains(f.getName());
            }
        });
        if (files == null) {
            return;
        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                long lt = lhs.lastModified();
                long rt = rhs.lastModified();
                // Sorts newest first, so deletion works from the oldest end.
                return lt == rt ? 0 : (lt < rt ? 1 : -1);
            }
        });

        // Example: maxCacheNum 3 allows 6 files; with 9 candidates, the 3 oldest are deleted along
        // with their companion info files.
        int maxFiles = Math.min(maxFileNum, files.length);
        int i = maxFiles;
        for (; i < files.length; i++) {
            deleteCache(cacheDir, files[i]);
            MusicLog.i(TAG, "compact cache, file=" + files[i]);
        }

        // A non-positive size disables the size limit.
        if (maxCacheSize <= 0) {
            return;
        }
        // Subtracts sizes from the newest file onward. For example, with a budget of 10 MB and
        // sizes 4, 5 and 3 MB, the remainder goes 6, 1, -2, so the file at index 2 and every older
        // kept file are deleted.
        for (i = 0; i < maxFiles; i++) {
            maxCacheSize -= files[i].length();
            if (maxCacheSize <= 0) {
                break;
            }
        }
        if (maxCacheSize <= 0) {
            for (; i < maxFiles; i++) {
                deleteCache(cacheDir, files[i]);
                MusicLog.i(TAG, "compact cache by size, file=" + files[i]);
            }
        }
    }

    private static void deleteCache(File cacheDir, File cacheFile) {
        // Deletes the data file together with its info file, so no range list outlives its data.
        cacheFile.delete();
        File infoFile = new File(cacheDir, SharedFileCache.getInfoNameByDataName(cacheFile.getName()));
        infoFile.delete();
    }
}
