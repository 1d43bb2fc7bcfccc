/*
 * Records playback log data for one item: an id, a state code, a URI, bitrate, skip and block
 * counts, timings and the song's name, album and artist. All timings use
 * SystemClock.uptimeMillis(). Building a copy with a new state folds the time elapsed so far into
 * the copy's play and stay durations, so each copy is a snapshot of the original at the moment of
 * copying.
 */
package com.xiaomi.music.model;

import android.net.Uri;
import android.os.SystemClock;

public class Status {

    /**
     * State codes kept in mState; toString prints this value under the label err.
     */
    public static final int STATE_NORMAL = 0;

    public static final int STATE_CONNECTED = 1;

    public static final int STATE_PLAY_START = 2;

    public static final int STATE_PLAY_SUCCESS = 3;

    public static final int STATE_PLAY_END = 4;

    public static final int STATE_DATA_BLANK = 5;

    public static final int STATE_DATA_INVALID = 6;

    public static final int STATE_OTHER = 7;

    // object id
    public final String mId;

    // object init time
    public final long mInitTimeInMs;

    public Uri mUri;

    public int mState;

    public int mBitrate;

    public boolean mUserSkip;

    public int mBlockCount;

    public long mConnectTimeInMs;

    public long mPlayDurationInMs;

    public long mStayTimeInMs;

    public boolean mIsBaidu;

    public SongLogInfo mSongInfo;

    public long mLastPlayTime;

    public Object mAttachment;

    public long mTotalDurationInMs;

    /**
     * Starts with mLastPlayTime at -1, meaning no play interval is running, so
     * getAleadyPlayDurationInMs adds nothing until a caller sets a positive start time.
     */
    public Status(String id) {
        mSongInfo = new SongLogInfo();
        mLastPlayTime = -1;
        mId = id;
        mInitTimeInMs = SystemClock.uptimeMillis();
    }

    /**
     * Keeps the original id and init time, so stay time is still measured from when the first
     * Status in the chain was built. mPlayDurationInMs and mStayTimeInMs take the values computed
     * at the moment of copying. SongLogInfo is copied into a new object, while mAttachment is the
     * same reference.
     */
    public Status(Status status, int newState) {
        mId = status.mId;
        mInitTimeInMs = status.mInitTimeInMs;
        mUri = status.mUri;
        mState = newState;
        mBitrate = status.mBitrate;

        mUserSkip = status.mUserSkip;
        mBlockCount = status.mBlockCount;
        mConnectTimeInMs = status.mConnectTimeInMs;
        mLastPlayTime = status.mLastPlayTime;
        mSongInfo = new SongLogInfo();
        mSongInfo.set(status.mSongInfo);
        mPlayDurationInMs = status.getAleadyPlayDurationInMs();
        mStayTimeInMs = status.getAleadyStayTimeInMs();
        mTotalDurationInMs = status.mTotalDurationInMs;
        mAttachment = status.mAttachment;
    }

    /**
     * Adds the open interval since mLastPlayTime to the stored total only when mLastPlayTime is
     * positive; for example, a stored 5000, mLastPlayTime 10000 and now 12000 give 7000. With -1
     * it returns the stored total unchanged.
     */
    public long getAleadyPlayDurationInMs() {
        long duration = mPlayDurationInMs;
        long currentTimeInMs = SystemClock.uptimeMillis();
        if (mLastPlayTime > 0) {
            duration += (currentTimeInMs - mLastPlayTime);
        }
        return duration;
    }

    /**
     * Uptime elapsed since the first Status in the copy chain was constructed.
     */
    public long getAleadyStayTimeInMs() {
         return SystemClock.uptimeMillis() - mInitTimeInMs;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("\nid=").append(mId).append("\n")
                .append("uri=").append(mUri).append("\n")
                .append("err=").append(mState).append("\n")
                .append("bitrate=").append(mBitrate).append("\n")
                .append("user skip=").append(mUserSkip).append("\n")
                .append("block count=").append(mBlockCount).append("\n")
                .append("connect time=").append(mConnectTimeInMs).append("\n")
                .append("play duration=").append(mPlayDurationInMs).append("\n")
                .append("stay time=").append(mStayTimeInMs).append("\n")
                .append("is baidu=").append(mIsBaidu).append("\n")
                .append("song info=").append(mSongInfo.toString());
        return builder.toString();
    }

    public static class SongLogInfo {
        public String mName;

        public String mAlbum;

        public String mArtist;

        public void set(SongLogInfo source) {
            mName = source.mName;
            mAlbum = source.mAlbum;
            mArtist = source.mArtist;
        }

        /**
         * Fields are appended with no separator between them, for example [name=Aartist=Balbum=C];
         * a null field prints as null.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder
                    .append("[")
                    .append("name=").append(mName)
                    .append("artist=").append(mArtist)
                    .append("album=").append(mAlbum)
                    .append("]");
            return builder.toString();
        }
    }

}
