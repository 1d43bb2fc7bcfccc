/*
 * Streams one remote URL through a single HttpURLConnection opened for a byte range.
 * getResponseHeaders and read reopen it through range whenever the asked range or position differs
 * from the open stream, so sequential reads reuse the stream and a seek starts a new request. read
 * retries up to three times and checks the callback's network permission on each attempt. The
 * constructor, close and every reopen go through releaseAll, which resets the range to [0, -1].
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RemoteReader implements Closeable {

    private static final String TAG = "RemoteReader";

    private final String mUrl;

    private long mStart;
    private long mEnd;
    /**
     * Bytes delivered since mStart, so mStart + mOffset is the absolute position the open stream
     * yields next.
     */
    private long mOffset; // offset to mStart in read

    private InputStream mStream;
    private HttpURLConnection mConnection;

    private final ProxyServerCallback mCallback;
    /**
     * Sentinel compared by identity in getResponseHeaders; while it is set, a request is always
     * made.
     */
    private static final Map<String, List<String>> EMPTY = Collections.unmodifiableMap(new HashMap<>());
    private Map<String, List<String>> mHeaders = EMPTY;

    RemoteReader(String url, ProxyServerCallback callback) {
        mUrl = url;
        mCallback = callback;
        releaseAll();
    }

    @Override
    public String toString() {
        return super.toString() +
                ", url=" + mUrl;
    }

    public Map<String, List<String>> getResponseHeaders(long start, long end) throws IOException {
        if (mHeaders == EMPTY || mStart != start || mEnd != end) {
            range(start, end);
        }
        return mHeaders;
    }

    public int read(byte[] buffer, int offset, int readCount, long position) throws IOException {
        IOException exp = null;
        final int retry = 3;
        for (int i = 0; i < retry; i++) {
            // 仅在允许联网时读取
            if (mCallback == null || mCallback.isNetworkAllowed()) {
                try {
                    // Example: with mStart 1000 and mOffset 500, position 1500 continues the
                    // stream; position 2000 reopens with range(2000, mEnd).
                    if (mStream == null || position != mOffset + mStart) {
                        range(position, mEnd);
                    }

                    int byteCount = mStream.read(buffer, offset, readCount);
                    if (byteCount > 0) {
                        mOffset += byteCount;
                    }
                    return byteCount;
                } catch (IOException e) {
                    exp = e;
                    MusicLog.e(TAG, "io exception in loop, times=" + i + ", e=" + e);
                    // Forces range on the next attempt, which reopens at the same position because
                    // mOffset counts only delivered bytes.
                    mStream = null; // not usable more, release immediately
                } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                    MusicLog.e(TAG, "Unknown Error: io exception in loop, times=" + i + ", e=" + e);
                    exp = new IOException(e);
                    mStream = null; // not usable more, release immediately
                }
            }
            if (i + 1 < retry) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    MusicLog.e(TAG, "interrupt exception in loop", e);
                    // Keeps the interrupt flag set and gives up at once, throwing the last
                    // failure.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

        }
        if (exp == null) {
            exp = new IOException("unknown exception in read");
        }
        MusicLog.e(TAG, "read failed totally!");
        throw exp;
    }

    private void range(long start, long end) throws IOException {
        MusicLog.i(TAG, this + " range [" + start + ", " + end + "]");
        releaseAll();

        // 网络不通，直接返回error
        boolean allow = mCallback == null || mCallback.isNetworkAllowed();
        if (!allow) {
            // Headers with only a 400 status line. mStart and mEnd keep 0 and -1, so a later
            // getResponseHeaders(0, -1) returns these same headers without asking the network
            // again.
            mHeaders = new HashMap<String, List<String>>();
            List<String> error = new ArrayList<String>();
            error.add(HttpGetResponseHeaders.RESPONSE_ERROR);
            mHeaders.put(null, error);
            return;
        }

        mConnection = NetworkUtil.openConnection(new URL(mUrl));

        // (0, -1) fetches the whole resource with no Range header; (1000, -1) sends "bytes=1000-"
        // and (0, 499) sends "bytes=0-499".
        if (start != 0 || end != -1) {
            String strEnd = end >= 0 ? String.valueOf(end) : "";
            mConnection.addRequestProperty(HttpGetRequestHeaders.REQUEST_RANGE,
                    "bytes=" + start + "-" + strEnd);
        }

        // getHeaderFields performs the request; mStart, mEnd and mOffset are set only after the
        // body stream has opened.
        mHeaders = mConnection.getHeaderFields();
        if (mHeaders == null) {
            mHeaders = EMPTY;
        }
        mStream = mConnection.getInputStream();
        mStart = start;
        mEnd = end;
        mOffset = 0;
    }

    @Override
    public void close() throws IOException {
        releaseAll();
    }

    private void releaseAll() {
        mStart = 0;
        mEnd = -1;
        mOffset = 0;
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
        StreamHelper.closeSafe(mStream);
        mStream = null;
    }

}
