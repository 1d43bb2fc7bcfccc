/*
 * Defines the contract a download status manager implements, the value types it exchanges and two
 * static database lookups. RequestInfo is built from a program row and its parsed media info. It
 * turns the media info's bitrate list and the user's quality setting into a chosen bitrate, string
 * keys made of cp id, type and bitrate, and an on-disk file path. Progress carries per-download
 * state to ProgressListener callbacks, and DBRecord pairs a key with an id and a path.
 * getChannelContent chains on getRequestInfo: it reads the program row first, then the row of its
 * parent channel.
 */
package com.miui.radio.download;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.ui.binder.ProgramItemBinder;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.RadioUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Download status manager.
 * 
 * Encapsulate download status manipulation and provide interfaces as below:
 * 
 *  ----- Manager control interfaces ----
 *  void create() // init instance
 *  void destroy() // release hold resources.
 *  
 *  ----- Download control interfaces ---
 *  void startDownload(CompleteData, ChannelContent)  // Start a download request
 *  void pauseDownload(String)          // Pause a download request
 *  void restartDownload(String)        // Restart a download request
 *  void resumeDownload(String)         // Resume a download request
 *  
 *  ---- Listener control interfaces ----
 *  void addProgressListener(String, ProgressListener)
 *  void removeProgressListener(String)
 *  void removeProgressListener(int)
 *  int getDownloadStatus(String, String)
 *  Progress getDownloadProgress(String, String)
 *
 */
public abstract class AbsDownloadStatusManager {
    
    /**
     * Plain holder tying a download key to a numeric id and a file path; all fields are public and
     * mutable.
     */
    public final static class DBRecord {
        public String key;
        public long id;
        public String path;
        public DBRecord(String key, long id, String path) {
            this.key = key;
            this.id = id;
            this.path = path;
        }
    }

    /**
     * State passed to ProgressListener.onProgressUpdate; the constructor fills only status and
     * percent, so id, reason, the byte counts and filePath stay 0 or null until assigned.
     */
    public static class Progress {
        public long id;
        public int status;
        public int reason;
        public int currBytes;
        public int totalBytes;
        public int percent;
        public String filePath;

        public Progress(int status, int percent) {
            this.status = status;
            this.percent = percent;
        }

        public String toString() {
            return "id:" + id + ", status:" + status + ", reason:"
                    + reason + ", currBytes:" + currBytes
                    + ", totalBytes:" + totalBytes + ", file path:"
                    + filePath;
        }
    }

    /**
     * Request data for one program as getRequestInfo fills it: cp id, type, the parent id used as
     * directory, the name used as file name, and the media info whose bitrate list drives the
     * bitrate and key methods below. Each method that reads that list sorts it in place first, so
     * results follow the order sortBitrateUrl leaves.
     */
    public final static class RequestInfo {
        /**
         * Largest gap, in bitrate units, by which a requested bitrate may exceed a listed one and
         * still count as valid in isBitrateValid.
         */
        private static final int BITRATE_DELTA_ERROR = 2;
        public String cpId;
        public String type;
        public String directory;
        public String filename;
        public MediaInfo mediaInfo;
        public int status;

        public RequestInfo(String cpId, String type, String directory,
                String filename, MediaInfo mediaInfo) {
            this.cpId = cpId;
            this.type = type;
            this.directory = directory;
            this.filename = filename;
            this.mediaInfo = mediaInfo;
        }

        /**
         * Sorts first, then returns the media info's own list field, so changes made through it
         * show up in later bitrate and key lookups; null when there is no media info or no list.
         */
        public List<MediaInfo.BitratesUrl> getBitrateUrlList() {
            sortBitrateUrlList();
            return this.mediaInfo == null ? null : this.mediaInfo.bitrates_url;
        }

        private void sortBitrateUrlList() {
            if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                    && this.mediaInfo.bitrates_url.size() > 0) {
                this.mediaInfo.sortBitrateUrl();
            }
        }

        /**
         * Picks the track url for getMatchBitrate's result and tells RadioUtil whether the type is
         * Program.
         */
        public String getUrl() {
            // The bitrate that also names the folder, the key and the toast
            int prefeature = getMatchBitrate();

            final boolean isProgram = TextUtils.equals("Program", type);
            // Return url
            return RadioUtil.getTrackUrl(prefeature, isProgram, mediaInfo);
        }

        public String getBestKey() {
            return getKey(getBestBitrate());
        }

        public String getMatchKey() {
            return getKey(getMatchBitrate());
        }

        /**
         * Joins cp id, type and bitrate with '$': cp id 7, type Program and bitrate 128 give
         * 7$Program$128, and getGroupKey's 7$Program is a prefix of every such key for the same
         * request.
         */
        public String getKey(int bitrate) {
            return this.cpId + '$' + this.type + '$' + bitrate;
        }

