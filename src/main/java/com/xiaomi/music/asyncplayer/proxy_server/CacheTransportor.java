/*
 * Answers one proxied range request in two steps. writeHeaders picks a source and sends the status
 * and headers, and then writeBody copies the range to the output, so writeHeaders must run first.
 * Headers come from the shared file cache when it covers the range, and otherwise from the remote
 * reader; remote results are cached only when the server accepts ranges. Body bytes are read from
 * the cache where present and fetched remotely otherwise, and remote bytes are written back into
 * the cache. finish reports the outcome to the callback and may copy the cache to a path the
 * callback supplies; close releases the remote reader.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one proxied byte range [mStart, mEnd] from the shared file cache, or from the remote
 * reader, writing remote bytes back into the cache.
 */
final class CacheTransportor implements Transportor {
    static final String TAG = "CacheTransportor";

    private final long mStart;
    private final long mEnd;
    private final ProxyServerCallback mCallback;
    private final RequestInfo mRequestInfo;
    private final SharedFileCache mFileCache;
    private final RemoteReader mRemoteReader;
    
    private boolean mFileCacheEnable;
    private boolean mShouldCache = false;
    /**
     * The full content length, used to size the cache; it stays -1 until a header gives it.
     */
    private long mTotalLength = -1;
    /**
     * mTransportHeaderSuccess gates writeBody, and finish reports mTransportBodySuccess.
     */
    private boolean mTransportHeaderSuccess;
    private boolean mTransportBodySuccess;
    
    public CacheTransportor(
            RequestInfo info, 
            long start, long end, 
            SharedFileCache fileCache, 
            ProxyServerCallback callback) {
        mRequestInfo = info;
        mStart = start;
        mEnd = end;
        mFileCache = fileCache;
        mRemoteReader = new RemoteReader(info.mUrl, callback);
        mCallback = callback;
    }

    @Override
    public RequestInfo getRequestInfo() {
        return mRequestInfo;
    }

    @Override
    public int writeHeaders(OutputStream out) throws IOException {
        // Reset first, so an exception before the status check leaves the body disabled.
        mTransportHeaderSuccess = false;
        mShouldCache = false;
        Map<String, List<String>> headers = getResponseHeadersFromFileCache();
        if (headers != null) {
            MusicLog.i(TAG, "cache take effect, id=" + mRequestInfo.mId);
            mShouldCache = true;
            mTotalLength = HttpGetResponseHeaders.getTotalContentLength(headers);
        } else {
            headers = mRemoteReader.getResponseHeaders(mStart, mEnd);
            mShouldCache = HttpGetResponseHeaders.isAcceptRange(headers);
            if (mShouldCache && HttpGetResponseHeaders.isSuccess(headers)) {
                mTotalLength = HttpGetResponseHeaders.getTotalContentLength(headers);
            }
        }

        byte[] buffer = HttpGetResponseHeaders.flatResponseHeaders(headers);
        out.write(buffer, 0, buffer.length);
        // A non-success status, such as the cache's 400 FAIL, still sends its headers, but
        // writeBody then returns 0 without writing anything.
        mTransportHeaderSuccess = HttpGetResponseHeaders.isSuccess(headers);
        return buffer.length;
    }

