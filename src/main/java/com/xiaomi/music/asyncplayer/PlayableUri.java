package com.xiaomi.music.asyncplayer;

import android.net.Uri;

import quaroria.audioformats.AudioFile;
import quaroria.audioformats.AudioFileIO;
import quaroria.audioformats.exceptions.CannotReadException;

import java.io.File;

/**
 * Class to represent a tape by its URI.
 * 
 */
public class PlayableUri implements AudioPlayer.Playable {
    private final Uri mUri;
    private final boolean mNeedCache;
    /**
     * -1 means not yet computed; 0 means unknown.
     */
    private int mBitrate = -1;

    /**
     * constructor of PlayableUri
     * 
     * @param uri of current tape {@link Uri}
     * @param needCache whether need to cache
     */
    public PlayableUri(Uri uri, boolean needCache) {
        mUri = uri;
        mNeedCache = needCache;
    }

    /**
     * constructor of PlayableUri
     * 
     * @param uri of current tape {@link Uri}
     */
    public PlayableUri(Uri uri) {
        this(uri, false);
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean shouldCache() {
        return mNeedCache;
    }

    @Override
    public int getBitrate() {
        if (mBitrate != -1) {
            return mBitrate;
        }
        // Set before reading so a non-file URI or a failed read is cached as 0 and never retried.
        mBitrate = 0;
        if ("file".equalsIgnoreCase(mUri.getScheme())) {
            try {
                AudioFile f = AudioFileIO.read(new File(mUri.getPath()));
                mBitrate = f.getBitrate();
            } catch (CannotReadException e) {
                // unreadable file keeps bitrate 0
            }
        }
        return mBitrate;
    }

    @Override
    public String getExtra() {
        // May trigger the one-time file read for the bitrate.
        return String.valueOf(getBitrate());
    }

    @Override
    public boolean needNetwork() {
        return PlayerProxy.isRemoteUri(mUri);
    }
}
