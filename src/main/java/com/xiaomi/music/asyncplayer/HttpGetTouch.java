/*
 * Resolves a source id into candidate Playables through PlayerStrategy and, in the background,
 * reads remote cacheable candidates through HttpGetProxyServer's wrapped URLs, discarding the
 * bytes and stopping after the first read that opens. start submits the task to a single thread
 * shared by every instance, so these tasks run one after another. abandon sets a volatile flag
 * checked at each stage, so a pending or running task ends early. getPlayables gives a copy of the
 * resolved list once run has stored it.
 */
package com.xiaomi.music.asyncplayer;

import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.music.asyncplayer.proxy_server.HttpGetProxyServer;
import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpGetTouch implements Runnable {
    static final String TAG = "HttpGetTouch";

    private final String mId;

    private final AudioPlayer.PlayerStrategy mStrategy;

    private final HttpGetProxyServer mServer;

    /**
     * Written by abandon on the caller's thread and read by run on the executor thread, hence
     * volatile.
     */
    private volatile boolean mAbandon = false;

    private final ProxyServerCallback mCallback;

    /**
     * Stays null until run gets an OK result from the strategy.
     */
    private volatile List<AudioPlayer.Playable> mPlayables;

    /**
     * Static: every instance's work goes through this one thread in submission order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private boolean mHasStart = false;

    public HttpGetTouch(String id, AudioPlayer.PlayerStrategy stragety, ProxyServerCallback callback,
            HttpGetProxyServer server) {
        mId = id;
        mStrategy = stragety;
        mCallback = callback;
        mServer = server;
    }

    public void start() {
        // The first call sets the flag and submits; later calls that see it submit nothing.
        if (!mHasStart) {
            mHasStart = true;
            sExecutor.execute(this);
        }
    }

    public void abandon() {
        MusicLog.i(TAG, "abandon, id=" + mId);
        mAbandon = true;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns a new list each call, or null before run has stored the Playables.
     */
    public List<AudioPlayer.Playable> getPlayables() {
        List<AudioPlayer.Playable> ret = null;
        // Locks on the TAG string, a lock shared by every instance of this class.
        synchronized (TAG) {
            if (mPlayables != null) {
                ret = new ArrayList<AudioPlayer.Playable>();
                ret.addAll(mPlayables);
            }
        }
        return ret;
    }

    @Override
    public void run() {

        if (mAbandon) {
            return;
        }

        List<AudioPlayer.Playable> playables = new ArrayList<AudioPlayer.Playable>();
        // On an error code or an abandon during lookup, nothing is stored and nothing is read.
        int err = mStrategy.getPlayable(mId, playables, mCallback.isNetworkAllowed());
        if (err != AudioPlayer.OK || mAbandon) {
            return;
        }

        synchronized (TAG) {
            mPlayables = new ArrayList<AudioPlayer.Playable>();
            mPlayables.addAll(playables);
        }

        MusicLog.i(TAG, "start download, id=" + mId);


        // Tries candidates in order: stops on abandon, skips a null URI, and ends at the first
        // local URI, so a local candidate ahead of remote ones means nothing is fetched.
        for (AudioPlayer.Playable p : playables) {
            Uri uri = p.getUri();
            if (mAbandon) {
                break;
            }
            else if (uri == null) {
                continue;
            }

            if (!RemoteProxyPlayer.isRemoteUri(uri)) {
                MusicLog.d(TAG, "end download local success, url=" + uri);
                break;
            }

            // has cache and is remote url

            if (p.shouldCache() && RemoteProxyPlayer.isRemoteUri(uri)) {
                // A remote candidate that should not be cached, or whose wrapped URL comes back
                // null, is skipped and the next one is tried.
                RequestInfo info = RequestInfo.create(mId, uri.toString(), p.getExtra());
                String url = mServer.wrapUrl(info);
                if (url == null) {
                    continue;
                } else {
                    MusicLog.d(TAG, "start download, url=" + url);
                    // The first download that returns true ends the loop; false moves on to the
                    // next candidate.
                    if (download(url)) {
                        MusicLog.d(TAG, "end download success, url=" + url);
                        break;
                    } else {
                        MusicLog.d(TAG, "end download error, url=" + url);
                    }
                }
            }

        }

        MusicLog.i(TAG, "end download, id=" + mId);

    }

    /**
     * Returns false only when no stream could be opened; once open, it returns true whether
     * reading reaches the end, stops on abandon, or hits an IOException.
     */
    private boolean download(String url) {
        InputStream is = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            is = conn.getInputStream();
        } catch (MalformedURLException e) {

        } catch (IOException e) {

        }

        if (is == null) {
            return false;
        }

        // An abandon seen right after connecting closes the stream and returns true, which also
        // ends the caller's loop.
        if (mAbandon) {
            StreamHelper.closeSafe(is);
            return true;
        }

        try {
            byte[] buf = new byte[1024];
            // Reads in 1024-byte chunks into a scratch buffer that is never used, checking the
            // abandon flag after each chunk.
            while (is.read(buf, 0, buf.length) != -1) {
                if (mAbandon) {
                    break;
                }
            }

            return true;
        } catch (IOException e) {
        } finally {
            StreamHelper.closeSafe(is);
        }
        return true;

    }

    public boolean sameWith(String id) {
        // A null id never matches, even when mId is null too.
        return TextUtils.equals(mId, id) && id != null;
    }
}
