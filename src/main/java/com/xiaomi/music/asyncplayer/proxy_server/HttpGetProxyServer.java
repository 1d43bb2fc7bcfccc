/*
 * Runs a loopback HTTP proxy. wrapUrl starts it on first use and turns a RequestInfo into a local
 * URL. Each connection accepted on the port is handed to a SocketHandler on a two-thread pool.
 * setup opens the ServerSocket, starts a ListenTask thread, waits on mLock until that thread marks
 * the state listening, then checks the server by requesting a ping through it. release and
 * ListenTask hand the state to each other under mLock: release marks releasing and closes the
 * socket, and ListenTask resets the state and wakes the waiter.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import android.os.SystemClock;

import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.AsyncTaskExecutor;
import com.xiaomi.music.util.MusicLog;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * Local http get proxy server. Accepted client sockets are handed to SocketHandler.
 */
public final class HttpGetProxyServer {

    static final String TAG = "HttpGetProxyServer";
    /**
     * After a failed ping test, setup refuses to try again for this long: 10 × 60 × 1000 = 600000
     * ms of uptime.
     */
    private static final long TEST_FAIL_TIMEOUT = 10 * 60 * 1000;
    private static final int STATE_NONE = 0;
    private static final int STATE_LISTENING = 1;
    private static final int STATE_RELEASING = 2;

    private final int mPort;
    private final ExecutorService mExecutors;
    private final File mCacheDir;
    private final int mMaxCacheNum;
    private final long mMaxCacheSize;
    private final Object mLock = new Object();
    private final ProxyServerCallback mCallback;
    /**
     * Goes NONE → LISTENING (ListenTask) → RELEASING (release) → NONE (ListenTask on exit);
     * volatile so the accept loop and ListenTask's catch see release's change without taking
     * mLock.
     */
    private volatile int mState = STATE_NONE;
    private ServerSocket mServerSocket;
    /**
     * Uptime of the last failed ping test, or 0 after a passed test or a release; setup reads it
     * to throttle retries.
     */
    private long mTestFailTime;

    public HttpGetProxyServer(int port, int maxThreads, File cacheDir, int maxCacheNum, long maxCacheSize, ProxyServerCallback callback) {
        mPort = port;
        // A fixed pool queues extra tasks, so a third concurrent client waits until one of the two
        // handlers finishes.
        mExecutors = Executors.newFixedThreadPool(2); // at most 2 threads active

        mCacheDir = cacheDir;
        mMaxCacheNum = maxCacheNum;
        mMaxCacheSize = maxCacheSize;
        mCallback = callback;
    }

    public boolean isListening() {
        synchronized (mLock) {
            return mState == STATE_LISTENING;
        }
    }

    @Override
    public String toString() {
        return super.toString() + "[" + mState + ", " + mPort + "]";
    }

    /**
     * Caller must hold mLock, as wrapUrl does, and the state must be NONE. Returns true only when
     * the listen thread reported in and the ping test passed; an interrupted wait or a failed test
     * releases the server again.
     */
    private boolean setup() {
        if (mState != STATE_NONE) {
            throw new IllegalStateException("setup with bad state, this=" + this);
        }

        synchronized (mLock) {
            final long now = SystemClock.uptimeMillis();
            // Example: a test failed at uptime 5000 ms, so every call before 605000 ms returns
            // false without opening the port.
            if (mTestFailTime > 0 && now - mTestFailTime < TEST_FAIL_TIMEOUT) {
                return false; // avoid test too frequently
            }

            boolean result = false;
            mServerSocket = null;
            try {
                mServerSocket = new ServerSocket(mPort);
            } catch (IOException e) {
                MusicLog.e(TAG, "fail to init server socket, this=" + this, e);
            }

            if (mServerSocket != null) {
                // start thread to listen
                new Thread(new ListenTask()).start();

                // wait for the "mState = STATE_LISTENING" set from listen thread
                try {
                    // wait releases mLock so ListenTask can enter its synchronized block. This
                    // thread holds mLock from before the thread starts until the wait begins, so
                    // the notifyAll cannot come too early.
                    mLock.wait();
                    result = true;
                } catch (InterruptedException e) {
                    MusicLog.e(TAG, "wake up from wait, this=" + this, e);
                    release();
                }

                if (result) {
                    result = testServer();
                    if (result) {
                        mTestFailTime = 0;
                        MusicLog.d(TAG, "test success, this=" + this);
                    } else {
                        release();
                        // Set after release, which clears mTestFailTime, so the throttle stamp is
                        // kept.
                        mTestFailTime = SystemClock.uptimeMillis();
                        MusicLog.d(TAG, "test error, this=" + this);
                    }
                }
            }
            MusicLog.d(TAG, "setup finish, this=" + this);
            return result;
        }
    }

