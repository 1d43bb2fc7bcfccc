/*
 * Tells the audio player what to play for a radio id and what to call it. getPlayable picks a
 * source and adds it to the caller's list, returning a status code. For non-live items it first
 * tries a downloaded file at any known bitrate. Failing that, and when the network is allowed, it
 * builds a streaming URL for a matched bitrate, or bitrate 0 for live items. getMetaInfo looks up
 * the program name, which getM4aFileName turns into a file name, while isRemote and
 * isNetworkActive answer the player's questions about ids and connectivity.
 */
package com.miui.radio.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.radio.content.RadioStore;
import com.miui.radio.download.AbsDownloadStatusManager;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.RadioUtil;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.PlayableUri;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.FileNameUtils;

import java.io.File;
import java.util.List;

class RadioPlayStrategy implements AudioPlayer.PlayerStrategy {
    static final String TAG = "RadioPlayStrategy";

    @Override
    public AudioPlayer.MetaInfo getMetaInfo(String globalId) {
        AudioPlayer.MetaInfo metaInfo = null;
        if (GlobalIds.isValid(globalId)) {
            // Matches the program by cp_id only, without the type, and takes the name of the first
            // row; the result is null for an invalid id or when no row comes back.
            metaInfo = RadioUtil.safeQuery(RadioStore.Program.URI, new String[]{"name"},
                    "cp_id=?", new String[]{GlobalIds.getId(globalId)}, null, new RadioUtil.QueryHandler<AudioPlayer.MetaInfo>() {
                        @Override
                        public AudioPlayer.MetaInfo handle(Cursor c) {
                            AudioPlayer.MetaInfo meta = null;
                            if (c != null && c.moveToFirst()) {
                                String name = c.getString(0);
                                String m4aFileName = getM4aFileName(name);
                                meta = new AudioPlayer.MetaInfo(name, null, null, m4aFileName); // only care for the name
                            }

                            return meta;
                        }
                    });
        }
        return metaInfo;
    }

    private static final int NAME_LENGTH_LIMIT = 60;
    private static final String RADIO_META_NAME_FORMAT_3 = "%s.%s";

    public static String getM4aFileName(String trackTitle) {
        return String.format(RADIO_META_NAME_FORMAT_3, regulate(trackTitle), "m4a");
    }

    /**
     * Null becomes an empty string, so getM4aFileName(null) gives ".m4a". The name is trimmed,
     * passed through FileNameUtils.regulateFileName with "+", then cut to its first 60 characters;
     * a regulated 75-character title yields those 60 plus ".m4a".
     */
    private static String regulate(String name) {
        if (name == null) {
            return "";
        }
        name = name.trim();
        name = FileNameUtils.regulateFileName(name, "+");
        if (name.length() > NAME_LENGTH_LIMIT) {
            name = name.substring(0, NAME_LENGTH_LIMIT);
        }
        return name;
    }

    @Override
    public int getPlayable(String globalId, List<AudioPlayer.Playable> playables, boolean networkAllow) {
        // Lookup failures return 5 and add nothing; a return of 0 always comes with exactly one
        // playable added.
        if (!GlobalIds.isValid(globalId)) {
            return 5;
        }

        boolean live = GlobalIds.isLive(globalId);
        AbsDownloadStatusManager.RequestInfo requestInfo = AbsDownloadStatusManager.getRequestInfo(globalId);
        if (requestInfo == null) {
            return 5;
        }
        int[] mAvailBitrates = requestInfo.getAllBitrates();
        if (!live) {
            if (mAvailBitrates == null || mAvailBitrates.length == 0) {
                return 5;
            }
            // prefer a locally downloaded file of any bitrate
            for (int avail : mAvailBitrates) {
                // Bitrates are tried in the order the request info lists them, and the first path
                // whose file exists wins.
                String filePath = requestInfo.getFilePathByBitrate(avail);
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        playables.add(new PlayableUri(Uri.fromFile(file)));
                        return 0;
                    }
                }
            }
        }

        // Reached with no usable local file. Without network the result is 9 for a remote id and 1
        // otherwise, and nothing is added.
        if (!networkAllow) {
            return isRemote(globalId) ? 9 : 1;
        }

        int bitrate;
        if (live) {
            bitrate = 0;
        } else {
            bitrate = RadioUtil.getMatchPlaybackBitrate(mAvailBitrates);
        }
        final String url = RadioUtil.getTrackUrl(bitrate, live, globalId, null, false);
        if (url == null) {
            return 5;
        }
        final int bitrate_final = bitrate;
        // The stream is a network URI at the chosen bitrate; only ids of type 2 are cached.
        AudioPlayer.Playable playable = new AudioPlayer.Playable() {
            @Override
            public Uri getUri() {
                return Uri.parse(url);
            }

            @Override
            public int getBitrate() {
                return bitrate_final;
            }

            @Override
            public boolean shouldCache() {
                int type = GlobalIds.getType(globalId);
                if (type == 2) {
                    return true;
                }

                return false;
            }

            @Override
            public String getExtra() {
                return null;
            }

            @Override
            public boolean needNetwork() {
                return true;
            }
        };
        playables.add(playable);
        return 0;
    }

    @Override
    public boolean isNetworkActive() {
        Context context = ApplicationHelper.instance().getContext();
        return NetworkUtil.isActive(context);
    }

    @Override
    public boolean isRemote(String globalId) {
        return GlobalIds.isValid(globalId);
    }
}
