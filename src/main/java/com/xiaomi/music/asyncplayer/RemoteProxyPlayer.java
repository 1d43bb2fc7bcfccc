/*
 * Plays an audio id by asking a PlayerStrategy for candidate Playables, sending cacheable
 * http/https sources through a local HttpGetProxyServer, and trying each candidate on a
 * SafeMediaPlayer until one prepares. prepare() blocks the calling thread, and another thread can
 * cancel it through flags guarded by mPrepareLock. A BlockChecker polls playback on the injected
 * executor and reports stalls through changeBlock. Proxy transport results are re-posted to that
 * executor, where they update the transport state, start or drop the prefetch of the next id, and
 * may raise a timeout error. setExecutor must be called before prepare, because statistics, the
 * checker and the callback wrapper all use mExecutor.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.music.asyncplayer.proxy_server.HttpGetProxyServer;
import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.ffmpeg.IMediaPlayer;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RemoteProxyPlayer implements AudioPlayer {

    static final String TAG = "RemoteProxyPlayer";

    /**
     * Values of mPrepareState; isBlocked() also reports true while PREPARE_IN_PROCESS is set.
     */
    static final int PREPARE_NONE = 0;
    static final int PREPARE_IN_PROCESS = 1;

    /**
     * Values of mTransportState; NONE means the current song's transport has not finished, and
     * prepareNext then waits for onTransportCompletion to start the prefetch.
     */
    static final int TRANSPORT_NONE = 0;
    static final int TRANSPORT_SUCCESS = 1;
    static final int TRANSPORT_ERROR = 2;

    /**
     * Fade lengths are step counts, not milliseconds; each step sleeps FADE_INTERVAL, so a fade-in
     * takes about 100 x 10 = 1000 ms and a fade-out about 500 ms, on the calling thread.
     */
    static final int FADE_IN_TIME = 100;
    static final int FADE_OUT_TIME = 50;
    static final long FADE_INTERVAL = 10;
    /**
     * Longest time in ms a block may last after a failed transport before it becomes an error;
     * 8000 ms applies when no network is active.
     */
    static final long PREPARE_TIMEOUT = 32000;

    private final Context mContext;
    private final PlayStatistics.StatUploader mStatUploader;
    private final HttpGetProxyServer mServer;
    private final SafeMediaPlayer mPlayer;
    private final ProxyServerCallback mCallback;
    private final PlayerStrategy mStrategy;
    /**
     * Guards mPrepareState and mInterruptPrepare, which the preparing thread and
     * interruptPrepare() callers share.
     */
    private final Object mPrepareLock = new Object();

    private ScheduledExecutorService mExecutor;

    private String mId;
    private Object mAttachment;
    private MetaInfo mMetaInfo;
    /**
     * -1 means no seek is pending; otherwise getPosition reports this target until onSeekComplete
     * resets it.
     */
    private int mSeekTo = -1;
    private int mBufferPercent;
    private int mTransportState;
    private int mPrepareState;
    /**
     * Uptime in ms when the current stall began; 0 means not blocked.
     */
    private long mBlockStart;
    private int mBitrate;
    private boolean mInterruptPrepare;
    private PlayStatistics mStatistics;
    private HttpGetTouch mNextDownloader;
    private BlockChecker mChecker;
    /**
     * Set around fades so isPlaying() reports false while the player still runs at falling volume.
     */
    private volatile boolean mTempBlock;

    private OnErrorListener mErrorListener;
    private OnCompletedListener mCompletedListener;
    private OnBlockChangedListener mBlockListener;
    private OnSeekedListener mSeekListener;
    private OnPreparedListener mPreparedListener;

    /**
     * Kept within [0, 1] by setVolumeMaxPercent; fade-ins ramp up to it and fadeToPause restores
     * it.
     */
    private float mVolumeMaxPercent = 1.0f;
    /**
     * Only 0 enables fades; any other value makes start and pause change volume at once.
     */
    private int mFadeMode;

    /**
     * config.check() throws before any resource is built; the callback is wrapped so that proxy
     * transport results also reach this player, and one listener object receives all five player
     * events.
     */
    public RemoteProxyPlayer(Context context, PlayerConfig config) {
        mContext = context;
        config.check();
        mStatUploader = config.mUploader;
        mCallback = new ProxyServerCallbackWrap(config.mCallback);
        mServer = new HttpGetProxyServer(config.mPort, 2, config.mCacheDir, config.mMaxCacheNum,
                config.mMaxCacheSize, mCallback);
        mStrategy = config.mStrategy;

        mPlayer = new SafeMediaPlayer(mContext, config.mLivePlayer, config.mUseHiFi);
        MediaPlayerListener listener = new MediaPlayerListener();
        mPlayer.setOnErrorListener(listener);
        mPlayer.setOnBufferingUpdateListener(listener);
        mPlayer.setOnPreparedListener(listener);
        mPlayer.setOnSeekCompleteListener(listener);
        mPlayer.setOnCompletionListener(listener);
    }

    public void setExecutor(ScheduledExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * Resets per-song state but leaves mStatistics to stop(). The next downloader is abandoned yet
     * kept referenced. Pausing the checker zeroes its mark time, so its pending run returns
     * without rescheduling.
     */
    private void clear() {
        mId = null;
        mMetaInfo = null;
        mAttachment = null;
        mSeekTo = -1;
        mBitrate = -1;
        mPrepareState = PREPARE_NONE;
        mBufferPercent = 0;
        mBlockStart = 0;
        mPlayer.reset();
        mTransportState = TRANSPORT_NONE;
        if (mNextDownloader != null) {
            mNextDownloader.abandon();
        }
        if (mChecker != null) {
            mChecker.pause();
            mChecker = null;
        }
    }

    /**
     * clear() runs first, so the old song is dropped even when lookup fails; a null MetaInfo
     * reports code 10 and leaves mId null, so a following prepare() fails with 4.
     */
    @Override
    public void setDataSource(final String id, Object attachment) {
        clear();
        MetaInfo info = mStrategy.getMetaInfo(id);
        if (info == null) {
            onError(Integer.MAX_VALUE, 10, id, null);
        } else {
            mId = id;
            mMetaInfo = info;
            mAttachment = attachment;
        }
    }

    /**
     * Blocking. It marks the player blocked, creates fresh statistics, runs prepareInternal under
     * the in-process flag, and then reports either success or the returned code. Code 7 means
     * interrupted, and stop() tears playback down before that error is reported. The flags are
     * reset at the end even after onError has already cleared them.
     */
    @Override
    public void prepare() {
        MusicLog.i(TAG, "prepare, id=" + mId);
        if (mId == null) {
            onError(Integer.MAX_VALUE, 4, mId, null);
            return;
        }
        // Runs before the new PlayStatistics exists, so this first block is not marked on the new
        // statistics.
        changeBlock(true);
        mStatistics = new PlayStatistics(mId, mExecutor, mStatUploader);
        mStatistics.setMetaInfo(mMetaInfo);
        mStatistics.setAttachment(mAttachment);
        synchronized (mPrepareLock) {
            mPrepareState = PREPARE_IN_PROCESS;
            mInterruptPrepare = false;
        }
        int ret = prepareInternal();
        changeBlock(false);
        if (ret != 0) {
            if (ret == 7) {
                stop();
            }
            onError(Integer.MAX_VALUE, ret, mId, null);
        } else {
            onPrepareSuccess();
        }
        synchronized (mPrepareLock) {
            mPrepareState = PREPARE_NONE;
            mInterruptPrepare = false;
        }
    }

    /**
     * mBlockStart keeps the start of a continuous stall, and the listener and markBlocked fire
     * only on a change. Example: true at uptime 5000 sets 5000 and notifies; true again at 6000
     * keeps 5000 silently; false resets it to 0 and notifies false.
     */
    void changeBlock(boolean blocked) {
        MusicLog.d(TAG, "check block: blocked=" + blocked);
        boolean oldBlocked = mBlockStart != 0;
        if (blocked) {
            long now = SystemClock.uptimeMillis();
            if (mBlockStart == 0) {
                mBlockStart = now;
            }
        } else {
            mBlockStart = 0;
        }

        if (oldBlocked != blocked) {
            MusicLog.i(TAG, "block state changed, block=" + blocked);
            if (mBlockListener != null) {
                mBlockListener.onBlockChanged(mId, blocked);
            }
            if (blocked && mStatistics != null) {
                mStatistics.markBlocked();
            }
        }
    }

    private void onPrepareSuccess() {
        MusicLog.i(TAG, "prepare success, id=" + mId);
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(mId);
        }
    }

    /**
     * Returns 0 once a candidate prepares, otherwise an error code: 4 for no id, 7 when
     * interrupted, a nonzero code from the strategy as is, 1 for no candidates, and 9, 8 or 1
     * after every candidate fails. The interrupt flag is checked between steps.
     */
    int prepareInternal() {
        if (mId == null) {
            return 4;
        }

        if (checkInterrupt()) {
            return 7;
        }

        int ret = 0;
        List<Playable> outList = new ArrayList<Playable>();
        if (mNextDownloader != null && TextUtils.equals(mId, mNextDownloader.getId())) {
            // Reuse the playables already fetched for the next song.
            List<Playable> tmpList = mNextDownloader.getPlayables();
            if (tmpList != null) {
                outList.addAll(tmpList);
            }
        }
        // A prefetch for another id, or an empty prefetch, falls back to asking the strategy.
        if (outList.isEmpty()) {
            boolean networkAllowed = mCallback.isNetworkAllowed();
            if (mStrategy.isRemote(mId)) {
                ret = mStrategy.getPlayable(mId, outList, networkAllowed);
                // A remote id that yields nothing while the network is active but not allowed is
                // reported as 9 rather than 1.
                if (ret == 0 && outList.isEmpty() && !networkAllowed
                        && mStrategy.isNetworkActive()) {
                    ret = 9;
                }
            } else {
                // Local source: never use the network.
                ret = mStrategy.getPlayable(mId, outList, false);
            }
        }
        if (ret != 0) {
            mStatistics.setState(5);
            return ret;
        }

        if (checkInterrupt()) {
            return 7;
        }

        // An empty list with ret 0 can still come from the strategy or from a null prefetch list.
        if (outList.isEmpty()) {
            mStatistics.setState(5);
            return 1;
        }

        boolean hasRemote = false;
        boolean networkForbidden = false;
        for (Playable playable : outList) {
            if (checkInterrupt()) {
                return 7;
            }
            // A candidate without a URI is counted as remote, so if all candidates fail the error
            // is 8 rather than 1.
            Uri uri = playable.getUri();
            if (uri == null) {
                hasRemote |= true;
                continue;
            }

            if (checkInterrupt()) {
                return 7;
            }

            boolean remote = isRemoteUri(uri);
            hasRemote |= remote;
            RequestInfo info = RequestInfo.create(mId, uri.toString(), playable.getExtra());
            // Only cacheable http/https sources use the proxy. When wrapUrl gives null and no
            // network is active, an existing cache file is played instead; otherwise the original
            // URI is kept.
            if (playable.shouldCache() && remote) {
                String url = mServer.wrapUrl(info);
                if (url != null) {
                    uri = Uri.parse(url);
                } else if (!mStrategy.isNetworkActive()) {
                    File f = mServer.getCacheFile(info);
                    if (f != null && f.exists()) {
                        uri = Uri.fromFile(f);
                    }
                }
            }
            // Reset before every candidate, so a failed prepare leaves the player usable for the
            // next one; the transport state restarts too.
            mPlayer.reset();
            mTransportState = TRANSPORT_NONE;
            try {
                mBitrate = playable.getBitrate();
                mPlayer.setDataSource(mContext, uri);
                mPlayer.prepare();
                long duration = mPlayer.getDuration();
                mStatistics.setUri(uri);
                mStatistics.setBitrate(mBitrate);
                mStatistics.markConnected(duration);
                // remote was computed from the URI before proxy wrapping, so local sources count
                // as fully transported at once, which lets prepareNext start the prefetch
                // immediately.
                if (!remote) {
                    onTransportCompletion(info, true); // 已在本地
                }
                // If playback has not begun when the checker first runs a second later, it stops
                // rescheduling; start() restarts it.
                mChecker = new BlockChecker();
                mChecker.start();
                return 0;
            } catch (SafeMediaPlayer.PrepareException e) {
                // An IO error while the network is active releases the proxy server, and flags
                // network-forbidden when the source is remote and network use is not allowed; the
                // loop then moves to the next candidate.
                if (e.mWhat == MediaPlayer.MEDIA_ERROR_UNKNOWN
                        && e.mExtra == MediaPlayer.MEDIA_ERROR_IO
                        && mStrategy.isNetworkActive()) {
                    if (!mCallback.isNetworkAllowed() && isRemoteUri(uri)) {
                        networkForbidden = true;
                    }
                    mServer.release();
                }
                MusicLog.w(TAG, "uri=" + uri, e);
            } catch (IllegalArgumentException e) {
                MusicLog.w(TAG, "uri=" + uri, e);
            } catch (SecurityException e) {
                MusicLog.w(TAG, "uri=" + uri, e);
            } catch (IllegalStateException e) {
                MusicLog.w(TAG, "uri=" + uri, e);
            } catch (IOException e) {
                MusicLog.w(TAG, "uri=" + uri, e);
            } catch (InterruptedException e) {
                MusicLog.w(TAG, "uri=" + uri, e);
                return 7;
            }
        }
        // interruptPrepare wakes the media player's prepare, which then fails like a bad candidate
        if (checkInterrupt()) {
            return 7;
        }
        // When the loop runs out of candidates, 9 takes precedence over 8, and 8 over 1.
        mStatistics.setState(6);
        int errorCode = 1;
        if (networkForbidden) {
            errorCode = 9;
        } else if (hasRemote) {
            errorCode = 8;
        }
        return errorCode;
    }

    private boolean checkInterrupt() {
        synchronized (mPrepareLock) {
            if (mInterruptPrepare) {
                return true;
            }
            return false;
        }
    }

    /**
     * Fades in only in mode 0 and only when resuming from a position past 0: volume drops to 0,
     * playback starts, and then it ramps to mVolumeMaxPercent over about a second on this thread.
     * start() also re-marks the checker and restarts its polling.
     */
    @Override
    public void start() {
        if (!mPlayer.isPlaying()) {
            boolean needFade =
                mFadeMode == 0 && mPlayer.getCurrentPosition() > 0;
            if (needFade) {
                mPlayer.setVolume(0);
            }
            mPlayer.start();
            if (mChecker != null) {
                mChecker.start();
            }
            if (mStatistics != null) {
                mStatistics.markPlay();
            }
            if (needFade) {
                fadeVolumeTo(0, mVolumeMaxPercent, FADE_IN_TIME);
            }
        }
    }

    /**
     * mTempBlock hides the roughly 500 ms fade-out from isPlaying() callers; the checker is paused
     * afterwards.
     */
    @Override
    public void pause() {
        mTempBlock = true;
        fadeToPause();
        mTempBlock = false;
        if (mChecker != null) {
            mChecker.pause();
        }
        if (mStatistics != null) {
            mStatistics.markPause();
        }
    }

    /**
     * Volume is restored after pausing, so a later start from position 0, or after the fade mode
     * changes, plays at full level.
     */
    private void fadeToPause() {
        if (mFadeMode == 0) {
            fadeVolumeTo(mVolumeMaxPercent, 0f, FADE_OUT_TIME);
        }
        mPlayer.pause();
        if (mFadeMode == 0) {
            mPlayer.setVolume(mVolumeMaxPercent);
        }
    }

    /**
     * Eases the volume over fade steps of FADE_INTERVAL each: rising uses (i/fade)^2, slow at
     * first; falling uses 1-(1-i/fade)^2, fast at first. Example: fade 50 from 1 to 0 gives 0.25
     * at i=25. Nothing happens when start equals end, and interrupted sleeps are ignored.
     */
    private void fadeVolumeTo(float start, float end, int fade) {
        float startV = start;
        float deltaV = end - start;
        if (deltaV != 0) {
            float endV = end;
            float percentV;
            float baseV;
            for (int i = 1; i < fade + 1; i++) {
                if (deltaV > 0) {
                    if (startV >= endV) {
                        break;
                    }
                    baseV = i / (float) fade;
                    percentV = baseV * baseV;

                } else {
                    if (startV <= endV) {
                        break;
                    }
                    baseV = i / (float) fade;
                    percentV = 1 - (1 - baseV) * (1 - baseV);
                }

                startV = start + percentV * deltaV;
                mPlayer.setVolume(startV);
                try {
                    Thread.sleep(FADE_INTERVAL);
                } catch (InterruptedException e) {
                }
            }
            // Float rounding can leave start + 1 x delta slightly off end, so the exact target is
            // set once more.
            if (startV != end) {
                mPlayer.setVolume(end);
                try {
                    Thread.sleep(FADE_INTERVAL);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * A stop while audio is actually playing is recorded as a user skip after the fade-out; the
     * statistics are then closed and dropped before the per-song reset.
     */
    @Override
    public void stop() {
        boolean skip = false;
        if (mPlayer.isPlaying()) {
            skip = true;
            mTempBlock = true;
            fadeToPause();
            mTempBlock = false;
        }

        mPlayer.stop();
        if (mStatistics != null) {
            if (skip) {
                mStatistics.markUserSkip();
            }
            mStatistics.stop();
            mStatistics = null;
        }
        clear();
    }

    @Override
    public void release() {
        mServer.release();
        mPlayer.release();
        clear();
    }

    @Override
    public void seekTo(int msec) {
        // Remembered so getPosition reports the target while the seek is pending.
        mSeekTo = msec;
        mPlayer.seekTo(msec);
    }

    @Override
    public void abandonNext() {
        MusicLog.i(TAG, "abandon next");
        if (mNextDownloader != null) {
            mNextDownloader.abandon();
        }
    }

    /**
     * Prefetching happens only while the proxy server is listening. Any previous downloader is
     * dropped. If the current transport already finished, the prefetch starts now; otherwise
     * onTransportCompletion starts or abandons it.
     */
    @Override
    public void prepareNext(String id) {
        MusicLog.i(TAG, "prepare next, id=" + id);
        if (mNextDownloader != null) {
            mNextDownloader.abandon();
        }
        if (mServer.isListening()) {
            mNextDownloader = new HttpGetTouch(id, mStrategy, mCallback, mServer);
            if (mTransportState != TRANSPORT_NONE) {
                mNextDownloader.start();
            }
        }
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public boolean isPlaying() {
        // Reports false during fades even though the player is still running.
        return !mTempBlock && mPlayer.isPlaying();
    }

    @Override
    public String getDataSource() {
        return mId;
    }

    @Override
    public boolean hasDataSource() {
        return mId != null;
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getPosition() {
        return mSeekTo != -1 ? mSeekTo : mPlayer.getCurrentPosition();
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public float getBufferedPercent() {
        // Converts the player's 0 to 100 value to a fraction, e.g. 50 becomes 0.5.
        return mBufferPercent / 100f;
    }

    @Override
    public boolean isBlocked() {
        return mBlockStart > 0 || mPrepareState == PREPARE_IN_PROCESS;
    }

    @Override
    public boolean adjustVolume(boolean up) {
        return false;
    }

    /**
     * The flag is set only while a prepare is running, so an interrupt issued before prepare() is
     * lost, since prepare() also clears it; the player's own blocking prepare is woken either way.
     */
    @Override
    public void interruptPrepare() {
        synchronized (mPrepareLock) {
            if (mPrepareState == PREPARE_IN_PROCESS) {
                mInterruptPrepare = true;
            }
        }
        mPlayer.interruptPrepare();
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setOnCompletedListener(OnCompletedListener listener) {
        mCompletedListener = listener;
    }

    @Override
    public void setOnBlockChangedListener(OnBlockChangedListener listener) {
        mBlockListener = listener;
    }

    @Override
    public void setOnSeekedListener(OnSeekedListener listener) {
        mSeekListener = listener;
    }

    @Override
    public void setOnPreparedListener(AudioPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * The listener receives the id before clear() drops all per-song state.
     */
    void onError(int what, int msg, String id, ErrorInfo error) {
        MusicLog.e(TAG, "play error: what=" + what + ", msg=" + msg + ", id=" + id);
        if (mErrorListener != null) {
            mErrorListener.onError(id, what, msg, error);
        }
        clear();
    }

    void onCompletion() {
        MusicLog.i(TAG, "play completion, id=" + mId);
        if (mCompletedListener != null) {
            mCompletedListener.onCompleted(mId);
        }
        clear();
    }

    /**
     * Only the http and https schemes count as remote, compared without case; a null scheme yields
     * false.
     */
    static boolean isRemoteUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Runs on the executor and ignores transports of other ids, such as prefetches. A failure
     * while blocked becomes an error only after a long stall. Example: blocked 9000 ms with no
     * active network passes the 8000 ms limit; with a network it must exceed 32000 ms. The code is
     * 6 if network use is allowed and 9 if not.
     */
    void onTransportCompletion(final RequestInfo info, final boolean success) {
        MusicLog.i(TAG, "transport completed, id=" + info.mId + ", success=" + success);
        if (TextUtils.equals(info.mId, mId)) {
            mTransportState = success ? TRANSPORT_SUCCESS : TRANSPORT_ERROR;
            if (mNextDownloader != null) {
                if (success) {
                    mNextDownloader.start();
                } else {
                    mNextDownloader.abandon();
                }
            }
            if (!success && isBlocked()) {
                long blockTime = SystemClock.uptimeMillis() - mBlockStart;
                if (blockTime > PREPARE_TIMEOUT
                        || (blockTime > 8000 && !mStrategy.isNetworkActive())) {
                    MusicLog.e(TAG, "transport failed, id=" + mId);
                    if (mCallback.isNetworkAllowed()) {
                        onError(Integer.MAX_VALUE, 6, mId,
                                getErrorInfo());
                    } else {
                        onError(Integer.MAX_VALUE, 9, mId,
                                getErrorInfo());
                    }
                }
            }
        }
    }

    private ErrorInfo getErrorInfo() {
        return new ErrorInfo(getPosition(), getDuration());
    }

    /**
     * Polls once a second on mExecutor: start() records a position and time and schedules a run,
     * and each check schedules the next run until it stops.
     */
    final class BlockChecker implements Runnable {

        private long mMarkPosition;
        private long mMarkTime;

        public void start() {
            mMarkPosition = mPlayer.getCurrentPosition();
            mMarkTime = SystemClock.uptimeMillis();
            next();
        }

        private void next() {
            mExecutor.schedule(this, 1000, TimeUnit.MILLISECONDS);
        }

        public void pause() {
            mMarkTime = 0;
        }

        @Override
        public void run() {
            check();
        }

        /**
         * Polling stops without rescheduling when paused (mark time 0), when the player is not
         * playing, or when buffering reached 100%, which also clears any block.
         */
        private void check() {
            if (mMarkTime == 0) {
                MusicLog.d(TAG, "checker cancel");
                return;
            }
            if (!mPlayer.isPlaying()) {
                MusicLog.d(TAG, "checker pause");
                return;
            }
            if (mBufferPercent >= 100) {
                MusicLog.d(TAG, "checker success");
                changeBlock(false);
                return;
            }
            // Example: position 30000 at 1000 ms and still 30000 at 2000 ms reports a block; 31000
            // clears it. Runs less than 100 ms apart only update the marks.
            long prevPos = mMarkPosition;
            long prevTime = mMarkTime;
            mMarkPosition = mPlayer.getCurrentPosition();
            mMarkTime = SystemClock.uptimeMillis();
            if (mMarkTime - prevTime > 100) {
                // blocked when the position has not moved since the last check
                changeBlock(prevPos == mMarkPosition);
            }
            next();
        }
    }

    final class MediaPlayerListener
            implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnCompletionListener {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mSeekListener != null) {
                mSeekListener.onSeeked(mId, mSeekTo, true);
            }
            mSeekTo = -1;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
        }

        @Override
        public synchronized void onBufferingUpdate(MediaPlayer mp, int percent) {
            mBufferPercent = percent;
        }

        /**
         * The MEDIA_ERROR_UNKNOWN extras -107 and Integer.MIN_VALUE are remapped to (MAX_VALUE,
         * 3). Returning true tells MediaPlayer the error was handled, so it does not also call
         * onCompletion.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                if (extra == -107
                        || extra == Integer.MIN_VALUE) {
                    what = Integer.MAX_VALUE;
                    extra = 3;
                }
            }
            RemoteProxyPlayer.this.onError(what, extra, mId, getErrorInfo());
            return true;
        }

        /**
         * When a remote source is playing, network use is not allowed and a network is active, an
         * end more than 10 s before the duration counts as error 9. Example: duration 200000 and
         * position 120000 differ by 80000, so error 9 is raised.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mPlayer.isRemoteUriSet() && !mCallback.isNetworkAllowed()
                    && mStrategy.isNetworkActive()) {
                int pos = mPlayer.getCurrentPosition();
                int max = mPlayer.getDuration();
                if (max > 0 && Math.abs(max - pos) > 10 * 1000) {
                    RemoteProxyPlayer.this.onError(Integer.MAX_VALUE, 9, mId,
                            getErrorInfo());
                    return;
                }
            }
            RemoteProxyPlayer.this.onCompletion();
        }
    }

    /**
     * Passes calls to the configured callback, with two changes: copy paths are given only for the
     * current id, so prefetched songs are not copied, and transport results are also posted to the
     * executor for this player.
     */
    final class ProxyServerCallbackWrap implements ProxyServerCallback {

        private final ProxyServerCallback mCallback;

        ProxyServerCallbackWrap(ProxyServerCallback callback) {
            mCallback = callback;
        }

        @Override
        public String getCacheName(RequestInfo info) {
            return mCallback.getCacheName(info);
        }

        @Override
        public String getCopyPath(RequestInfo info) {
            if (TextUtils.equals(info.mId, mId)) { // copy current
                return mCallback.getCopyPath(info);
            }
            return null;
        }

        @Override
        public boolean isNetworkAllowed() {
            return mCallback.isNetworkAllowed();
        }

        @Override
        public void onTransportCompletion(final RequestInfo info, final boolean success,
                final File target) {
            mCallback.onTransportCompletion(info, success, target);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    RemoteProxyPlayer.this.onTransportCompletion(info, success);
                }
            });
        }
    }

    public final static class PlayerConfig {
        /**
         * stat: 必须由外部传入
         */
        public PlayStatistics.StatUploader mUploader;
        /**
         * 播放策略: 必须由外部传入
         */
        public PlayerStrategy mStrategy;
        /**
         * 控制是否使用高品音质: 可选
         */
        public boolean mUseHiFi;
        /**
         * Passed to SafeMediaPlayer; check() does not require it.
         */
        public IMediaPlayer mLivePlayer;
        /**
         * 指定缓存文件夹: 必须由外部传入
         */
        public File mCacheDir;
        /**
         * 指定代理服务器端口: 必须由外部传入
         */
        public int mPort;
        /**
         * 回调: 必须由外部传入
         */
        public ProxyServerCallback mCallback;

        /**
         * 最大缓存数量: 必须由外部传入
         */
        public int mMaxCacheNum;
        /**
         * 最大缓存容量: 必须由外部传入
         */
        public long mMaxCacheSize;

        /**
         * Fails fast on missing required fields. The limits are inclusive: port 3000, 100 entries
         * and exactly 1024^3 bytes all pass.
         */
        public void check() throws RuntimeException {
            if (mStrategy == null || mUploader == null || mCallback == null) {
                throw new NullPointerException("strategy=" + mStrategy + ", uploader=" + mUploader
                        + ", callback=" + mCallback);
            }
            if (mCacheDir == null) {
                throw new NullPointerException("cache dir is null");
            }
            if (mPort < 3000) {
                throw new IllegalArgumentException("port must be greater than 3000");
            }
            if (mMaxCacheNum > 100) {
                throw new IllegalArgumentException("max cache num must be less than 100");
            }
            if (mMaxCacheSize > 1024 * 1024 * 1024) {
                throw new IllegalArgumentException("max cache size must be less than 1G");
            }
        }
    }

    @Override
    public void setVolumeFadeMode(int mode) {
        // 0 enables fades in start and pause; any other value turns them off.
        mFadeMode = mode;
    }

    /**
     * Clamps to [0, 1], so 1.5 becomes 1, and fades from the player's current volume over about a
     * second only when the value changes.
     */
    @Override
    public void setVolumeMaxPercent(float percent) {
        float maxVolume = Numbers.clamp(percent, 0, 1);
        if (mVolumeMaxPercent != maxVolume) {
            mVolumeMaxPercent = maxVolume;
            fadeVolumeTo(mPlayer.getVolume(), maxVolume, FADE_IN_TIME);
        }
    }
}
