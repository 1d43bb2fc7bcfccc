/*
 * Defines the player contract used by AsyncAudioPlayer and the players it wraps: command methods,
 * state queries, and five listener interfaces whose callbacks carry the string id of the source
 * they concern. It also holds the numeric result and error codes, the volume fade modes, and the
 * PlayerStrategy and Playable types through which a source id turns into candidate URIs.
 * HttpGetTouch, for example, asks PlayerStrategy.getPlayable for an id's Playables and treats any
 * result other than OK as failure.
 */
package com.xiaomi.music.asyncplayer;

import android.net.Uri;

import java.util.List;

public interface AudioPlayer {

    /**
     * success
     */
    public static final int OK = 0;

    /**
     * file deleted, or disk(sdcard) failed, or internal error
     */
    public static final int CODE_FILE_NOT_FOUND = 0x1;

    /**
     * can't decompress the file, or unsupported format, or file broken
     */
    public static final int CODE_UNSUPPORT_FORMAT = 0x2;

    /**
     * system error, such as can't alloc decoder instance, or increase volume
     * failed, etc.
     */
    public static final int CODE_SYSTEM_UNKNOWN = 0x3;

    /**
     * engine stautus error, call event in a invalid status
     */
    public static final int CODE_SOUCE_NOT_SET = 0x4;

    /**
     * such as invalid url
     */
    public static final int CODE_INVALID_SOURCE = 0x5;

    /**
     * such as network timeout, remote file not found
     */
    public static final int CODE_NETWORK_ERROR = 0x6;

    public static final int CODE_USER_INTERRUPTTED = 0x7;

    public static final int CODE_ONLINE_FILE_NOT_FOUND = 0x8;

    /**
     * 本次播放需要联网
     */
    public static final int CODE_NETWORK_DISALLOW = 0x9;

    /**
     * META 信息未找到
     */
    public static final int CODE_META_NOT_FOUND = 0xa;

    /**
     * Set at Integer.MAX_VALUE, far above the small codes 0x1 to 0xa, so the two never clash.
     */
    public static final int ERR_CUSTOM = Integer.MAX_VALUE;

    interface OnBlockChangedListener {
        void onBlockChanged(String id, boolean isBlocked);
    }

    /**
     * Values for setVolumeFadeMode; AsyncAudioPlayer queues that call as a TYPE_FADE_MODE command.
     */
    public static final int FADE_MODE_NORMAL = 0;

    /*
     * 立即生效
     */
    public static final int FADE_MODE_IMMEDIATELY = 1;

    void setVolumeFadeMode(int mode);

    void setVolumeMaxPercent(float percent);

    interface OnCompletedListener {
        void onCompleted(String id);
    }

    class ErrorInfo {
        public final int mPosition;
        public final int mDuration;

        /**
         * Protected, so only subclasses or classes in this package can build an ErrorInfo; both
         * fields are final once set.
         */
        protected ErrorInfo(int position, int duration) {
            mPosition = position;
            mDuration = duration;
        }
    }

    interface OnErrorListener {
        void onError(String id, int what, int extra, ErrorInfo errorInfo);
    }

    interface OnPreparedListener {
        void onPrepared(String id);
    }

    public interface PlayerStrategy {
        boolean isRemote(String url);

        boolean isNetworkActive();

        /**
         * Fills the list passed in and returns a code; HttpGetTouch tries the filled Playables in
         * list order.
         */
        int getPlayable(String id, List<Playable> playables, boolean isNetworkAllowed);

        MetaInfo getMetaInfo(String id);

    }

    public static class MetaInfo {
        public final String mTitle;
        public final String mArtist;
        public final String mAlbum;
        public final String mFileName;

        public MetaInfo(String title, String artist, String album, String fileName) {
            mTitle = title;
            mArtist = artist;
            mAlbum = album;
            mFileName = fileName;
        }
    }

    /**
     * The position is a long though seekTo takes an int; AsyncAudioPlayer compares it with its int
     * target by widening.
     */
    interface OnSeekedListener {
        void onSeeked(String id, long msec, boolean isSuccessed);
    }

    public interface Playable {
        /**
         * HttpGetTouch skips a Playable whose URI is null.
         */
        Uri getUri();

        int getBitrate();

        String getExtra();

        boolean needNetwork();

        boolean shouldCache();
    }

    void abandonNext();

    boolean adjustVolume(boolean shouldIncrease);

    int getAudioSessionId();

    float getBufferedPercent();

    int getPosition();

    int getDuration();

    String getDataSource();

    boolean hasDataSource();

    int getBitrate();

    boolean isBlocked();

    boolean isPlaying();

    /**
     * AsyncAudioPlayer calls this directly on the wrapped player, before queuing setDataSource or
     * stop.
     */
    void interruptPrepare();

    void pause();

    void prepare();

    void prepareNext(String id);

    void release();

    void seekTo(int msec);

    void setDataSource(String id, Object attachment);

    void setOnBlockChangedListener(OnBlockChangedListener l);

    void setOnCompletedListener(OnCompletedListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnPreparedListener(OnPreparedListener l);

    void setOnSeekedListener(OnSeekedListener l);

    void start();

    void stop();

}
