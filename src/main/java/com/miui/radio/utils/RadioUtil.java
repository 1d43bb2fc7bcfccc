/*
 * RadioUtil gathers static helpers for a radio player; it gets the application context from
 * ApplicationHelper and reads preferences through PreferenceCache. The safe* wrappers run
 * content-provider calls through SqlUtils and turn any exception into a null or -1 result, and the
 * record lookups and playback URL code are built on them. Stored MediaInfo JSON is turned into a
 * playable URL, with the bitrate chosen from the tone-quality preference and whether the network
 * is metered. Downloads are kept on disk under the download path, laid out as type@id/bitrate
 * folders, with download.dat index files that hold one JSON object per line. The file helpers
 * read, append, rewrite and delete these index files and folders.
 */
package com.miui.radio.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.content.RadioStore;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.download.DownloadStatusManager;
import com.miui.radio.service.IRadioPlaybackService;
import com.miui.radio.utils.volley.VolleyRequestFactory;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.sql.SqlUtils;
import com.xiaomi.music.util.MusicLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and stateless, apart from the preference value that checkOverTimeInterval
 * writes.
 */
public class RadioUtil {
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String SEARCH_TYPE_NORMAL_FLAG = "0";
    public static final String SEARCH_TYPE_INSTANT_FLAG = "1";
    public static final String SEARCH_TYPE_SUGGEST_FLAG = "2";
    public static final String SEARCH_KEY = "search";
    public static final String LOCAL_FLAG = "local_flag";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which suits the millisecond interval argument
     * of checkOverTimeInterval.
     */
    public static final long TIME_INTERVAL_ONE_DAY = 1000 * 60 * 60 * 24;

    public static final int POSITION_GOOD = 0;
    public static final int POSITION_HIGHER = 1;
    public static final int POSITION_NORM = 2;

    /**
     * These values are matched exactly against MediaInfo.BitratesUrl.bitrate in getTrackUrl, and
     * getBitrateByPosition returns them.
     */
    public static final int BITRATE_NORM = 24;
    public static final int BITRATE_HIGHER = 48;
    public static final int BITRATE_GOOD = 64;

    /**
     * These are the values of the key_tone_quality preference as read by getDefaultToneQuality;
     * getMatchPlaybackBitrate treats 0 as intelligent mode, 1 as high quality and any other value
     * as the normal bitrate.
     */
    public static final int PLAYBACK_INTELLIGENT_MODEL = 0;
    public static final int PLAYBACK_PREFER_BITRATE = 1;
    public static final int PLAYBACK_HIGH_QUALITY = 1;

    public static final int DOWNLOAD_PREFER_BITRATE = 2;

    /**
     * safeQuery closes the cursor as soon as handle returns, so an implementation must copy out
     * what it needs and not keep the cursor; it must also cope with a null cursor.
     */
    public interface QueryHandler<T> {
        T handle(Cursor cursor);
    }

    /**
     * Gives the text for each element in concatAll; if no converter is passed, the element's
     * toString is used.
     */
    public interface ConcatConverter<T> {
        String convertToString(T t);
    }

