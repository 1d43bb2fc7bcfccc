/*
 * Checks the children of a grouped list for server-side changes. Live children get their program
 * schedule loaded. Every other child has its detail fetched through Volley, and when the fetched
 * update time differs, the child's data is replaced in place, flagged as updated, saved, and the
 * listener is told to show an update mark. Requests run asynchronously, so loadChannels returns
 * before any result arrives.
 */
package com.miui.radio.loader;

import android.widget.BaseAdapter;

import com.alibaba.fastjson.TypeReference;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.radio.data.CompleteData;
import com.miui.radio.ui.adapter.GroupAdapter;
import com.miui.radio.ui.listener.FragmentInterface;
import com.miui.radio.utils.volley.VolleyHelper;
import com.miui.radio.utils.volley.VolleyRequestFactory;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.util.List;

public class FavoriteChannelUpdateLoader {
    private static final String TAG = "FavoriteChannelUpdateLoader";

    public static void loadChannels(final BaseAdapter dataAdapter, final FragmentInterface.FragmentUpdateListener listener) {
        // The adapter must be a GroupAdapter, or the cast throws. A null or empty child list does
        // nothing.
        final List<CompleteData> list = ((GroupAdapter) dataAdapter).getData().getSubList();
        if (list != null && list.size() > 0) {
            MusicLog.d(TAG, "load channels start.");
            for (CompleteData data : list) {
                if (data.isLive()) {
                    // 直播频道只加载节目表
                    LiveProgramLoader.loadProgramList(data, dataAdapter, null);
                } else {
                    checkChannelUpdated(data, listener);
                }
            }
        }
    }

    private static void checkChannelUpdated(final CompleteData data, final FragmentInterface.FragmentUpdateListener listener) {
        FastJsonRequest<CompleteData> configRequest = new FastJsonRequest<CompleteData>(
                VolleyRequestFactory.getChannelDetailUrl(data), new TypeReference<CompleteData>() {
                }.getType(), new Response.Listener<CompleteData>() {
                    @Override
                    public void onResponse(CompleteData response) {
                        // Invalid responses are ignored, with nothing logged.
                        if (response.isValid()) {
                            MusicLog.d(TAG, "check channel...");
                            // Equal times mean nothing changed, so neither the stored data nor the
                            // listener is touched.
                            if (response.getUpdatetime() == data.getUpdatetime()) {
                                MusicLog.d(TAG, "check channel, time not changed:" + data.getUpdatetime());
                            } else {
                                MusicLog.d(TAG, "check channel, updated! oldTime:" + data.getUpdatetime() + ", newTime" + response.getUpdatetime());
                                // Copies the response into the same object the adapter holds, then
                                // persists it. The listener may be null.
                                data.updateData(response);
                                data.setUpdated(true);
                                data.saveOrUpdate(false, true, false);
                                if (listener != null)
                                    listener.showUpdateIcon();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure is only logged; the child keeps its old data and is not
                        // flagged as updated.
                        MusicLog.e(TAG, "load channel detail failed.");
                    }
                });
        configRequest.markAnonymous();
        VolleyHelper.get().add(configRequest);
    }
}
