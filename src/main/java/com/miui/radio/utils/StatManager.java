/*
 * Turns player status changes, page opens and daily, weekly and monthly activity into TrackEvent
 * objects and sends them to the Analytics service. Events are built on the caller's thread; apply
 * queues them on the statistics executor, where applyInternal adds the system and MIUI versions,
 * opens a session, tracks each event and closes the session. The activity stats store the last
 * reported period in PreferenceCache and send an event only when the current period differs. Play
 * start and end, and the bootstrap call from the main activity, go to the LogInfo SDK only when
 * the cached network-allow flag is set.
 */
package com.miui.radio.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.miui.radio.data.CompleteData;
import com.miui.radio.executor.ExecutorManager;
import com.xiaomi.music.asyncplayer.PlayStatistics;
import com.xiaomi.music.model.Status;
import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MusicLog;

import fm.qingting.sdk.utils.LogInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.analytics.Analytics;

public class StatManager {
    private static final String TAG = "StatManager";

    static final String EVENT_PLAY_TRACK = "play_track";
    static final String EVENT_PLAY_TRACK_ERROR = "play_track_error";
    static final String EVENT_PLAY_TRACK_START = "play_track_start";

    /**
     * Only null here, so getSystemVersion builds the version from Build each time.
     */
    private static String sSystemVersion = null;
    /**
     * Sent as miui_version with every event in applyInternal.
     */
    private static String MIUIVERSION = "V6";
    public static String STAT_OPEN_PAGE = "stat_open_page";
    public static String STAT_PAGE_TYPE = "stat_page_type";
    public static String STAT_PAGE_ID = "stat_page_id";
    public static String STAT_PAGE_NAME = "stat_page_name";

    public static String STAT_CLICK_BUTTON = "stat_click_button";
    public static String STAT_BUTTON_ID = "stat_button_id";

    public static String STAT_PLAYBACK = "stat_playback";
    public static String STAT_PLAYBACK_DURATION = "stat_playback_duration";

    public static String TYPE_UNKNOWN = "type_unknown";
    public static String ID_UNKNOWN = "id_unknown";
    public static String NAME_UNKNOWN = "name_unknown";

    /**
     * Maps page-type keys to Chinese display labels, which are reported as stat_page_type;
     * statOpenPage reports a type with no entry as given.
     */
    private static HashMap<String, String> sTypeMap = Maps.newHashMap();
    static {
        sTypeMap.put("Channel", "直播节目页");
        sTypeMap.put("LiveHot", "热门直播的更多页");
        sTypeMap.put("LiveCategory", "广播里的更多页");
        sTypeMap.put("SubCategory", "点播分类里的更多页，或某个专题页");
        sTypeMap.put("VirtualChannel", "点播节目页");
        sTypeMap.put("VodCategory", "更多页中的某个分类页");
        sTypeMap.put("default", "号外号外的更多页");
        sTypeMap.put("history", "收听历史页");
        sTypeMap.put("live", "广播页");
        sTypeMap.put("UIGoFM", "广播页");
        sTypeMap.put("more", "更多分类页");
        sTypeMap.put("online_main", "首页");
        sTypeMap.put("Recommend", "首页精品推荐的更多页");
        sTypeMap.put("search", "搜索页");
        sTypeMap.put("topic", "首页热门专题的更多页");
        sTypeMap.put("vod", "首页新闻、小说、相声页");
    }

    /**
     * Adapts this class to PlayStatistics, so each status the player posts goes to
     * postOnlinePlayStatusAsync.
     */
    public static PlayStatistics.StatUploader newStatusUploader() {
        return new PlayStatistics.StatUploader() {

            @Override
            public void postStatus(Status status) {
                postOnlinePlayStatusAsync(status);
            }
        };
    }