    /**
     * The query uses the application context and the cursor goes to the handler. Any exception,
     * thrown by the query or inside handle, is printed and the method returns null, so a null
     * result can mean no data or a failure. The finally block closes the cursor on every path.
     */
    public static <T> T safeQuery(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder,
                                  QueryHandler<T> handler) {
        Cursor cursor = null;
        try {
            cursor = SqlUtils.query(ApplicationHelper.instance().getContext(), uri , projection, selection,
                    selectionArgs, sortOrder);
            return handler.handle(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The query can throw before cursor is assigned, which is why it is checked for null
            // here.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns null when the insert throws, so callers cannot tell a failure apart from a provider
     * that returned no URI.
     */
    public static Uri safeInsert(Uri url, ContentValues values) {
        Uri uri = null;
        try {
            uri = SqlUtils.insert(ApplicationHelper.instance().getContext(), url, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * -1 marks an exception, which keeps it distinct from a successful update that changed 0 rows.
     */
    public static int safeUpdate(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        int ret = -1;
        try {
            ret = SqlUtils.update(ApplicationHelper.instance().getContext(), uri, values, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * As in safeUpdate, -1 means the delete threw, while 0 means nothing matched.
     */
    public static int safeDelete(Uri url, String where, String[] selectionArgs) {
        int ret = -1;
        try {
            ret = SqlUtils.delete(ApplicationHelper.instance().getContext(),  url, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Adds limit=N as a query parameter, so a limit of 1 on a channel URI turns it into the same
     * URI with ?limit=1 appended.
     */
    public static Uri getLimitUri(Uri uri, int limitNum) {
        return uri.buildUpon().appendQueryParameter("limit", String.valueOf(limitNum)).build();
    }

    public static Uri getResourceUri(Context context, int resId) {
        Uri uri = null;
        try {
            // The restricted package context is only used to read the Resources object and the
            // package name.
            Context otherContext = context.createPackageContext(context.getPackageName(),
                    Context.CONTEXT_RESTRICTED);
            Resources r = otherContext.getResources();

            String appPkg = otherContext.getPackageName();
            String resPkg = r.getResourcePackageName(resId);
            String type = r.getResourceTypeName(resId);
            String name = r.getResourceEntryName(resId);

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
            uriBuilder.encodedAuthority(appPkg);
            uriBuilder.appendEncodedPath(type);
            if (!appPkg.equals(resPkg)) {
                uriBuilder.appendEncodedPath(resPkg + ":" + name);
            } else {
                uriBuilder.appendEncodedPath(name);
            }
            uri = uriBuilder.build();
        } catch (Exception e) {
        }
        return uri;
    }

    /**
     * The global request id is split by GlobalIds into a cp_id and a type, and that type is mapped
     * to a program type. The mediainfo JSON of the first matching program row is then parsed into
     * a MediaInfo. The result is null when no row matches, and also when parsing throws, because
     * safeQuery catches the exception.
     */
    public static MediaInfo getRequestInfo(String requestId) {
        return safeQuery(RadioStore.Program.URI, new String[] {"mediainfo"},
                "cp_id = ? AND type = ?",
                new String[] {GlobalIds.getId(requestId), GlobalIds.getProgramType(GlobalIds.getType(requestId))}, null,
                new QueryHandler<MediaInfo>() {
                    @Override
                    public MediaInfo handle(Cursor cursor) {
                        if (cursor != null && cursor.moveToFirst()) {
                            String mediaInfoStr = cursor.getString(0);
                            MediaInfo info = JSON.parseObject(mediaInfoStr, MediaInfo.class);
                            return info;
                        }
                        return null;
                    }
                });
    }

    /**
     * A local item's MediaInfo comes from the JSON stored in radioData, and requestId is not used;
     * otherwise it is read from the database. Without a MediaInfo no URL can be built, so the
     * method returns null.
     */
    public static String getTrackUrl(int targetBitrate, boolean isLiveChannel,
                                     String requestId, CompleteData radioData, boolean isLocal) {
        MediaInfo info;
        if (isLocal) {
            info = JSON.parseObject(radioData.getMediainfo(), MediaInfo.class);
        } else {
            //retrieve from db
            info = getRequestInfo(requestId);
        }
        if (info == null) {
            return null;
        }
        return getTrackUrl(targetBitrate, isLiveChannel, info);
    }

    /**
     * Live channels, and media with no bitrate list, use the HLS transcode path. Otherwise the
     * method takes the entry whose bitrate equals targetBitrate exactly. For example, with entries
     * 24, 48 and 64 and a target of 48, the 48 entry is used, while a target of 32 falls back to
     * the first entry after sorting. In both cases the path is prefixed with the QTHost host for
     * that channel kind.
     */
    public static String getTrackUrl(int targetBitrate, boolean isLiveChannel, MediaInfo info) {
        String hostUrl = QTHost.getHostUrl(isLiveChannel);
        if (isLiveChannel || info.bitrates_url == null ||
                info.bitrates_url.size() <= 0) {
            return hostUrl + info.transcode.hls;
        } else {
            String trackUrl;
            // Sorts info.bitrates_url in place, so the caller's MediaInfo is changed and the
            // fallback entry depends on this order.
            info.sortBitrateUrl();

            //note: bitrates_url must has data
            trackUrl = info.bitrates_url.get(0).path;
            for(MediaInfo.BitratesUrl bu : info.bitrates_url) {
                if (bu.bitrate == targetBitrate) {
                    trackUrl =  bu.path;
                    break;
                }
            }
            return hostUrl + trackUrl;
        }
    }

    /**
     * Position 0 gives 64 and position 1 gives 48; every other value, such as 2, -1 or 5, gives
     * 24.
     */
    public static int getBitrateByPosition(int position) {
        int bitrate = 0;
        switch (position) {
            case POSITION_GOOD:
                bitrate = BITRATE_GOOD;
                break;
            case POSITION_HIGHER:
                bitrate = BITRATE_HIGHER;
                break;
            default:
                bitrate = BITRATE_NORM;
                break;
        }
        return bitrate;
    }

    /**
     * The array must not be empty, because modes 0 and 1 read it by index. For example, with [64,
     * 48, 24] intelligent mode returns 24 on a metered network and 64 otherwise, and high quality
     * always returns 64. Any other preference value returns 24 and ignores the array.
     */
    public static int getMatchPlaybackBitrate(int[] array) {
        Context context = ApplicationHelper.instance().getContext();
        boolean isMetered = NetworkUtil.isActiveNetworkMetered(context);
        int quality = getDefaultToneQuality();

        if (quality == PLAYBACK_INTELLIGENT_MODEL) {
            // intelligent mode takes the last entry on metered networks, the first one otherwise
            if (isMetered) {
                return array[array.length - 1];
            } else {
                return array[0];
            }
        } else if (quality == PLAYBACK_HIGH_QUALITY) {
            return array[0];
        } else {
            return BITRATE_NORM;
        }
    }

    /**
     * The value is compared with the PLAYBACK_ constants in getMatchPlaybackBitrate.
     */
    public static int getDefaultToneQuality() {
        return PreferenceCache.getPrefAsInteger(ApplicationHelper.instance().getContext(), "key_tone_quality");
    }

    /**
     * Builds an ACTION_SEND text intent that holds a player URL with channel and program ids, then
     * opens a chooser for it. With autoChecked the ids come from radioData: the channel from
     * radioData itself and the program from the first item of the first sublist's sublist.
     * Otherwise they come from the playback service. A RemoteException from the service is
     * printed, and then no chooser is shown.
     */
    public static void handleShare(Activity activity, IRadioPlaybackService service, boolean autoChecked, CompleteData radioData){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/*");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_text)) ;

        try{
            String channelId, channelType, programId, programType, trackName;
            // Every variable is set to null so that each one is definitely assigned, whichever
            // branch runs.
            channelId = channelType = programId = programType = trackName = null;
            if (autoChecked) {
                List<CompleteData> channelProgramData = radioData.getSubList();
                // before the programs have loaded there is none to share either
                List<CompleteData> programData = channelProgramData == null || channelProgramData.isEmpty() ? null
                        : channelProgramData.get(0).getSubList();
                // With no program to point to, the user gets a toast and the share is dropped
                // before the intent is sent.
                if (programData == null || programData.size() == 0){
                    UIHelper.toastSafe(R.string.channel_off);
                    return;
                }
                CompleteData programDetail = programData.get(0);
                channelId = radioData.getId();
                channelType = radioData.getType();
                programId = programDetail.getCp_id();
                programType = programDetail.getType();
                trackName = radioData.getName();
            } else {
                if (service != null) {
                    channelId = service.getChannelId();
                    channelType = service.getChannelType();
                    // The service's global id is cut down to its plain id, and the program type is
                    // derived from the channel type rather than read from the service.
                    programId = GlobalIds.getId(service.getGlobalId());
                    programType = GlobalIds.getProgramType(channelType);
                    trackName = service.getTrackName();
                }
            }

            // Each parameter is a key=value string; flag is 1 when the ids came from radioData and
            // 0 when they came from the service.
            List<String> params = Lists.newArrayList();
            params.add(String.format("%s=%s", "cid", channelId));
            params.add(String.format("%s=%s", "ctype", channelType));
            params.add(String.format("%s=%s", "pid", programId));
            params.add(String.format("%s=%s", "ptype", programType));
            params.add(String.format("%s=%s", "flag", autoChecked ? "1" : "0"));
            String url = VolleyRequestFactory.addParamsToUrl("http://radio.example/player", params);
            share.putExtra(Intent.EXTRA_TEXT, activity.getString(
                    R.string.share_text_other, trackName, url));
            activity.startActivity(Intent.createChooser(share, activity.getText(R.string.share)));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lastplayed column of the first channel row whose cp_id and type match
     * radioData's id and type. The query is capped at one row, and the result is null when no row
     * matches or the query fails.
     */
    public static String getChannelLastPlayedId(CompleteData radioData) {
        String mChannelLastPlayed = safeQuery(getLimitUri(RadioStore.Channel.URI, 1),
                new String[] {"lastplayed"},
                "cp_id = ?  and type = ? ",
                        new String[] {radioData.getId(), radioData.getType()},
                        null, new QueryHandler<String>() {
                    @Override
                    public String handle(Cursor cursor) {
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                return cursor.getString(0);
                            }
                        }
                        return null;
                    }
                });
        return mChannelLastPlayed;
    }

    /**
     * Returns true only when the first matching program row has isplayed exactly 1; a missing row
     * or any other value gives false.
     */
    public static boolean isProgramPlayed(CompleteData radioData) {
        boolean isProgramPlayed = safeQuery(getLimitUri(RadioStore.Program.URI, 1),
                new String[] {"isplayed"},
                "cp_id = ?  and type = ? ",
                        new String[] {radioData.getId(), radioData.getType()},
                        null, new QueryHandler<Boolean>() {
                    @Override
                    public Boolean handle(Cursor cursor) {
                        if (cursor != null && cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                int isProgramPlayed = cursor.getInt(0);
                                if (isProgramPlayed == 1) {
                                    return true;
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                });
        return isProgramPlayed;
    }

    /**
     * This is a check-and-mark call. It returns true and stores the current time when nothing
     * positive is stored, or when the gap either way is larger than interval; Math.abs also
     * catches a clock that was set back. For example, with a stored time of 1,000, a current time
     * of 90,000,000 and a one-day interval, the gap of 89,999,000 exceeds 86,400,000, so the
     * method returns true. An immediate second call then returns false.
     */
    public static boolean checkOverTimeInterval(String timeKey, long interval) {
        Context context = ApplicationHelper.instance().getContext();
        long lastSavedTime;
        long currentTime = System.currentTimeMillis();
        lastSavedTime = PreferenceCache.getPrefAsLong(context, timeKey);
        if (lastSavedTime <= 0 || Math.abs(currentTime - lastSavedTime) > interval) {
            PreferenceCache.setPrefAsLong(context, timeKey, currentTime);
            return true;
        }
        return false;
    }

    public static <T> String concatAll(Collection<T> collection, String splitStr) {
        return concatAll(collection, splitStr, null);
    }

    /**
     * The separator is placed only between elements, so ["a", "b", "c"] with "," gives "a,b,c". A
     * null or empty collection gives "".
     */
    public static <T> String concatAll(Collection<T> collection, String splitStr, ConcatConverter<T> converter) {
        if (collection == null || collection.isEmpty()){
            return "";
        }
        StringBuilder sbStr = new StringBuilder();
        for (T obj : collection) {
            if (sbStr.length() > 0) {
                sbStr.append(splitStr);
            }
            sbStr.append(converter != null ? converter.convertToString(obj) : obj.toString());
        }
        return sbStr.toString();
    }

    /**
     * Reads a file that holds one JSON object per line into a JSONArray, creating the file first
     * if it is missing. The try wraps the whole loop, so the first unreadable line or IO error
     * ends reading, and the objects read before it are kept. The method never returns null,
     * although the array may be empty.
     */
    public static JSONArray readFromFile(File file) {
        FileReader fileReader = null;
        BufferedReader bufferReader = null;
        JSONArray dataJsonArray = new JSONArray();
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileReader = new FileReader(file);
            bufferReader = new BufferedReader(fileReader);
            String temp = null;
            while ((temp = bufferReader.readLine()) != null) {
                dataJsonArray.put(new JSONObject(temp));
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (bufferReader != null) {
                    bufferReader.close();
                }
            } catch (IOException e) {
            }
        }
        return dataJsonArray;
    }

    /**
     * Appends radioData as one JSON line unless an entry with the same cp_id and type is already
     * there, which makes repeat calls for one item write it only once. Each call reads and parses
     * the whole file first. If parsing throws a JSONException, nothing is written.
     */
    public static void saveToFile(String path, CompleteData radioData) {
        File outputFile = new File(path);
        boolean isInFile = false; // preload default is false
        FileWriter fwriter = null;
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            JSONArray dataJsonArray = readFromFile(outputFile);
            List<CompleteData> list = transferJson2Group(dataJsonArray);
            for (CompleteData data : list){
                if (TextUtils.equals(data.getCp_id(), radioData.getCp_id()) && TextUtils.equals(data.getType(), radioData.getType())) {
                    isInFile = true;
                    break;
                }
            }
            if (!isInFile){
                // Append mode keeps the lines that are already in the file.
                fwriter = new FileWriter(outputFile, true);
                fwriter.write(JSON.toJSONString(radioData) + "\n");
                fwriter.flush();
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            try {
                if (fwriter != null) {
                    fwriter.close();
                }
            } catch (IOException e) {
            }

        }
    }

    /**
     * Opens the file in append mode and does not remove existing lines, and unlike saveToFile it
     * does no duplicate check. removeFromDownloadChannel deletes the file first, so after its call
     * the file holds only the given list.
     */
    public static void saveToFileAfterDelete(String path, List<CompleteData> list) {
        File outputFile = new File(path);
        FileWriter fwriter = null;
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            fwriter = new FileWriter(outputFile, true);
            for (CompleteData radioData : list) {
                fwriter.write(JSON.toJSONString(radioData) + "\n");
            }
            fwriter.flush();
        } catch (IOException e) {
        } finally {
            try {
                if (fwriter != null) {
                    fwriter.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each element is turned back into a string and parsed by fastjson into a CompleteData,
     * keeping the array order. An empty array gives an empty list.
     */
    public static List<CompleteData> transferJson2Group(JSONArray array) throws JSONException
    {
        CompleteData item;
        List<CompleteData> list = Lists.newArrayList();
        for (int i=0; i < array.length(); ++i)
        {
            item = JSON.parseObject(array.get(i).toString(), CompleteData.class);
            list.add(item);
        }
        return list;
    }

    /**
     * Deletes depth first, removing children before their directory, because File.delete does not
     * remove a directory that still has contents. A path that is neither a file nor a directory is
     * left alone.
     */
    public static void delete(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }

        if(file.isDirectory()){
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
        }
    }

    /**
     * Recursively deletes each child whose name, once the part from the last dot on is removed,
     * contains fileName anywhere. For example, "123" matches both a123b.mp3 and 123.dat. An empty
     * directory at deletePath is itself deleted.
     */
    public static void deleteLikeFile(String deletePath, String fileName) {
        File file = new File(deletePath);
        if (file.exists()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
            } else {
                for (int i = 0; i < childFiles.length; i++) {
                    // Cuts the name at the last dot, so show.part.m4a is compared as show.part.
                    String tempFileName = childFiles[i].getName().substring(0, childFiles[i].getName().lastIndexOf("."));
                    if (tempFileName.indexOf(fileName)!=-1) {
                        delete(childFiles[i]);
                    }
                }
            }
        }
    }

    /**
     * Loads the channel index download.dat, and for each requested global id finds the matching
     * channel. For that channel it clears the download key of every bitrate of every program in
     * its index, then deletes its folder. Afterwards the index is deleted and rewritten without
     * the removed channels.
     */
    public static void removeFromDownloadChannel(List<String> channelIds) {
        List<CompleteData> list = Lists.newArrayList();
        CompleteData data;
        List<CompleteData> listSave = new ArrayList<CompleteData>();

        String path = getDownloadChannelDat();
        File file = new File(path);
        JSONArray dataJsonArray = readFromFile(file);
        if (dataJsonArray.length() > 0) {
            try {
                list = transferJson2Group(dataJsonArray);
            } catch (JSONException e) {
            }
        }

        // The inner loop stops at the first match, and listSave keeps growing, so removeAll can
        // remove earlier matches again; removing them again changes nothing.
        for (String channelId : channelIds){
            for(Iterator<CompleteData> iterator = list.iterator(); iterator.hasNext(); ) {
                data = iterator.next();
                // A match is decided by the global id built from cp_id and type, so channelIds
                // must hold global ids and not plain cp_ids.
                String channelGlobalId = GlobalIds.toGlobalId(data.getCp_id(), data.getType());
                if (TextUtils.equals(channelId, channelGlobalId)) {
                    listSave.add(data);
                    List<CompleteData> listDelete = Lists.newArrayList();
                    String pathDelete = getDownloadProgramDataPath(data.getType(), data.getCp_id());
                    File fileDelete = new File(pathDelete);
                    JSONArray dataJsonDeleteArray = readFromFile(fileDelete);
                    if (dataJsonArray.length() > 0) {
                        try {
                            listDelete = transferJson2Group(dataJsonDeleteArray);
                        } catch (JSONException e) {
                        }
                    }
                    if (listDelete != null) {
                        MediaInfo mediaInfo;
                        CompleteData tempData;
                        List<MediaInfo.BitratesUrl> listBitratesUrl;
                        for (Iterator<CompleteData> deleteIterator = listDelete.iterator(); deleteIterator.hasNext();) {
                            tempData = deleteIterator.next();
                            mediaInfo = JSON.parseObject(tempData.getMediainfo(), MediaInfo.class);
                            listBitratesUrl = mediaInfo.bitrates_url;
                            for (int i = 0; i < listBitratesUrl.size(); i++) {
                                // There is one key per program and bitrate, in the form
                                // cp_id$type$bitrate, for example 42$3$64.
                                String downloadKey = tempData.getCp_id() + "$" + tempData.getType() + "$" + listBitratesUrl.get(i).bitrate;
                                DownloadStatusManager.deleteDownloadKey(downloadKey);
                            }
                        }
                    }

                    // Removes the whole type@cp_id folder, including every bitrate subfolder and
                    // the program index.
                    String deletepath = getDownloadChannelPath(data.getType(), data.getCp_id());
                    File dataPath = new File(deletepath);
                    delete(dataPath);
                    break;
                }
            }
            list.removeAll(listSave);
        }
        DownloadStatusManager.deleteDownloadPath();
        // The index is deleted first because saveToFileAfterDelete appends; otherwise the removed
        // channels would stay in the file.
        delete(file);
        saveToFileAfterDelete(path, list);
    }

    /**
     * Download layout is downloadPath/type@id/bitrate, so type 3, id 42 and bitrate 64 give
     * .../3@42/64.
     */
    public static String getDownloadChannelPath(String channelType, String channelId, int bitrate) {
        return StorageUtil.getDownloadPath() + File.separator + channelType  + "@" + channelId  + File.separator + bitrate;
    }

    public static String getDownloadChannelPath(String channelType, String channelId) {
        return StorageUtil.getDownloadPath() + File.separator + channelType  + "@" + channelId;
    }

    /**
     * This is the per-channel program index, using the same one-JSON-object-per-line format as the
     * channel index.
     */
    public static String getDownloadProgramDataPath(String channelType, String channelId) {
        return StorageUtil.getDownloadPath() + File.separator + channelType + "@" + channelId + File.separator + "download.dat";
    }

    /**
     * This is the top-level channel index that saveToFile and removeFromDownloadChannel maintain.
     */
    public static String getDownloadChannelDat() {
        return StorageUtil.getDownloadPath() + File.separator + "download.dat";
    }

    /**
     * A null or empty string gives -1; text that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int convertString2Int(String str) {
        int intValue = -1;
        if (TextUtils.isEmpty(str)) {
            return intValue;
        }
        intValue = Integer.valueOf(str);
        return intValue;
    }

    /**
     * Builds the same type@id/bitrate folder as getDownloadChannelPath, creating it if needed. The
     * extension is taken from the URL through MimeTypeMap, so a URL ending in a.m4a gives
     * folder/fileName.m4a.
     */
    public static String getFilePathOfMathBitrate(String channelId, String channelType, String fileName, String url, int bitrate) {
        String dirctory = StorageUtil.getDownloadPath() + File.separator + channelType  + "@" + channelId + File.separator + bitrate;
        File file = new File(dirctory);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        String extensionName = MimeTypeMap.getFileExtensionFromUrl(url);
        String path = dirctory + File.separator + fileName + "." + extensionName;
        return path;
    }

    /**
     * Null arguments are ignored. Unregistering a receiver that is not registered throws, so the
     * exception is caught and only logged.
     */
    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            MusicLog.e(TAG, "unregister receiver failed");
        }
    }

    /**
     * The log tag used by safeUnregisterReceiver; being a static constant, it can be declared
     * after its use.
     */
    public static final String TAG = "RadioUtil";
}