        public String getGroupKey() {
            return this.cpId + '$' + this.type;
        }

        /**
         * One key per listed bitrate in sorted list order, so index i matches getAllBitrates()[i];
         * null, not an empty array, when the list is missing or empty.
         */
        public String[] getAllKeys() {
            String[] ret = null;
            if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                    && this.mediaInfo.bitrates_url.size() > 0) {
                ret = new String[this.mediaInfo.bitrates_url.size()];
                this.mediaInfo.sortBitrateUrl();
                for (int i = 0; i < this.mediaInfo.bitrates_url.size(); i ++) {
                    ret[i] = getKey(this.mediaInfo.bitrates_url.get(i).bitrate);
                }
            }
            return ret;
        }

        /**
         * Reads the stored quality position under key_download_quality and maps that position to a
         * bitrate through RadioUtil.
         */
        public int getPreferedBitrate() {
            // Get prefered bitrate by user setting
            int prefeature = PreferenceCache.getPrefAsInteger(
                    ApplicationHelper.instance().getContext(),
                    "key_download_quality");
            prefeature = RadioUtil.getBitrateByPosition(prefeature);
            return prefeature;
        }

        /**
         * Falls back to the lowest listed bitrate when no entry qualifies, and to 24 when the list
         * is missing. Programs always match 128, whatever the setting and the list.
         */
        public int getMatchBitrate() {
            int matchBitrate = 24;
            boolean isProgram = TextUtils.equals("Program", type);
            if (isProgram) {
                matchBitrate = 128;
            } else {
                // Get prefered bitrate by user setting
                int prefeature = getPreferedBitrate();
                // Get match bitrate url
                if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                        && this.mediaInfo.bitrates_url.size() > 0) {
                    this.mediaInfo.sortBitrateUrl();
                    // Keeps the bitrate of each entry visited and stops at the first one at or
                    // below the preference: with entries 128, 64, 32 and a preference of 48 it
                    // passes 128 and 64 and stops on 32; with a preference of 16 nothing qualifies
                    // and the last entry, 32, remains.
                    for (MediaInfo.BitratesUrl bu : this.mediaInfo.bitrates_url) {
                        matchBitrate = bu.bitrate;
                        if (bu.bitrate <= prefeature) {
                            break;
                        }
                    }
                }
            }
            return matchBitrate;
        }

        /**
         * First entry of the sorted list, or 24 when there is none; getBestKey builds its key from
         * this value.
         */
        public int getBestBitrate() {
            int bestBitrate = 24;
            if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                    && this.mediaInfo.bitrates_url.size() > 0) {
                this.mediaInfo.sortBitrateUrl();
                bestBitrate = this.mediaInfo.bitrates_url.get(0).bitrate;
            }
            return bestBitrate;
        }

        /**
         * Bitrates in sorted list order, or null when the list is missing or empty.
         */
        public int[] getAllBitrates() {
            int[] ret = null;
            if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                    && this.mediaInfo.bitrates_url.size() > 0) {
                this.mediaInfo.sortBitrateUrl();
                ret = new int[this.mediaInfo.bitrates_url.size()];
                int index = 0;
                for (MediaInfo.BitratesUrl bu : this.mediaInfo.bitrates_url) {
                    ret[index ++] = bu.bitrate;
                }
            }
            return ret;
        }
        
        /**
         * Returns null when the bitrate's directory does not exist yet, so callers must not treat
         * the result as a path to create. The extension comes from getUrl(), the url for the
         * match bitrate, not the bitrate passed in.
         */
        public String getFilePathByBitrate(int bitrate) {
            // The folder path depends on the channel type mapped from this type, the directory
            // field and the bitrate passed in.
            final String channelType = GlobalIds.getChannelType(type);
            final String dirctory = RadioUtil.getDownloadChannelPath(
                    channelType, this.directory, bitrate);
            if (!new File(dirctory).isDirectory()) {
                return null;
            }
            final String extName = MimeTypeMap.getFileExtensionFromUrl(getUrl());
            String filepath = dirctory + File.separator + this.filename + "." + extName;
            return filepath;
        }
        
        /**
         * True only when the first sorted entry at or below the given bitrate lies within
         * BITRATE_DELTA_ERROR of it. With entries 128 and 64, a bitrate of 65 is valid (gap 1) and
         * 70 is not (gap 6); the loop stops there without trying smaller entries. A bitrate below
         * every entry, or a missing list, gives false.
         */
        public boolean isBitrateValid(int bitrate) {
            boolean isValid = false;
            if (this.mediaInfo != null && this.mediaInfo.bitrates_url != null
                    && this.mediaInfo.bitrates_url.size() > 0) {
                this.mediaInfo.sortBitrateUrl();
                for (MediaInfo.BitratesUrl bu : this.mediaInfo.bitrates_url) {
                    if (bu.bitrate <= bitrate) {
                        if (bitrate - bu.bitrate <= BITRATE_DELTA_ERROR) {
                            isValid = true;
                        }
                        break;
                    }
                }
            }
            return isValid;
        }
    }
    
    /**
     * getBelongId yields the same kind of int that removeProgressListener(int belongId) takes.
     */
    public interface ProgressListener {
        public void onProgressUpdate(Progress progress);
        public int getBelongId();
    }

    public abstract void create();

    public abstract void destroy();

    public abstract void startDownload(CompleteData completeData,
            ProgramItemBinder.ChannelContent channelContent);

    public abstract void pauseDownload(String globalId);

    public abstract void restartDownload(String globalId);

    public abstract void resumeDownload(String globalId);

    public abstract void addProgressListener(String globalId, ProgressListener listener);

    public abstract void removeProgressListener(String globalId);

    public abstract void removeProgressListener(int belongId);

    public abstract Progress getDownloadProgressOfGroup(RequestInfo requestInfo);

    public abstract Progress getDownloadProgressOfAny(RequestInfo requestInfo);

    public abstract int getDownloadStatus(String globalId, String bitrate);

    public abstract Progress getDownloadProgress(String globalId, String bitrate);

    // Get request information from database by global id.
    public static RequestInfo getRequestInfo(String globalId) {
        // Query the program record matching the global id
        final RequestInfo requestInfo = RadioUtil.safeQuery(
                RadioStore.Program.URI,
                new String[] {
                        "cp_id",
                        "type",
                        "cp_parentid",
                        "name",
                        "mediainfo" },
                "cp_id = ? AND type = ?",
                new String[] {
                        GlobalIds.getId(globalId),
                        GlobalIds.getProgramType(GlobalIds.getType(globalId)) },
                null,
                new RadioUtil.QueryHandler<RequestInfo>() {
                    @Override
                    public RequestInfo handle(Cursor c) {
                        RequestInfo requestInfo = null;
                        // A null cursor and an empty result both yield null; when several rows
                        // match, only the first is read.
                        if (c != null) {
                            if (!c.moveToFirst()) {
                                return null;
                            }
                            // Columns follow the projection order: cp_id, type, cp_parentid kept
                            // as the directory, name kept as the file name, then the mediainfo
                            // JSON.
                            final String cpId = c.getString(0);
                            final String type = c.getString(1);
                            final String directory = c.getString(2);
                            final String filename = c.getString(3);
                            final String mediaInfoString = c.getString(4);
                            // The stored JSON is parsed with fastjson into MediaInfo, whose
                            // bitrate list feeds every bitrate choice in RequestInfo.
                            MediaInfo mediaInfo = JSON.parseObject(mediaInfoString, MediaInfo.class);
                            requestInfo = new RequestInfo(cpId, type, directory,
                                    filename, mediaInfo);
                        }
                        return requestInfo;
                    }

                });
        return requestInfo;
    }

    // Get content of the channel the program belongs to.
    public static ProgramItemBinder.ChannelContent getChannelContent(String globalId) {
        // The channel type comes from the global id's type, while the channel's own id comes from
        // the program row's cp_parentid, held in requestInfo.directory.
        final String type = GlobalIds.getChannelType(GlobalIds.getType(globalId));
        final RequestInfo requestInfo = getRequestInfo(globalId);
        // Without a program row there is no channel id, so null is returned before the second
        // query runs.
        if (requestInfo == null) {
            return null;
        }
        final String chanenelId = requestInfo.directory;

        final ProgramItemBinder.ChannelContent channelContent = RadioUtil.safeQuery(
                RadioStore.Channel.URI,
                new String[] {
                        "name",
                        "cover",
                        "thumb",
                        "descript" },
                "cp_id = ? AND type = ?",
                new String[] {
                        chanenelId,
                        type },
                null,
                new RadioUtil.QueryHandler<ProgramItemBinder.ChannelContent>() {
                    @Override
                    public ProgramItemBinder.ChannelContent handle(Cursor c) {
                        ProgramItemBinder.ChannelContent channelContent = null;
                        // As in getRequestInfo, a null cursor or no matching channel row gives
                        // null; otherwise the type and channel id are reused alongside the four
                        // queried columns.
                        if (c != null) {
                            if (!c.moveToFirst()) {
                                return null;
                            }

                            final String channelName = c.getString(0);
                            final String channelCover = c.getString(1);
                            final String channelThumb = c.getString(2);
                            final String channelDescript = c.getString(3);
                            channelContent = new ProgramItemBinder.ChannelContent(type, chanenelId,
                                    channelName, channelCover, channelThumb, channelDescript);
                        }
                        return channelContent;
                    }

                });
        return channelContent;
    }
}
