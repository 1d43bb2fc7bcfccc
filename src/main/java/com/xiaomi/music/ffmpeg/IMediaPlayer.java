/*
 * Declares the playback operations a player implementation must offer: data source setup,
 * preparation, transport control, position queries, volume and event callbacks.
 */
package com.xiaomi.music.ffmpeg;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public interface IMediaPlayer {

    void reset();

    void setDataSource(Context context, Uri uri) throws IOException;

    void release();

    void prepare() throws IOException, IllegalArgumentException;

    int getDuration();

    int getCurrentPosition();

    /**
     * Unlike android.media.MediaPlayer.start, which returns nothing, this start returns a boolean
     * to the caller.
     */
    boolean start();

    void pause();

    boolean isAppropriate(Context context, Uri uri);

    /**
     * The four listener setters take the platform MediaPlayer callback types rather than types of
     * their own.
     */
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    boolean isPlaying();

    void seekTo(int ms);

    void stop();

    void setVolume(float volume);

}
