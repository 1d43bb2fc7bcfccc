/*
 * Collects the intent action names, extra keys and package name used to start and signal parts of
 * the radio app, as interface constants that callers share.
 */
package com.miui.radio.utils;

/**
 * 存放所有的启动Intent，便于使用与管理
 */
public interface RadioActions {

    // 启动主页
    String ACTION_MAIN = "com.miui.radio.MAIN";
    // 启动播放页面
    String ACTION_PLAYBACK_PAGE = "com.miui.radio.internal.PLAYBACK_PAGE";

    String ACTION_SLEEP_MODE_FIRE = "com.miui.radio.SLEEP_MODE_FIRE";

    String ACTION_AIRKAN_CONNECTED_DEVICE_CHANGED = "AIRKAN_CONNECTED_DEVICE_CHANGED";

    /**
     * These two match the platform's own broadcast action strings for finished downloads and
     * connectivity changes.
     */
    String ACTION_DOWNLOAD_COMPLETE = "android.intent.action.DOWNLOAD_COMPLETE";
    String ACTION_NET_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    String ACTION_NOWPLAYING_ALBUM_MODE_CHANGED = "com.miui.radio.album_mode_changed";

    String ACTION_METERED_PLAY_ALERT = "com.miui.radio.METERED_PLAY_ALERT";

    String EXTRA_OLD_DEVICE = "old_device";
    String EXTRA_NEW_DEVICE = "new_device";

    String EXTRA_ALLOW_USE_METERED = "allow_use_metered";
    String KEY_URL = "url";
    String PACKAGE_NAME = "com.miui.radio";
}
