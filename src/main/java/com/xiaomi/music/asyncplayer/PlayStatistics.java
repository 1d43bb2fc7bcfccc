package com.xiaomi.music.asyncplayer;

import android.net.Uri;
import android.os.SystemClock;

import com.xiaomi.music.model.Status;
import com.xiaomi.music.util.MusicLog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * class used to trace a playing request.
 * 
 */
public class PlayStatistics {

    static final String TAG = "PlayStatistics";

    // Time to judge play successfully
    private static final long TIME_PLAY_SUCCESS = 60 * 1000L;

    private final Status mStatus;
    private final ScheduledExecutorService mWorker;

    private final StatUploader mUploader;

    /**
     * inner interface to upload tracing status
     */
    public interface StatUploader {
        /**
         * Post status
         * 
         * @param status AudioPlayer status
         */
        void postStatus(Status status);
    }

    /**
     * constructor of {@link PlayStatistics}
     * 
     * @param id id of the playing tape
     * @param worker work thread that used to handle deferred operation
     * @param uploader status uploader
     */
    public PlayStatistics(String id, ScheduledExecutorService worker, StatUploader uploader) {
        mStatus = new Status(id);
        mWorker = worker;
        mUploader = uploader;
    }

    /**
     * get snap shot of current status
     * 
     * @param finalState final state of AudioPlayer
     * @return snap short of AudioPlayer {@link Status} object
     */
    public Status snapShot(int finalState) {
        return new Status(mStatus, finalState);
    }

    /**
     * Set AudioPlayer state
     * 
     * @param state state of AUdioPlayer
     */
    public void setState(int state) {
        mStatus.mState = state;
    }

    /**
     * Set URI of AudioPlayer
     * 
     * @param uri of AudioPlayer {@link Uri}
     */
    public void setUri(Uri uri) {
        mStatus.mUri = uri;
    }

    /**
     * Set bitrate of current song.
     * 
     * @param bitrate bitrate of current song.
     */
    public void setBitrate(int bitrate) {
        mStatus.mBitrate = bitrate;
    }

    public void setAttachment(Object attachment) {
        mStatus.mAttachment = attachment;
    }
    
    public void setMetaInfo(AudioPlayer.MetaInfo info) {
        mStatus.mSongInfo.mName = info.mTitle;
        mStatus.mSongInfo.mArtist = info.mArtist;
        mStatus.mSongInfo.mAlbum = info.mAlbum;
    }

    /**
     * Mark play status as connected.
     * 
     * @param duration duration in millisecond of current playing tape.
     */
    public void markConnected(long duration) {
        MusicLog.d(TAG, "Mark connected, id=" + mStatus.mId);
        // The +1 keeps the connect time at least 1 ms even when connecting in the same millisecond
        // as init; e.g. init 1000, now 1250 gives 251.
        mStatus.mConnectTimeInMs = SystemClock.uptimeMillis() - mStatus.mInitTimeInMs + 1;
        mStatus.mTotalDurationInMs = duration;
    }

    /**
     * Mark play status as playing.
     */
    public void markPlay() {
        // markPause resets this to 0, never -1, so state 2 is posted only for the first play after
        // construction.
        if (mStatus.mLastPlayTime == -1) {
            MusicLog.i(TAG, "Mark play, id=" + mStatus.mId);
            mUploader.postStatus(snapShot(2));
        }
        mStatus.mLastPlayTime = SystemClock.uptimeMillis();
        ScheduledFuture<?> previous = mFuture;
        if (previous != null) {
            previous.cancel(false);
        }
        // Runs the check at once in case 60 s of play has already accumulated; otherwise it
        // reschedules itself on the worker.
        Checker checker = new Checker();
        mChecker = checker;
        checker.run();
    }

    /**
     * Mark play status as paused
     */
    public void markPause() {
        // 0 or -1 means no running play segment, so a second pause, or a pause before any play,
        // adds nothing.
        if (mStatus.mLastPlayTime > 0) {
            mStatus.mPlayDurationInMs += SystemClock.uptimeMillis() - mStatus.mLastPlayTime;
            mStatus.mLastPlayTime = 0;
        }
    }

    /**
     * Mark there is a block event occurs.
     */
    public void markBlocked() {
        ++mStatus.mBlockCount;
    }

    /**
     * Mark that user skip to next tape.
     */
    public void markUserSkip() {
        mStatus.mUserSkip = true;
    }

    /**
     * Mark that user stops to play.
     */
    public void stop() {
        // Stay time counts from init regardless of pauses; markPause then folds the running
        // segment into the play duration before the snapshot.
        mStatus.mStayTimeInMs = SystemClock.uptimeMillis() - mStatus.mInitTimeInMs;
        markPause();
        // Read once into a local because Checker reassigns mFuture from the worker thread.
        mChecker = null;
        ScheduledFuture<?> future = mFuture;
        if (future != null) {
            future.cancel(true);
        }
        MusicLog.i(TAG, "Stop to play, id=" + mStatus.mId);
        // an unchanged initial state (0) is reported as state 4
        int finalState = mStatus.mState != 0 ? mStatus.mState
                : 4;
        mUploader.postStatus(snapShot(finalState));
    }

    private ScheduledFuture<?> mFuture;

    private volatile Checker mChecker;

    private volatile boolean mSuccessPosted;

    class Checker implements Runnable {
        @Override
        public void run() {
            // E.g. 45000 ms played leaves 15000, so the next check runs 15 s later; if play was
            // paused meanwhile, that check reschedules again.
            if (this != mChecker || mSuccessPosted) {
                return;
            }
            long remain = TIME_PLAY_SUCCESS - mStatus.getAleadyPlayDurationInMs();
            if (remain <= 0) {
                mSuccessPosted = true;
                MusicLog.i(TAG, "Play successfully, id=" + mStatus.mId);
                mUploader.postStatus(snapShot(3));
            } else {
                mFuture = mWorker.schedule(this, remain, TimeUnit.MILLISECONDS);
            }
        }
    }
}
