/*
 * Turns a radio id into the details shown for the current track: create reads one program row
 * matching the id and its program type, then, when that row names a parent channel, one channel
 * row. It packs the name, file path, duration, channel name, artwork URL and category into a
 * NowplayingTrack. The shared EMPTY instance stands for no track, and isValid separates it from a
 * real one. Instances come only from create or EMPTY, as the constructor is private.
 */
package com.miui.radio.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.radio.content.RadioStore;
import com.miui.radio.utils.GlobalIds;
import com.xiaomi.music.sql.SqlUtils;

class NowplayingTrack {

    /**
     * Shared placeholder with every field null and a duration of 0; create returns this very
     * instance, so isValid can compare by identity.
     */
    public static final NowplayingTrack EMPTY = new NowplayingTrack(null, null, null, null, null, null, null, 0);

    public String mRadioId;
    public String mAbsolutePath;
    public String mChannelId;
    public String mChanelName;
    public String mTrackName;
    public String mAlbumUrl;
    public String mCategroyId;
    public long mDurationInMs;

    private NowplayingTrack(String radioId, String path, String channelCpId, String chanelName,
                            String trackName, String albumUrl, String categoryId, long durationInMs) {
        mRadioId = radioId;
        mAbsolutePath = path;
        mChannelId = channelCpId;
        mChanelName = chanelName;
        mTrackName = trackName;
        mAlbumUrl = albumUrl;
        mCategroyId = categoryId;
        mDurationInMs = durationInMs;
    }

    /** False for EMPTY, the track of an empty queue or of an id that is no radio id. */
    public boolean isValid() {
        return this != EMPTY && GlobalIds.isValid(mRadioId);
    }

    /**
     * Returns EMPTY for NowplayingQueue.INVALID_ID or when the program query yields a null cursor.
     * Otherwise it always returns a new track, even when no row matched; every field but the id
     * then stays null and the duration 0.
     */
    public static NowplayingTrack create(Context context, String radioId) {
        NowplayingTrack track = EMPTY;

        if (!TextUtils.equals(radioId, NowplayingQueue.INVALID_ID)) {
            String channelName = null;
            String channelCpId = null;
            // The channel type comes from the id alone and is worked out before any query, because
            // the channel lookup filters on it.
            String channelType = GlobalIds.getChannelType(GlobalIds.getType(radioId));

            String trackName = null;
            String trackPath = null;
            String albumUrl = null;
            String categoryId = null;
            long durationInMs = 0;

            Cursor c = SqlUtils.query(context, RadioStore.Program.URI, null, "cp_id = ?  and type = ? ",
                    new String[]{GlobalIds.getId(radioId),
                            GlobalIds.getProgramType(GlobalIds.getType(radioId))},
                    null, 1);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        trackName = c.getString(c.getColumnIndex("name"));
                        trackPath = c.getString(c.getColumnIndex("file_path"));
                        channelCpId = c.getString(c.getColumnIndex("cp_parentid"));
                        categoryId = c.getString(c.getColumnIndex("cp_catid"));
                        // The column value is scaled by 1000 to fill a millisecond field; for
                        // example a stored 180 becomes 180000.
                        durationInMs = c.getLong(c.getColumnIndex("duration")) * 1000;
                    }
                } finally {
                    c.close();
                }

                // Without a parent channel id from the program row the channel is not looked up,
                // so the channel name and artwork stay null.
                if (channelCpId != null) {
                    c = SqlUtils.query(context, RadioStore.Channel.URI, null,
                            "cp_id = ? and type = ? ",
                            new String[]{channelCpId, channelType}, null, 1);

                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                channelName = c.getString(c.getColumnIndex("name"));
                                // Virtual channels use their cover, falling back to the thumb when
                                // it is empty, and keep the program's category; other channels use
                                // pic and replace the category with the channel's own cp_catid.
                                if (TextUtils.equals(channelType, "VirtualChannel")) {
                                    albumUrl = c.getString(c.getColumnIndex("cover"));
                                    if (TextUtils.isEmpty(albumUrl)) {
                                        albumUrl = c.getString(c.getColumnIndex("thumb"));
                                    }
                                } else {
                                    albumUrl = c.getString(c.getColumnIndex("pic"));
                                    categoryId = c.getString(c.getColumnIndex("cp_catid"));
                                }
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
                track = new NowplayingTrack(radioId, trackPath, channelCpId, channelName, trackName,
                        albumUrl, categoryId, durationInMs);
            }
        }
        return track;
    }
}
