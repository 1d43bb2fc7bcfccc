/*
 * Loads a list of saved items from a JSON file on a loader background thread, then filters it on
 * delivery. The background step parses the file into mList. deliverResult then keeps either the
 * whole list, when any item is a channel, or only the items whose downloaded file is on disk. It
 * caches that result in mList and passes it on while the loader is started. Stopping cancels a
 * pending load.
 */
package com.miui.radio.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.OperationCanceledException;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.MediaInfo;
import com.miui.radio.utils.GlobalIds;
import com.miui.radio.utils.RadioUtil;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupFileLoader extends AsyncTaskLoader<List<CompleteData>> {
    /**
     * Holds the last parsed or filtered list. It stays null until a load produces one, and while
     * it is null onStartLoading loads again.
     */
    List<CompleteData> mList;
    boolean mIsRegistered = false;
    String mPath;

    public GroupFileLoader(Context context, String path) {
        super(context);
        mPath = path;
    }

    /**
     * background thread
     */
    @Override
    public List<CompleteData> loadInBackground() {
        // Ends the load with OperationCanceledException when it was cancelled before the file is
        // read.
        synchronized (this) {
            if (isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            }
        }
        /**
         * 从本地文件读取数据在 额外的线程中，防止阻塞主线程
         */
        File file = new File(mPath);
        JSONArray dataJsonArray = RadioUtil.readFromFile(file);
        // An empty array or a JSONException leaves mList unchanged, so the previous result, or
        // null, is returned.
        if (dataJsonArray.length() > 0) {
            try {
                mList = RadioUtil.transferJson2Group(dataJsonArray);
            } catch (JSONException e) {
            }
        }
        return mList;
    }

    /**
     * If any item is a channel, the whole unfiltered list is delivered. Otherwise an item is kept
     * only when a local file exists for one of its bitrates, and is added once. Delivery happens
     * only while started.
     */
    @Override
    public void deliverResult(List<CompleteData> list) {
        List<CompleteData> result = Lists.newArrayList();
        boolean isChannel = false;
        if (list != null) {
            for (CompleteData savedData : list) {
                if (savedData.isChannel()) {
                    // 含有频道时不校验文件，直接使用整个列表
                    isChannel = true;
                    break;
                }
                String parentType = GlobalIds.getChannelType(savedData.getType());
                String parentId = savedData.getCp_parentid();
                // Each item carries its media info as a JSON string, and its bitrates_url entries
                // list the candidate files.
                MediaInfo mediainfo = JSON.parseObject(savedData.getMediainfo(), MediaInfo.class);

                List<MediaInfo.BitratesUrl> listBitratesUrl = mediainfo.bitrates_url;
                // 校验每个Bitrate的文件是否存在，存在则保留该条目
                for (MediaInfo.BitratesUrl url : listBitratesUrl) {
                    String filename = savedData.getName();
                    // The path for each bitrate is built from the parent id, channel type, item
                    // name, URL path and bitrate. An item with no existing file for any bitrate is
                    // left out.
                    String path = RadioUtil.getFilePathOfMathBitrate(parentId, parentType, filename, url.path,
                            url.bitrate);
                    File file = new File(path);
                    if (file.exists()) {
                        result.add(savedData);
                        break;
                    } // 不存在的条目被remove掉
                }
            }
            // Items checked before the channel was found were already added to result, but the
            // full list replaces it.
            if (isChannel) {
                mList = list;
            } else {
                mList = result;
            }
            if (isStarted()) {
                super.deliverResult(mList);
            }
        } else if (isStarted()) {
            super.deliverResult(null);
        }
    }

    @Override
    protected void onStartLoading() {
        // Loads when the content has changed or nothing is cached yet. Otherwise no load is
        // started.
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
