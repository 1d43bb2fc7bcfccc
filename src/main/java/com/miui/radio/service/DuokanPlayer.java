/*
 * Adapts a com.duokan.MediaPlayer to the app's IMediaPlayer interface, with a special pause path
 * for sources whose URI path ends in ".m3u8". For such sources, pause stops and rebuilds the
 * player and sets mPaused; the next start sets the saved URI as the data source again and prepares
 * synchronously before starting. Other sources use the native pause. Listeners are wrapped and
 * kept in fields so reset can attach them to each new player instance. The wrappers pass null
 * instead of an android.media.MediaPlayer, so callers must not use that argument.
 */
package com.miui.radio.service;

import android.content.Context;
import android.net.Uri;

import com.duokan.MediaPlayer;
import com.miui.radio.utils.ApplicationHelper;
import com.xiaomi.music.ffmpeg.IMediaPlayer;
import com.xiaomi.music.util.MusicLog;

import java.io.IOException;

public final class DuokanPlayer implements IMediaPlayer {
    static final String TAG = "DuokanPlayer-Radio";
    /**
     * Set only when setDataSource receives a ".m3u8" URI; pause, start and stop decide their path
     * from it.
     */
    private Uri mUri = null;
    private boolean mPaused = false;
    private Context mContext = ApplicationHelper.instance().getContext();

    private MediaPlayer mDuokanPlayer = new MediaPlayer();

    private MediaPlayer.OnBufferingUpdateListener mBufferListener;
    private MediaPlayer.OnPreparedListener mPrepareListener;
    private MediaPlayer.OnErrorListener mErrorListener;
    private MediaPlayer.OnCompletionListener mCompletionListener;

    @Override
    public int getCurrentPosition() {
        return mDuokanPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mDuokanPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mDuokanPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // After this branch the player is a fresh, idle instance, so position and prepared state
        // are gone.
        if (isAppropriate(mContext, mUri)) {
            mDuokanPlayer.stop();
            reset();
            mPaused = true;
        } else {
            mDuokanPlayer.pause();
        }
    }

    @Override
    public void prepare() throws IOException,
            IllegalArgumentException {
        MusicLog.i(TAG, "prepare");
        mDuokanPlayer.prepare();
    }

    @Override
    public void release() {
        MusicLog.i(TAG, "release");
        mDuokanPlayer.release();
    }

    @Override
    public void reset() {
        MusicLog.i(TAG, "reset");
        // Releases and replaces the player instead of resetting it, then reattaches the stored
        // listener wrappers. A listener not yet set is attached as null.
        mDuokanPlayer.release();
        mDuokanPlayer = new MediaPlayer();
        mDuokanPlayer.setOnBufferingUpdateListener(mBufferListener);
        mDuokanPlayer.setOnPreparedListener(mPrepareListener);
        mDuokanPlayer.setOnErrorListener(mErrorListener);
        mDuokanPlayer.setOnCompletionListener(mCompletionListener);
    }

    @Override
    public void seekTo(int msec) {
        mDuokanPlayer.seekTo(msec);
    }

    @Override
    public void setDataSource(Context context, Uri uri)
            throws IOException {
        MusicLog.i(TAG, "setDataSource");
        if (isAppropriate(mContext, uri)) {
            mUri = uri;
        }
        mDuokanPlayer.setDataSource(context, uri);
    }

    @Override
    public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener l) {
        // The wrapper is saved in a field so reset can reattach it to later player instances.
        mCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(null);
            }
        };
        mDuokanPlayer.setOnCompletionListener(mCompletionListener);
    }

    @Override
    public void setOnErrorListener(android.media.MediaPlayer.OnErrorListener l) {
        mErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(null, what, extra);
            }
        };
        mDuokanPlayer.setOnErrorListener(mErrorListener);
    }

    @Override
    public void setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener l) {
        mPrepareListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared(null);
            }
        };
        mDuokanPlayer.setOnPreparedListener(mPrepareListener);
    }

    @Override
    public void setOnBufferingUpdateListener(android.media.MediaPlayer.OnBufferingUpdateListener l) {
        mBufferListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                l.onBufferingUpdate(null, percent);
            }
        };
        mDuokanPlayer.setOnBufferingUpdateListener(mBufferListener);
    }

    @Override
    public void setVolume(float volume) {
        // The same value is applied to the left and right channels.
        mDuokanPlayer.setVolume(volume, volume);
    }

    @Override
    public boolean start() {
        if (isAppropriate(mContext, mUri)) {
            // Runs only after a ".m3u8" pause: setDataSource and a blocking prepare happen here.
            // An IOException is swallowed, leaving mPaused true, and start is still called below.
            if (mPaused) {
                try {
                    mDuokanPlayer.setDataSource(ApplicationHelper.instance().getContext(), mUri);
                    mDuokanPlayer.prepare();
                    mPaused = false;
                } catch (IOException ignored) {
                }
            }
        }
        mDuokanPlayer.start();
        // Reports true whatever the player state.
        return true;
    }

    @Override
    public void stop() {
        // Only a ".m3u8" source is stopped and rebuilt. For any other source, or when no such URI
        // was ever set, stop leaves the player as it is.
        if (isAppropriate(mContext, mUri)) {
            mDuokanPlayer.stop();
            reset();
        }
    }

    @Override
    public boolean isAppropriate(Context context, Uri uri) {
        // Checks only the path suffix, so a query such as "?x=1" after "live.m3u8" still matches
        // because it is not part of the path. A null URI gives false, and the context argument is
        // not used.
        return uri != null ? uri.getPath().endsWith(".m3u8") : false;
    }
}