    public void release() {
        synchronized (mLock) {
            mTestFailTime = 0;
            if (mState == STATE_NONE) {
                return; // already released
            } else if (mState == STATE_RELEASING) {
                try {
                    mLock.wait(); // fail safe wait for "mState = STATE_NONE" set
                } catch (InterruptedException e) {
                    MusicLog.d(TAG, "break wait in release, this=" + this);
                }
                return;
            } else if (mState != STATE_LISTENING) {
                throw new IllegalStateException("release in bad state, this=" + this);
            }

            // Set first so that ListenTask treats the IOException from the closed socket as
            // expected and the accept loop does not go round again.
            mState = STATE_RELEASING; // mark releasing before the socket is closed
            closeSocket();

            // wait for thread to consume the socket and call "mState = STATE_NONE"
            try {
                // wait releases mLock so ListenTask's finally block can set NONE and notify.
                mLock.wait();
            } catch (InterruptedException e) {
                MusicLog.d(TAG, "break wait in release, this=" + this);
            }
            MusicLog.d(TAG, "release all, this=" + this);
        }
    }

    /**
     * Body of the listen thread: announces LISTENING, runs the accept loop until it throws, and on
     * exit closes the socket and resets the state to NONE under mLock.
     */
    final class ListenTask implements Runnable {

        @Override
        public void run() {
            synchronized (mLock) { // make sure mState set upon SUCCESS, before notify
                mState = STATE_LISTENING;
                mLock.notifyAll();
            }

            try {
                listenInBackground();
            } catch (IOException e) {
                if (mState == STATE_LISTENING) {
                    // the socket failed without being closed by release()
                    MusicLog.e(TAG, "XXXX io exception in listenInBackground, this=" + HttpGetProxyServer.this, e);
                }
            } finally {
                // Runs after release closed the socket or after any other accept failure; closing
                // an already closed ServerSocket has no effect, and NONE lets wrapUrl set the
                // server up again.
                synchronized (mLock) { // make sure mState reset upon END, before notify
                    closeSocket();
                    mState = STATE_NONE;
                    mLock.notifyAll();
                }
            }
        }
    }

    final void closeSocket() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                MusicLog.d(TAG, "fail to close, this=" + this);
            }
        }
    }

    /**
     * The state is checked only between accepts, so a blocked accept ends through the IOException
     * thrown when release closes the socket.
     */
    final void listenInBackground() throws IOException {
        while (mState == STATE_LISTENING) {
            Socket socket = mServerSocket.accept();
            MusicLog.d(TAG, "accept client socket, socket=" + socket);
            mExecutors.execute(new SocketHandler(socket, mCallback, mCacheDir, mMaxCacheNum, mMaxCacheSize));
        }
    }

    /**
     * Return a proxy url for the given request info.
     * The proxy server is set up first when it is not listening yet.
     * Returns null if the server cannot be set up.
     */
    public String wrapUrl(RequestInfo requestInfo) {
        if (requestInfo == null) {
            throw new NullPointerException("the url must be non-null");
        }

        String wrappedUrl = null;
        synchronized (mLock) {
            boolean ready = false;
            // In RELEASING, ready stays false, so a URL requested during shutdown is null.
            if (mState == STATE_NONE) {
                ready = setup();
            } else if (mState == STATE_LISTENING) {
                ready = true;
            }

            if (ready) {
                MusicLog.i(TAG, "setup success, url=" + requestInfo);
                wrappedUrl = HttpGetRequestHeaders.wrapUrl(requestInfo, mPort);
            } else {
                MusicLog.w(TAG, "setup error, url=" + requestInfo);
            }
            return wrappedUrl;
        }
    }

    public File getCacheFile(RequestInfo requestInfo) {
        String cacheName = mCallback.getCacheName(requestInfo);
        return cacheName != null ? new File(mCacheDir, cacheName) : null;
    }

    private static final long DEFAULT_READ_TIMEOUT = 7000;

    /**
     * 验证请求的网络请求走得通
     * 1. 服务器的连接要正常
     * 2. 服务器的request处理转发要正常
     */
    final boolean testServer() {
        boolean result = false;
        try {
            // ping runs on another thread with a 7000 ms limit. A timeout, an interruption or an
            // exception in ping leaves result false. ping alone can take 3 × (2 s + 2 s) plus 2 s
            // of sleeps, 14 s in all.
            Boolean h = AsyncTaskExecutor.executeWithTimeOut(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return ping();
                }
            }, DEFAULT_READ_TIMEOUT);
            if (h != null) {
                result = h;
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
        }
        return result;
    }

    /**
     * Requests this server's wrapped ping URL up to 3 times, sleeping 1 s after each failed
     * attempt except the last.
     */
    final boolean ping() throws IOException {
        final String url = HttpGetRequestHeaders.getPingUrl(mPort);
        final int retry = 3;
        final int connectTimeout = 2 * 1000;
        final int readTimeout = 2 * 1000;

        try {
            for (int i = 0; i < retry; i++) {
                boolean success = NetworkUtil.doHttpGetRequestNothing(url, connectTimeout, readTimeout, null);
                if (success) {
                    return true;
                } else if (i + 1 < retry) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // fine, ignore
                    }
                }
            }
        } catch (URISyntaxException e) {
            MusicLog.e(TAG, "bad url, url=" + url, e);
        }
        return false;
    }

}
