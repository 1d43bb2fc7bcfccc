/*
 * Phone variant that ApplicationHelper builds through reflection. On create it allows or blocks
 * network access according to a stored preference. On memory-trim callbacks it shrinks the image
 * cache, and it names the playback service class.
 */
package com.miui.radio.utils;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;

import com.miui.radio.service.RadioPlaybackService;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;

public class PhoneApplicationHelper extends ApplicationHelper {
    static final String TAG = "PhoneApplicationHelper";

    @Override
    public void onApplicationCreate(Context context) {
        // Must run first, because it sets mContext, which the next line reads.
        super.onApplicationCreate(context);
        boolean showAlert = PreferenceCache.getPrefAsBoolean(mContext, "enable_cta_alert_dialog");
        // Network access is allowed only when the enable_cta_alert_dialog preference is false.
        NetworkUtil.setNetworkAllow(context, !showAlert);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        MusicLog.d(TAG, "on trim memory, level=" + level);
        if (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level) {
            // When the UI is hidden, compaction is deferred 5 seconds on a Handler bound to the
            // calling thread's Looper. At the moderate level the cache is compacted, dumped and
            // cleaned at once. Other levels do nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VolleyHelper.compactImageCache();
                }
            }, 5000);
        } else if (ComponentCallbacks2.TRIM_MEMORY_MODERATE == level) {
            VolleyHelper.compactImageCache();
            VolleyHelper.dumpImageCache();
            VolleyHelper.cleanImageCache();
        }
    }

    @Override
    public Class<?> getServiceClass() {
        return RadioPlaybackService.class;
    }
}