    /**
     * Chooses the event from status.mState: 4 gives play_track, 5, 6 or 7 gives play_track_error
     * and 2 gives play_track_start; any other state posts nothing.
     */
    public static void postOnlinePlayStatusAsync(Status status) {
        Context context = ApplicationHelper.instance().getContext();

        String netType = NetworkUtil.getActiveNetworkTypeName(context);

        final String id = status.mId;

        TrackEvent event = null;
        if (status.mState == 4) {
            event = new TrackEvent(EVENT_PLAY_TRACK);
        } else if (status.mState == 5
                || status.mState == 6
                || status.mState == 7) {

            // Error states are dropped when the network is not allowed or not active, so no error
            // is reported while the device cannot connect.
            if (!NetworkUtil.isNetworkAllow(context) || !NetworkUtil.isActive(context)) {
                return;
            }

            event = new TrackEvent(EVENT_PLAY_TRACK_ERROR);
        } else if (status.mState == 2) {
            event = new TrackEvent(EVENT_PLAY_TRACK_START);
        }

        if (event != null) {
            // The params map holds strings only, so each number is stringified. status.mSongInfo
            // is dereferenced here and must be non-null.
            event.put("track_name", status.mSongInfo.mName)
                .put("id", status.mId)
                .put("bitrate", String.valueOf(status.mBitrate))
                .put("play_dur_ms", String.valueOf(status.getAleadyPlayDurationInMs()))
                .put("status", String.valueOf(status.mState))
                .put("connect_time_ms", String.valueOf(status.mConnectTimeInMs))
                .put("stay_time_ms", String.valueOf(status.getAleadyStayTimeInMs()))
                .put("block_count", String.valueOf(status.mBlockCount))
                .put("user_skip", String.valueOf(status.mUserSkip))
                .put("network_type", netType);

            apply(event);
        }
    }

    public static void postUserStartAsync() {
    }

    /**
     * Callers return before any analytics work runs. The list is read later on the executor, so it
     * must not be changed after it is passed in.
     */
    public static void apply(final List<TrackEvent> events) {
        ExecutorManager.forStatistics().execute(new Runnable() {
            @Override
            public void run() {
                applyInternal(events);
            }
        });
    }

    public static void apply(TrackEvent event) {
        // Arrays.asList wraps the single event in a fixed-size list.
        apply(Arrays.asList(event));
    }

    private static void applyInternal(List<TrackEvent> events) {
        // A null or empty list returns before any session is started.
        if (events == null || events.isEmpty()) {
            return;
        }

        Context context = ApplicationHelper.instance().getContext();
        Analytics analytics = Analytics.getInstance();
        analytics.startSession(context);

        for (TrackEvent event : events) {
            // hasParams is read before the version params are added, because those make every map
            // non-empty. An event built only from an id and a value, such as those from
            // statActiveByKey, is therefore sent through the value overload, and its version
            // params are not sent.
            boolean hasParams = !event.mParams.isEmpty();
            event.put("sys_version", getSystemVersion());
            event.put("miui_version", MIUIVERSION);
            if (!hasParams) {
                analytics.trackEvent(event.mId, event.mValue);
            } else {
                analytics.trackEvent(event.mId, event.mParams);
            }
            if (MusicLog.isLoggable(TAG, Log.DEBUG)) {
                MusicLog.d(TAG, "id=" + event.mId);
                if (!hasParams) {
                    MusicLog.d(TAG, "value=" + event.mValue);
                } else {
                    for (Map.Entry<String, String> param : event.mParams.entrySet()) {
                        MusicLog.d(TAG, "key=" + param.getKey() + ", value=" + param.getValue());
                    }
                }
            }
        }


        analytics.endSession();
    }

    /**
     * Uses Build.VERSION.RELEASE + "_" + INCREMENTAL whenever sSystemVersion is null or empty. The
     * result is not cached.
     */
    private static String getSystemVersion() {
        return TextUtils.isEmpty(sSystemVersion) ? Build.VERSION.RELEASE + "_"
                + Build.VERSION.INCREMENTAL : sSystemVersion;
    }

    /**
     * Tag-prefixed placeholder. For example, tag "T" gives "T:type_unknown"; the id and name
     * variants below work the same way.
     */
    private static String getUnknownType(String tag) {
        return tag + ":" + TYPE_UNKNOWN;
    }

    private static String getUnknownId(String tag) {
        return tag + ":" + ID_UNKNOWN;
    }

    private static String getUnknownName(String tag) {
        return tag + ":" + NAME_UNKNOWN;
    }

