/*
 * Resolves the base URL for live and virtual channel playback from hosts given by the Qingting
 * MediaCenter SDK and persisted through PreferenceCache. When NetworkUtil allows network use, init
 * sets up MediaCenter and sets a flag, and the next getHostUrl then fetches fresh host lists and
 * stores the first host of each. Otherwise hosts come from the static fields, then from the
 * preferences. If a host is still empty, getHostUrl falls back to MediaInfo.DEFAULT_HOST.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.text.TextUtils;

import com.miui.radio.data.MediaInfo;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;

import fm.qingting.sdk.mediacenter.MediaCenter;

import java.util.List;

public class QTHost {

    private static final String TAG = "QTHost";

    /**
     * Set by init and cleared by the next checkQTHostInPref, so each init leads to at most one
     * fetch of the SDK host lists.
     */
    private static boolean sShouldUpdateHost = false;
    private static String LIVE_CHANNEL_PLAY_HOST;
    private static String VIRTUAL_CHANNEL_PLAY_HOST;

    public static void init() {
        if (NetworkUtil.getNetworkAllowCache()) {
            Context context= ApplicationHelper.instance().getContext();
            MediaCenter.getInstance().init(context);
            sShouldUpdateHost = true;
            MusicLog.i(TAG, "update qingting host list");
        }
    }

    public static String getHostUrl(boolean isLiveChannel) {
        checkQTHostInPref();

        String hostUrl;

        String host = isLiveChannel ? LIVE_CHANNEL_PLAY_HOST : VIRTUAL_CHANNEL_PLAY_HOST;
        if (!TextUtils.isEmpty(host)) {
            hostUrl = "http://" + host;
        } else if(isLiveChannel) {
            hostUrl = MediaInfo.DEFAULT_HOST.live;
        } else {
            hostUrl = MediaInfo.DEFAULT_HOST.od;
        }
        MusicLog.d(TAG, "getHostUrl:"+hostUrl);
        return hostUrl;
    }

    /**
     * Handles three cases in order: a pending refresh after init, both hosts already in memory, or
     * a load from the preferences. Both fields must be non-empty to skip the load, so one missing
     * host makes every call reread both keys.
     */
    private static void checkQTHostInPref() {
        if (sShouldUpdateHost) {
            MusicLog.d(TAG, "checkQTHostInPref, return from preference.");
            // Cleared before fetching, so a failed or empty fetch is not retried. That field is
            // then left null and getHostUrl uses the default.
            sShouldUpdateHost = false;
            updateAllQTHost();
        } else if (!TextUtils.isEmpty(LIVE_CHANNEL_PLAY_HOST)
                && !TextUtils.isEmpty(VIRTUAL_CHANNEL_PLAY_HOST)) {
            MusicLog.d(TAG, "checkQTHostInPref, return from static variable.");
        } else {
            Context context = ApplicationHelper.instance().getContext();
            LIVE_CHANNEL_PLAY_HOST = PreferenceCache.getPrefAsString(context,
                    PreferenceCache.PREF_QT_HOST_LIVE_CHANNEL_PLAY);
            VIRTUAL_CHANNEL_PLAY_HOST = PreferenceCache.getPrefAsString(context,
                    PreferenceCache.PREF_QT_HOST_VIRTUAL_CHANNEL_PLAY);
            if (!TextUtils.isEmpty(LIVE_CHANNEL_PLAY_HOST)
                    && !TextUtils.isEmpty(VIRTUAL_CHANNEL_PLAY_HOST)) {
                MusicLog.d(TAG, "checkQTHostInPref, return from preference.");
            } else {
                MusicLog.d(TAG, "checkQTHostInPref, can't find.");
            }
        }
    }

    /**
     * @see fm.qingting.sdk.mediacenter.MediaCenter
     */
    private static void updateAllQTHost() {
        LIVE_CHANNEL_PLAY_HOST = updateQTHostInPref("radiohls",
                PreferenceCache.PREF_QT_HOST_LIVE_CHANNEL_PLAY);

        VIRTUAL_CHANNEL_PLAY_HOST = updateQTHostInPref("virutalchannel",
                PreferenceCache.PREF_QT_HOST_VIRTUAL_CHANNEL_PLAY);
    }
    /**
     * you will have to init MediaCenter first.
     */
    private static String updateQTHostInPref(String qtHostType, String preferenceKey) {
        Context context = ApplicationHelper.instance().getContext();
        List<String> hostList = MediaCenter.getInstance().getHosts(qtHostType, null);
        String host = null;
        // Only the first host of the list is kept. A null or empty list writes nothing, so the
        // preference keeps its previous value.
        if (hostList != null && hostList.size() > 0) {
            host = hostList.get(0);
            PreferenceCache.setPrefAsString(context, preferenceKey, host);
        }
        return host;
    }
}
