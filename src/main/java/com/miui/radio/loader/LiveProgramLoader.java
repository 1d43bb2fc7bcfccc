/*
 * Fetches program schedules for live channels. loadAll walks every group's children and calls
 * loadProgramList for each live channel. loadProgramList starts a MergeVolleyLoader for the
 * channel and keeps requesting further pages while pages come back full. When the chain ends, the
 * optional callback receives the channel and the adapter is refreshed.
 */
package com.miui.radio.loader;

import android.content.Loader;
import android.widget.BaseAdapter;

import com.miui.radio.data.CompleteData;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public class LiveProgramLoader {
    private static final String TAG = "LiveProgramLoader";

    public interface ProgramLoadCallBack {
        void onLoadComplete(CompleteData root);
    }

    public static void loadAll(final List<CompleteData> groupList, final BaseAdapter dataAdapter) {
        if (groupList != null) {
            MusicLog.d(TAG, "start load...");
            for (CompleteData group : groupList) {
                List subList = group.getSubList();
                // Children that are not CompleteData are skipped; a group whose sub list is null
                // throws here.
                for (Object obj : subList) {
                    if (obj instanceof CompleteData) {
                        CompleteData data = (CompleteData) obj;
                        if (data.isChannel() && data.isLive()) {
                            loadProgramList((CompleteData) obj, dataAdapter, null);
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void loadProgramList(final CompleteData channel, final BaseAdapter dataAdapter, final ProgramLoadCallBack callBack) {
        // A channel that already has programs is left alone, so repeated calls issue no requests.
        if (channel.getSubList() == null || channel.getSubList().size() <= 0) {
            final MergeVolleyLoader programListLoader = new MergeVolleyLoader(4, channel);
            programListLoader.registerListener(4, new Loader.OnLoadCompleteListener<List<CompleteData>>() {
                @Override
                public void onLoadComplete(Loader<List<CompleteData>> loader, List<CompleteData> data) {
                    if (data == null) {
                        MusicLog.e(TAG, "load live program list failed: " + channel.getTitle());
                    } else {
                        // The merged list replaces the channel's programs on every page. The
                        // program count is read from the first entry's own sub list, so it is 0
                        // when that entry has none.
                        channel.setSubList(data);
                        int currentSize = 0;
                        if (data.size() > 0 && data.get(0).getSubList() != null)
                            currentSize = data.get(0).getSubList().size();
                        MusicLog.d(TAG, "load one channel finished: " + channel.getTitle()
                                + ", size: " + currentSize);
                        // Another page is requested only when one remains and the count filled the
                        // page. The same loader calls this listener again, so the chain ends on a
                        // short page or the last page. A failure only logs and stops, with no
                        // callback and no adapter refresh.
                        if (channel.getPagingProvider().hasNextPage()
                                && channel.getPagingProvider().isSizeFillPage(currentSize)) {
                            programListLoader.loadNextPage();
                        } else {
                            if (callBack != null)
                                callBack.onLoadComplete(channel);
                            if (dataAdapter != null)
                                dataAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            MusicLog.d(TAG, "load one channel start: " + channel.getTitle());
            // The loader is started directly, not through a loader manager. Results arrive through
            // the listener registered above.
            programListLoader.startLoading();
        }
    }
}
