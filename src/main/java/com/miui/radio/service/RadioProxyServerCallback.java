/*
 * Supplies the proxy server with its network rule and the cache file name for each streamed
 * request.
 */
package com.miui.radio.service;

import android.content.Context;
import android.net.Uri;

import com.miui.radio.utils.PreferenceCache;
import com.xiaomi.music.asyncplayer.AudioPlayer;
import com.xiaomi.music.asyncplayer.proxy_server.ProxyServerCallback;
import com.xiaomi.music.asyncplayer.proxy_server.RequestInfo;
import com.xiaomi.music.network.NetworkUtil;

import java.io.File;

final class RadioProxyServerCallback implements ProxyServerCallback {
    private final Context mContext;

    public RadioProxyServerCallback(final Context app, AudioPlayer.PlayerStrategy playerStrategy) {
        mContext = app;
    }

    @Override
    public boolean isNetworkAllowed() {
        // Network is denied only when the temporary and the listening metered-network preferences
        // are both set and the active network is metered; clearing either preference allows it.
        return !PreferenceCache.getPrefAsBoolean(mContext, "metered_network_disallow_temp")
                || !PreferenceCache.getPrefAsBoolean(mContext, "metered_network_disallow_listen")
                || !NetworkUtil.isActiveNetworkMetered(mContext);
    }

    @Override
    public String getCacheName(RequestInfo mediaSource) {
        Uri uri = Uri.parse(mediaSource.mUrl);
        String path = uri.getPath();
        String ext = "mp3";
        int index = path.lastIndexOf(".");
        // The extension is taken only from a dot in the last path segment with text after it:
        // "/a/b.m4a" gives m4a, while "/a.b/c" or "/a/c." keep mp3.
        if (index > 0 && index > path.lastIndexOf('/') && index + 1 < path.length()) {
            ext = path.substring(index + 1);
        }

        String extra = mediaSource.mExtra != null ? mediaSource.mExtra : "";

        // With no extra the name is the encoded id, then "_", then the extension, such as the
        // encoded id followed by "_.m4a".
        return NetworkUtil.encode(mediaSource.mId) + "_" + extra + "." + ext;
    }

    @Override
    public void onTransportCompletion(RequestInfo mediaSource, boolean success, File file) {
    }

    @Override
    public String getCopyPath(RequestInfo mediaSource) {
        return null;
    }
}