    /**
     * Empty fields get tag-prefixed placeholders before the lookup. For example, type "search" is
     * reported with its mapped label, while a null type with tag "T" becomes "T:type_unknown", has
     * no map entry and is reported as that string.
     */
    public static void statOpenPage(String type, String id, String name, String tag) {
        TrackEvent event = new TrackEvent(STAT_OPEN_PAGE);

        type = TextUtils.isEmpty(type) ? getUnknownType(tag) : type;
        id = TextUtils.isEmpty(id) ? getUnknownId(tag) : id;
        name = TextUtils.isEmpty(name) ? getUnknownName(tag) : name;

        String pageType = sTypeMap.get(type);
        pageType = TextUtils.isEmpty(pageType) ? type : pageType;

        event.put(STAT_PAGE_TYPE, pageType);
        event.put(STAT_PAGE_ID, id);
        event.put(STAT_PAGE_NAME, name);

        apply(event);
    }

    public static void statActive(boolean isMainActivity) {
        // The LogInfo bootstrap runs only from the main activity and only when the cached
        // network-allow flag is set. The activity stats below run in every case.
        if (isMainActivity
                && NetworkUtil.getNetworkAllowCache()) {
            MusicLog.d(TAG, "statActive, isMainActivity.");
            LogInfo.getInstance().bootstrap();
        }

        Time now = new Time();
        now.setToNow();

        // Time.month is 0-based, hence the +1. month packs year and month as year*100+month, and
        // day appends the day of the month with another *100, so both values increase strictly
        // from one period to the next.
        int month  = now.year * 100 + now.month + 1;
        int day    = month * 100 + now.monthDay;
        int week   = now.getWeekNumber();

        MusicLog.d(TAG, "day:" + day + ", week:" + week + ", currentMonth:" + month);

        List<TrackEvent> events = Lists.newArrayList();
        statActiveByKey(events, day, "daily_active");
        statActiveByKey(events, week, "weekly_active");
        statActiveByKey(events, month, "monthly_active");

        apply(events);
    }

    /**
     * The stored preference is updated as soon as a change is seen, before the queued event is
     * actually sent. The event carries the period number as its value and has no params.
     */
    private static void statActiveByKey(List<TrackEvent> events, int curValue, String key) {
        Context context = ApplicationHelper.instance().getContext();

        final int value = PreferenceCache.getPrefAsInteger(context, key);

        if (curValue != value) {
            TrackEvent event = new TrackEvent(key, curValue);
            events.add(event);

            PreferenceCache.setPrefAsInteger(context, key, curValue);
            MusicLog.d(TAG, "stat active, key:" + key + ", value:" + curValue);
        }
    }

    /**
     * radioType is 0 for live content and 1 otherwise. The string ids are converted by
     * RadioUtil.convertString2Int before they reach LogInfo.beginPlay.
     */
    public static void onPlayProgramStart(String categroyId, String channelId,
            String programId, String type) {
        if (NetworkUtil.getNetworkAllowCache()) {
            boolean isLive = CompleteData.isLive(type);
            int radioType = (isLive ? 0 : 1);
            LogInfo.getInstance().beginPlay(RadioUtil.convertString2Int(categroyId),
                    RadioUtil.convertString2Int(channelId),
                    RadioUtil.convertString2Int(programId),
                    radioType);
            MusicLog.d(TAG, "onPlayProgramStart");
        }
    }

    /**
     * Uses the same network-allow gate as onPlayProgramStart, so endPlay is skipped whenever
     * beginPlay would have been skipped.
     */
    public static void onPlayProgramEnd() {
        if (NetworkUtil.getNetworkAllowCache()) {
            LogInfo.getInstance().endPlay();
            MusicLog.d(TAG, "onPlayProgramEnd");
        }
    }

    /**
     * An event id plus either a numeric value (the id-and-value constructor) or string params
     * added with put. put returns this for chaining, and a repeated key overwrites the earlier
     * value.
     */
    public static class TrackEvent {
        private final String mId;
        private final long mValue;
        private final Map<String, String> mParams = Maps.newHashMap();

        public TrackEvent(String id) {
            mId = id;
            mValue = 0;
        }

        public TrackEvent(String id, long value) {
            mId = id;
            mValue = value;
        }

        public TrackEvent put(String key, String value) {
            mParams.put(key, value);
            return this;
        }
    }
}
