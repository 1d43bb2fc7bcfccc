/*
 * Serves one proxy client connection on whichever thread runs it. It reads the HTTP GET request
 * headers, asks TransportorFactory for a transportor matching the request, and lets that
 * transportor write the response headers and body to the socket. Cleanup in finally blocks follows
 * a fixed order: finish the transportor, hand it back to the factory so its shared cache reference
 * is released, close it, then close the streams, and finally the socket.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

final class SocketHandler implements Runnable {
    static final String TAG = "SocketHandler";
    private final Socket mClient;
    private final ProxyServerCallback mCallback;
    private final File mCacheDir;
    private final int mMaxCacheNum;
    private final long mMaxCacheSize;

    public SocketHandler(Socket client, ProxyServerCallback callback, File cacheDir, int maxCacheNum, long maxCacheSize) {
        mClient = client;
        mCallback = callback;
        mCacheDir = cacheDir;
        mMaxCacheNum = maxCacheNum;
        mMaxCacheSize = maxCacheSize;
    }

    @Override
    public void run() {
        try {
            // IOExceptions are logged instead of propagated, and the client socket is closed in
            // the finally block either way.
            handle(mClient);
        } catch (IOException ex) {
            MusicLog.e(TAG, "fail to handle client socket", ex);
        } finally {
            try {
                mClient.close();
            } catch (IOException ex) {
                MusicLog.e(TAG, "fail to close client socket", ex);
            }
            MusicLog.i(TAG, "handle finish, socket=" + mClient);
        }
    }

    private void handle(Socket client) throws IOException {
        InputStream in = null;
        OutputStream os = null;
        Transportor transportor = null;
        try {
            in = client.getInputStream();
            Map<String, String> headers = new HashMap<String, String>();
            HttpGetRequestHeaders.readRequestHeaders(new BufferedInputStream(in), headers);

            // Each successful obtain takes a cache reference that the recycle below must release.
            transportor = TransportorFactory.obtain(headers, mCallback, mCacheDir, mMaxCacheNum, mMaxCacheSize);

            os = client.getOutputStream();
            transportor.writeHeaders(os);
            transportor.writeBody(os);
        } finally {
            if (transportor != null) {
                transportor.finish();
                // Called once per obtained transportor to balance the reference count taken in
                // obtain. When the count reaches zero, the cache is closed and its state saved.
                TransportorFactory.recycle(transportor, mCallback);
                // Closes the remote connection, which a client that went away leaves open.
                StreamHelper.closeSafe(transportor);
            }
            StreamHelper.closeSafe(in);
            StreamHelper.closeSafe(os);
        }
    }
}
