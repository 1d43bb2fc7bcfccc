/*
 * Holds the playback data for one media item: replay and download addresses, a live and on-demand
 * host pair, transcode URLs, and a list of bitrate paths. The fields are public and filled from
 * outside. sortBitrateUrl orders that list with the highest bitrate first, and does it only once.
 */
package com.miui.radio.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaInfo {
    private static final String TAG = "MediaInfo";
    /**
     * A shared live and on-demand host pair; the two-argument constructor sets live first and then
     * od.
     */
    public static final HostUrl DEFAULT_HOST = new HostUrl("http://hls.hz.qingting.fm", "http://od.qingting.fm");
    public String replay;
    public String download;
    public String slidereplay;
    public int[] transbitrate;
    public String cp_id;
    public HostUrl host;
    public TranscodeUrl transcode;
    public List<BitratesUrl> bitrates_url;
    public String[] original;
    public int downloadnum;
    public long seekStartTime;
    public long seekEndTime;

    /**
     * Stays true after the first sort, so entries added to bitrates_url later are not reordered.
     */
    private boolean mSorted = false;

    public class TranscodeUrl {
        public String hls;
        public String http;
        public String hdhttp;
    }

    public class BitratesUrl {
        public int bitrate;
        public String path;
    }

    public static class HostUrl {
        public String live, od;
        public HostUrl() {}

        public HostUrl(String l, String o) {
            live = l;
            od = o;
        }
    }

    public void sortBitrateUrl() {
        if(!mSorted) {
            Collections.sort(bitrates_url, new Comparator<BitratesUrl>() {
                @Override
                public int compare(BitratesUrl lhs, BitratesUrl rhs) {
                    // Reversed subtraction sorts in descending order, so entries with bitrates 64
                    // and 128 end up as 128, then 64.
                    return rhs.bitrate - lhs.bitrate;
                }
            });
            mSorted = true;
        }
    }
}