    @Override
    public long writeBody(OutputStream out) throws IOException {
        if (!mTransportHeaderSuccess) {
            return 0;
        }
        mTransportBodySuccess = false;
        
        byte[] buffer = new byte[4096];
        long position = mStart;

        boolean setupCache = false;
        // The cache is set up only when the headers allowed caching and gave a positive total
        // length; otherwise every chunk comes from the remote reader.
        if (mShouldCache && mTotalLength > 0 && mFileCache != null) {
            setupCache = mFileCache.setupCache(mTotalLength);
        }
        mFileCacheEnable = setupCache;

        // Only -1 or the end of a closed range (mEnd is inclusive, as in HTTP) ends the loop. A
        // read of 0 writes nothing and retries at the same position, and
        // an IOException leaves mTransportBodySuccess false.
        while (true) {
            // Example: mStart 0 and mEnd 9999 give chunks of 4096, 4096 and 1808, and then a count
            // of 0 ends the loop after 10000 bytes. When mEnd < 0, full buffers are read until -1.
            int count = mEnd >= 0 ? (int) Math.min(buffer.length, mEnd + 1 - position) : buffer.length;
            if (count <= 0) {
                mTransportBodySuccess = true;
                break;
            }
            // -2: the data was not read from the file cache
            int size = -2;
            if (setupCache) {
                size = mFileCache.read(buffer, 0, count, position);
            }
            if (size == -2) {
                size = mRemoteReader.read(buffer, 0, count, position);
                // Only remotely fetched bytes are written back, at the same position they were
                // read from.
                if (setupCache && size > 0) {
                    mFileCache.write(buffer, 0, size, position);
                }
            }
            // -1: end of the data
            if (size == -1) {
                mTransportBodySuccess = true;
                break;
            }
            if (size > 0) {
            	out.write(buffer, 0, size);
                position += size;
            }
        }
        return position - mStart;
    }
    
    @Override
    public void finish() {
        File copyTo = null;
        // Copying is tried only when writeBody set up the cache; a null path skips it, and copyTo
        // is then reported as null.
        if (mFileCacheEnable) {
            String path = mCallback.getCopyPath(mRequestInfo);
            if (path != null) {
                copyTo = new File(path);
                mFileCache.copyToIfCompletion(copyTo);
                MusicLog.i(TAG, "copy to: to=" + copyTo);
            }
        }
        mCallback.onTransportCompletion(mRequestInfo, mTransportBodySuccess, copyTo);
    }
    
    @Override
    public void close() throws IOException {
        StreamHelper.closeSafe(mRemoteReader);
    }
    
    /**
     * Returns null when the cache can't answer: no cache, unknown length, or a range past the
     * cached content length. mEnd < 0 means the range runs to the end of the content.
     */
    private Map<String, List<String>> getResponseHeadersFromFileCache() {
        final SharedFileCache cache = mFileCache;
        if (cache == null) {
            return null;
        }
        
        long contentLength = cache.getContentLength();
        if (contentLength <= 0) {
            return null;
        }
        
        long start = mStart;
        // end is exclusive here; mEnd is the inclusive last byte of the request, -1 for none.
        long end = (mEnd >= 0 ? mEnd + 1 : contentLength);
        if (start > contentLength || end > contentLength) {
            return null;
        }

        HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
        long cacheSize = cache.getReadableLength(start);
        
        MusicLog.i(TAG, "remain cache size=" + cacheSize);
        // The answer is 400 FAIL when the network is not allowed and the cache cannot finish the
        // request: the readable bytes from start stop before the content end and are under 100 KiB
        // (102400 bytes).
        if (start + cacheSize < contentLength 
                && cacheSize < 100 * 1024
                && !mCallback.isNetworkAllowed()) {
            putHeaders(headers, null, "HTTP/1.1 400 FAIL");
        } else {
            // Example: contentLength 1000000, mStart 500000 and mEnd -1 give end 1000000, status
            // 206, Content-Length 500000 and Content-Range bytes 500000-999999/1000000.
            putHeaders(headers, null, start == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content");
            putHeaders(headers, "Content-Length", end - start);
            String range = "bytes " + start + "-" + (end - 1) + "/" + contentLength;
            putHeaders(headers, "Content-Range", range);
            putHeaders(headers, "Accept-Ranges", "bytes");
        }
        return headers;
    }
    
    /**
     * The null key holds the status line, and each value becomes a one-element list of its string
     * form.
     */
    private void putHeaders(Map<String, List<String>> headers, String key, Object content) {
        headers.put(key, Arrays.asList(String.valueOf(content)));
    }
}
