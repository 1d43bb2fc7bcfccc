/*
 * Each call goes to the live player or to the platform MediaPlayer, picked per source by
 * setDataSource and remembered in mUseLive until reset. One inner Listener is registered with both
 * players and forwards their events to the listeners set here, so callers see a single set of
 * callbacks whichever player runs. The volume is kept here and reapplied to whichever player takes
 * each new source. Calls follow the usual player order: setDataSource, prepare, then start, pause,
 * seekTo or stop, with reset before a new source and release at the end.
 */
package com.xiaomi.music.asyncplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.xiaomi.music.ffmpeg.IMediaPlayer;

import java.io.IOException;

/**
 * One player over two: sources that the live player takes (isAppropriate, e.g. ".m3u8") go to it,
 * all others to an android.media.MediaPlayer. prepare() starts preparing and returns; the end is
 * reported to the prepared or error listener.
 */
class PlayerProxy {

    private final Context mContext;
    private final IMediaPlayer mLivePlayer;
    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * True only from a setDataSource that chose the live player until the next reset; every
     * delegating method reads it.
     */
    private boolean mUseLive;
    /**
     * Kept so a later source starts at the last volume set.
     */
    private float mVolume = 1.0f;

    /**
     * Registered with both players, so the listener fields below can change at any time without
     * registering again.
     */
    private final Listener mListener = new Listener();
    private MediaPlayer.OnPreparedListener mPreparedListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private MediaPlayer.OnBufferingUpdateListener mBufferingListener;
    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener;
    private MediaPlayer.OnCompletionListener mCompletionListener;

    /**
     * useHiFi asks for the best quality output; the platform player here has no such switch.
     */
    public PlayerProxy(Context context, IMediaPlayer livePlayer, boolean useHiFi) {
        mContext = context;
        mLivePlayer = livePlayer;
        mMediaPlayer.setOnPreparedListener(mListener);
        mMediaPlayer.setOnErrorListener(mListener);
        mMediaPlayer.setOnBufferingUpdateListener(mListener);
        mMediaPlayer.setOnSeekCompleteListener(mListener);
        mMediaPlayer.setOnCompletionListener(mListener);
        // With no live player mUseLive can never become true, so each source goes to the platform
        // player. The live player gets no seek listener; seekTo reports for it.
        if (mLivePlayer != null) {
            mLivePlayer.setOnPreparedListener(mListener);
            mLivePlayer.setOnErrorListener(mListener);
            mLivePlayer.setOnBufferingUpdateListener(mListener);
            mLivePlayer.setOnCompletionListener(mListener);
        }
    }

    static boolean isRemoteUri(Uri uri) {
        return RemoteProxyPlayer.isRemoteUri(uri);
    }

    /**
     * A source that can't be opened throws IllegalArgumentException.
     */
    public void setDataSource(Context context, Uri uri) {
        // The check uses the constructor's context while the source is set with the caller's; a
        // uri the live player declines goes to the platform player.
        mUseLive = mLivePlayer != null && mLivePlayer.isAppropriate(mContext, uri);
        try {
            if (mUseLive) {
                mLivePlayer.setDataSource(context, uri);
            } else {
                mMediaPlayer.setDataSource(context, uri);
            }
        } catch (IOException e) {
            // Wrapped so callers catch one unchecked exception; mUseLive already holds the new
            // choice even when this throws.
            throw new IllegalArgumentException(e);
        }
        // Reapplied because the chosen player may not have had this volume yet.
        setVolume(mVolume);
    }

    public void prepare() throws IOException, InterruptedException {
        if (mUseLive) {
            mLivePlayer.prepare();
        } else {
            // Returns at once; the result arrives as onPrepared or onError through mListener.
            mMediaPlayer.prepareAsync();
        }
    }

    public void start() {
        if (mUseLive) {
            mLivePlayer.start();
        } else {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mUseLive) {
            mLivePlayer.pause();
        } else {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        if (mUseLive) {
            mLivePlayer.stop();
        } else {
            mMediaPlayer.stop();
        }
    }

    public void release() {
        // Both players are released whichever one was in use.
        if (mLivePlayer != null) {
            mLivePlayer.release();
        }
        mMediaPlayer.release();
    }

    public void reset() {
        if (mUseLive) {
            mLivePlayer.reset();
        } else {
            mMediaPlayer.reset();
        }
        // Cleared so the next setDataSource chooses again.
        mUseLive = false;
    }

    /**
     * The live player reports no seek completion, so it is reported once its seek returns.
     */
    public void seekTo(long msec) {
        if (mUseLive) {
            mLivePlayer.seekTo((int) msec);
            // Passes null as the player, since no MediaPlayer raised this event.
            mListener.onSeekComplete(null);
        } else {
            mMediaPlayer.seekTo((int) msec);
        }
    }

    public int getDuration() {
        return mUseLive ? mLivePlayer.getDuration() : mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mUseLive ? mLivePlayer.getCurrentPosition() : mMediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mUseLive ? mLivePlayer.isPlaying() : mMediaPlayer.isPlaying();
    }

    public int getAudioSessionId() {
        // The live player has no audio session here, so 0 is returned for it.
        return mUseLive ? 0 : mMediaPlayer.getAudioSessionId();
    }

    public void setVolume(float volume) {
        // Stored first, so the value holds even before any source is set.
        mVolume = volume;
        if (mUseLive) {
            mLivePlayer.setVolume(volume);
        } else {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return mVolume;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mPreparedListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mErrorListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mBufferingListener = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        mSeekCompleteListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mCompletionListener = l;
    }

    /**
     * Hands both players' events on to the listeners set here.
     */
    private final class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnCompletionListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mPreparedListener != null) {
                mPreparedListener.onPrepared(mp);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // With no error listener this returns false, meaning unhandled; the platform
            // MediaPlayer then calls onCompletion, which is forwarded below.
            return mErrorListener != null && mErrorListener.onError(mp, what, extra);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mBufferingListener != null) {
                mBufferingListener.onBufferingUpdate(mp, percent);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mSeekCompleteListener != null) {
                mSeekCompleteListener.onSeekComplete(mp);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mCompletionListener != null) {
                mCompletionListener.onCompletion(mp);
            }
        }
    }
}
