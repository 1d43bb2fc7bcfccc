/*
 * Maps content type strings from the server to a destination page id and a list layout code, and
 * turns a click on a content item into either a fragment to show or a direct action. A static
 * table filled at class load answers the type queries. handleClickByData copies the clicked group
 * and item. getFragmentInfo then looks up the item's page id and either builds a FragmentInfo for
 * the activity to show, or itself starts playback, a web view or the FM activity. Playback paths
 * store items through saveOrUpdate and pass id arrays to ServiceHelper.playAll, either on the
 * service executor or once the activity's service connects, and clicks inside a group that carries
 * a search session also send a click report over Volley.
 */
package com.miui.radio.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.miui.fmradio.R;
import com.miui.radio.executor.ExecutorManager;
import com.miui.radio.loader.LiveProgramLoader;
import com.miui.radio.ui.CategoryFragment;
import com.miui.radio.ui.CategoryMoreFragment;
import com.miui.radio.ui.ChannelFragment;
import com.miui.radio.ui.ListMoreFragment;
import com.miui.radio.ui.RadioMainFragment;
import com.miui.radio.ui.WebViewActivity;
import com.miui.radio.ui.adapter.ArrayListAdapter;
import com.miui.radio.ui.base.BaseActivity;
import com.miui.radio.ui.base.FragmentDelegate.FragmentInfo;
import com.miui.radio.ui.base.ServiceHelper;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.UIHelper;
import com.miui.radio.utils.volley.VolleyHelper;
import com.miui.radio.utils.volley.VolleyRequestFactory;
import com.xiaomi.music.util.MusicLog;

import java.util.HashMap;
import java.util.List;

public class UIFactory {
    private static final String TAG = "UIFactory";

    /**
     * Layout codes returned by getUIType; getNumColumns turns only UI_TYPE_CATEGORY_MORE into more
     * than one column.
     */
    public static final int UI_TYPE_SINGLE_COLUMNS = 1;
    public static final int UI_TYPE_DOUBLE_COLUMNS = 2;
    public static final int UI_TYPE_THREE_COLUMNS = 3;
    public static final int UI_TYPE_CIRCULAR = 4;
    public static final int UI_TYPE_LIST_CHANNEL = 5;
    public static final int UI_TYPE_LIST_PROGRAM = 6;
    public static final int UI_TYPE_LIST_MAINPAGE = 7;
    public static final int UI_TYPE_CATEGORY_MORE = 8;
    public static final int UI_TYPE_BUTTON = 9;
    public static final int UI_TYPE_CHANNEL_COVER = 10;
    public static final int UI_TYPE_BOTTOM_BAR_ICON = 11;
    public static final int UI_TYPE_LIST_SEARCH_CHANNEL = 12;
    public static final int UI_TYPE_LIST_SEARCH_PROGRAM = 13;
    public static final int UI_TYPE_LIST_DOWNLOAD_PROGRAM = 14;
    public static final int UI_TYPE_COUNT = 15;

    /**
     * UI_TYPE_BANNER is 0, so with the codes 1 through 14 there are 15 distinct values, which
     * matches UI_TYPE_COUNT.
     */
    public static final int UI_TYPE_BANNER = 0;

    /**
     * Destination codes that getFragmentInfo switches on; PAGE_ID_MAIN and PAGE_ID_SEARCH_INSTANT
     * have no case there, so a click on a type mapped to them yields null and no action.
     */
    public static final int PAGE_ID_MAIN = 0;
    public static final int PAGE_ID_DEFAULT = 1;
    public static final int PAGE_ID_CATEGORY = 2;
    public static final int PAGE_ID_CATEGORY_LIST = 3;
    public static final int PAGE_ID_CHANNEL = 4;
    public static final int PAGE_ID_PROGRAM = 5;
    public static final int PAGE_ID_TOPIC = 6;
    public static final int PAGE_ID_RECOMMEND = 7;
    public static final int PAGE_ID_LIVE_INDEX = 8;          // 首页直播模块
    public static final int PAGE_ID_BROWSER = 9;
    public static final int PAGE_ID_LIVE_HOT = 10;
    public static final int PAGE_ID_FM = 11;                 // FM收音机
    public static final int PAGE_ID_SEARCH_INSTANT = 12;     // 即时搜索

    /**
     * Filled once in the static block below and only read afterwards, by isTypeValid, getUIType,
     * getPageId and getFragmentInfo.
     */
    private static final HashMap<String, TypeUIConfig> sTypeUIConfigMap = Maps.newHashMap();

    /**
     * Keys of the type table, matched exactly and case-sensitively against CompleteData.getType(),
     * so "Category" and "categoryList" are different entries.
     */
    public static final String SERVER_TYPE_MAIN = "main";
    public static final String SERVER_TYPE_CATEGORY = "Category";
    public static final String SERVER_TYPE_SUB_CATEGORY = "SubCategory";
    public static final String SERVER_TYPE_VIRTUAL_CHANNEL = "VirtualChannel";
    public static final String SERVER_TYPE_PODCAST = "Podcast";
    public static final String SERVER_TYPE_VIRTUAL_PROGRAM = "VirtualProgram";
    public static final String SERVER_TYPE_INDEX_DEFAULT = "default";
    public static final String SERVER_TYPE_INDEX_RECOMMEND = "recommend";
    public static final String SERVER_TYPE_INDEX_TOPIC = "topic";
    public static final String SERVER_TYPE_TOPIC_LIST = "topic_list";
    public static final String SERVER_TYPE_CATEGORY_LIST = "categoryList";
    public static final String SERVER_TYPE_HOTLIST = "hotlist";
    public static final String SERVER_TYPE_BANNER = "banner";
    public static final String SERVER_TYPE_CHANNEL_LIST = "channelList";
    public static final String SERVER_TYPE_CATEGORY_LIVE = "live";
    public static final String SERVER_TYPE_UI_GO_FM = "UIGoFM";
    public static final String SERVER_TYPE_CATEGORY_VOD = "vod";
    public static final String SERVER_TYPE_CATEGORY_MORE = "more";
    public static final String SERVER_TYPE_LIVE_CATEGORY = "LiveCategory";
    public static final String SERVER_TYPE_LIVE_CHANNEL = "Channel";
    public static final String SERVER_TYPE_LIVE_PROGRAM = "Program";
    public static final String SERVER_TYPE_VOD_CATEGORY = "VodCategory";
    public static final String SERVER_TYPE_BANNER_ACTIVITY = "Activity";
    public static final String SERVER_TYPE_RECOMMEND = "Recommend";
    public static final String SERVER_TYPE_LIVE_HOT = "LiveHot";
    public static final String SERVER_TYPE_BUTTON_FM = "Button_FM";
    public static final String SERVER_TYPE_SEARCH_LIST = "SearchList";
    public static final String SERVER_TYPE_SEARCH_PROGRAM_LIST = "SearchProgramList";
    public static final String SERVER_TYPE_SEARCH_CHANNEL_LIST = "SearchChannelList";

    static {
        //type, pageId, UIType
        sTypeUIConfigMap.put(SERVER_TYPE_MAIN, new TypeUIConfig(SERVER_TYPE_MAIN, PAGE_ID_MAIN, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_CATEGORY, new TypeUIConfig(SERVER_TYPE_CATEGORY, PAGE_ID_CATEGORY, UI_TYPE_LIST_CHANNEL));
        sTypeUIConfigMap.put(SERVER_TYPE_SUB_CATEGORY, new TypeUIConfig(SERVER_TYPE_SUB_CATEGORY, PAGE_ID_DEFAULT, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_VIRTUAL_CHANNEL, new TypeUIConfig(SERVER_TYPE_VIRTUAL_CHANNEL, PAGE_ID_CHANNEL, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_PODCAST, new TypeUIConfig(SERVER_TYPE_PODCAST, PAGE_ID_PROGRAM, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_VIRTUAL_PROGRAM, new TypeUIConfig(SERVER_TYPE_VIRTUAL_PROGRAM, PAGE_ID_PROGRAM, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_INDEX_DEFAULT, new TypeUIConfig(SERVER_TYPE_INDEX_DEFAULT, PAGE_ID_DEFAULT, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_INDEX_RECOMMEND, new TypeUIConfig(SERVER_TYPE_INDEX_RECOMMEND, PAGE_ID_RECOMMEND, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_INDEX_TOPIC, new TypeUIConfig(SERVER_TYPE_INDEX_TOPIC, PAGE_ID_TOPIC, UI_TYPE_DOUBLE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_TOPIC_LIST, new TypeUIConfig(SERVER_TYPE_TOPIC_LIST, PAGE_ID_TOPIC, UI_TYPE_SINGLE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_CATEGORY_LIST, new TypeUIConfig(SERVER_TYPE_CATEGORY_LIST, PAGE_ID_CATEGORY_LIST, UI_TYPE_CIRCULAR));
        sTypeUIConfigMap.put(SERVER_TYPE_HOTLIST, new TypeUIConfig(SERVER_TYPE_HOTLIST, PAGE_ID_MAIN, UI_TYPE_LIST_MAINPAGE));
        sTypeUIConfigMap.put(SERVER_TYPE_BANNER, new TypeUIConfig(SERVER_TYPE_BANNER, PAGE_ID_MAIN, UI_TYPE_BANNER));
        sTypeUIConfigMap.put(SERVER_TYPE_CHANNEL_LIST, new TypeUIConfig(SERVER_TYPE_CHANNEL_LIST, PAGE_ID_DEFAULT, UI_TYPE_LIST_CHANNEL));
        sTypeUIConfigMap.put(SERVER_TYPE_CATEGORY_LIVE, new TypeUIConfig(SERVER_TYPE_CATEGORY_LIVE, PAGE_ID_LIVE_INDEX, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_UI_GO_FM, new TypeUIConfig(SERVER_TYPE_UI_GO_FM, PAGE_ID_LIVE_INDEX, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_CATEGORY_VOD, new TypeUIConfig(SERVER_TYPE_CATEGORY_VOD, PAGE_ID_CATEGORY, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_CATEGORY_MORE, new TypeUIConfig(SERVER_TYPE_CATEGORY_MORE, PAGE_ID_CATEGORY_LIST, UI_TYPE_CATEGORY_MORE));
        sTypeUIConfigMap.put(SERVER_TYPE_LIVE_CATEGORY, new TypeUIConfig(SERVER_TYPE_LIVE_CATEGORY, PAGE_ID_DEFAULT, UI_TYPE_THREE_COLUMNS));
        // Channel shares PAGE_ID_CHANNEL with VirtualChannel; getFragmentInfo tells them apart by
        // type, opening a fragment only for VirtualChannel and starting live playback for Channel.
        sTypeUIConfigMap.put(SERVER_TYPE_LIVE_CHANNEL, new TypeUIConfig(SERVER_TYPE_LIVE_CHANNEL, PAGE_ID_CHANNEL, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_LIVE_PROGRAM, new TypeUIConfig(SERVER_TYPE_LIVE_PROGRAM, PAGE_ID_PROGRAM, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_VOD_CATEGORY, new TypeUIConfig(SERVER_TYPE_VOD_CATEGORY, PAGE_ID_CATEGORY, UI_TYPE_LIST_CHANNEL));
        sTypeUIConfigMap.put(SERVER_TYPE_VOD_CATEGORY, new TypeUIConfig(SERVER_TYPE_VOD_CATEGORY, PAGE_ID_CATEGORY, UI_TYPE_LIST_CHANNEL));
        sTypeUIConfigMap.put(SERVER_TYPE_BANNER_ACTIVITY, new TypeUIConfig(SERVER_TYPE_BANNER_ACTIVITY, PAGE_ID_BROWSER, UI_TYPE_LIST_CHANNEL));
        // getFragmentInfo replaces a Recommend item by its detail before the lookup, so this
        // entry's page id does not route that click; it still answers getPageId and getUIType.
        sTypeUIConfigMap.put(SERVER_TYPE_RECOMMEND, new TypeUIConfig(SERVER_TYPE_RECOMMEND, PAGE_ID_CHANNEL, UI_TYPE_LIST_CHANNEL));
        sTypeUIConfigMap.put(SERVER_TYPE_LIVE_HOT, new TypeUIConfig(SERVER_TYPE_LIVE_HOT, PAGE_ID_LIVE_HOT, UI_TYPE_THREE_COLUMNS));
        sTypeUIConfigMap.put(SERVER_TYPE_BUTTON_FM, new TypeUIConfig(SERVER_TYPE_BUTTON_FM, PAGE_ID_FM, UI_TYPE_BUTTON));
        sTypeUIConfigMap.put(SERVER_TYPE_SEARCH_LIST, new TypeUIConfig(SERVER_TYPE_SEARCH_LIST, PAGE_ID_SEARCH_INSTANT, UI_TYPE_LIST_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_SEARCH_PROGRAM_LIST, new TypeUIConfig(SERVER_TYPE_SEARCH_PROGRAM_LIST, PAGE_ID_SEARCH_INSTANT, UI_TYPE_LIST_SEARCH_PROGRAM));
        sTypeUIConfigMap.put(SERVER_TYPE_SEARCH_CHANNEL_LIST, new TypeUIConfig(SERVER_TYPE_SEARCH_CHANNEL_LIST, PAGE_ID_SEARCH_INSTANT, UI_TYPE_LIST_SEARCH_CHANNEL));
    }

    /**
     * True only for types registered in the table; getUIType and getPageId return defaults for any
     * other type, so this is how to tell a real entry from a fallback.
     */
    public static boolean isTypeValid(String type) {
        TypeUIConfig config = sTypeUIConfigMap.get(type);
        if (config == null) {
            return false;
        }
        return true;
    }

    /**
     * Unregistered types, and a null type, get three columns.
     */
    public static int getUIType(String type) {
        TypeUIConfig config = sTypeUIConfigMap.get(type);
        if (config == null) {
            return UI_TYPE_THREE_COLUMNS;
        }
        return config.UIType;
    }

    /**
     * Unregistered types fall back to the category page, which getFragmentInfo opens for them.
     */
    public static int getPageId(String type) {
        TypeUIConfig config = sTypeUIConfigMap.get(type);
        if (config == null) {
            return PAGE_ID_CATEGORY;
        }
        return config.pageId;
    }

    /**
     * Variant with no adapter: the clicked item is taken from groupData's own sub-list, so
     * position must index that list.
     */
    public static void handleClickByData(CompleteData groupData, int position, BaseActivity activity) {
        handleClickByData((ArrayListAdapter) null, groupData, position, activity);
    }

    /**
     * 当点击adapter的item后，根据当前groupData做适当的动作
     * @param adapter : 适配器
     * @param groupData : 适配器上得到的completeData
     * @param position : 点击item的位置
     * @param activity : mainactivity
     */
    public static void handleClickByData(ArrayListAdapter adapter, CompleteData groupData, int position, BaseActivity activity) {
        CompleteData submitData;
        // The setters below act on the results of shallowCopy rather than on groupData or on the
        // adapter's item.
        CompleteData data = groupData.shallowCopy();
        // A non-negative position is a click on an item; a negative one means the group itself was
        // clicked.
        if (position >= 0) {
            if (adapter!=null) {
                submitData = adapter.getItem(position).shallowCopy();
                // The adapter's current data becomes the group's sub-list, so startPlay later
                // indexes the same list the position came from.
                data.setSubList(adapter.getDatas());
            }else{
                List<CompleteData> subList = data.getSubList();
                submitData = subList.get(position).shallowCopy();
            }
        } else {
            // On a group click the group copy becomes the submitted item with no sub-list, and the
            // same object is passed below as both groupData and submitData; for example position
            // -1 on a VirtualChannel group makes getFragmentInfo open that channel's
            // ChannelFragment.
            submitData = data;
            submitData.setSubList(null);
        }
        // The paging provider is cleared on the submitted item before it goes into the fragment
        // arguments.
        submitData.setPagingProvider(null);

        handleClickByData(data, submitData, position, activity);
    }

    public static void handleClickByData(CompleteData groupData, CompleteData submitData, int position, BaseActivity activity) {
        // Always asks for a back-stack entry; a null result, as after a playback, browser or FM
        // click, leaves the current fragment in place.
        FragmentInfo info = getFragmentInfo(groupData, submitData, position, activity, null, true);
        if (info != null) {
            info.setDefaultAnimation();
            activity.replaceFragment(info);
        }
    }

    /**
     * Resolves where a click on submitData leads. It returns a FragmentInfo for the caller to
     * show, or null when the click was handled by a side action or the page id has no case. A
     * given args bundle is reused and receives the item under the key "data".
     */
    public static FragmentInfo getFragmentInfo(CompleteData groupData, CompleteData submitData,
                                               int position, BaseActivity activity,
                                               Bundle args, boolean addToBackStack) {
        // With no item the main fragment is returned, built without the addToBackStack flag.
        if (submitData == null) {
            return new FragmentInfo(RadioMainFragment.class.getName(), "RadioMainFragment", args, R.id.fragment_container);
        }
        // A Recommend wrapper is replaced by its detail, and all later routing, arguments, storing
        // and feedback use the detail's type and id.
        if (submitData.getType().equals(SERVER_TYPE_RECOMMEND)) {
            submitData = submitData.getDetail();
        }

        FragmentInfo info = null;
        if (args == null) {
            args = new Bundle();
        }

        args.putParcelable("data", submitData);

        //表明点击后跳转页面的id
        int startPage = PAGE_ID_CATEGORY;
        // Types missing from the table keep PAGE_ID_CATEGORY; for example an unregistered type
        // "xyz" opens a CategoryFragment tagged with the item's id.
        TypeUIConfig config = sTypeUIConfigMap.get(submitData.getType());
        if (config != null) {
            startPage = config.pageId;
        }

        MusicLog.d(TAG, "submit data type:" +submitData.getType() + ", start page:" +startPage);
        switch (startPage) {
            case PAGE_ID_DEFAULT:
                info = createListMoreFragmentInfo(submitData, args, addToBackStack);
                break;
            case PAGE_ID_CATEGORY:
                info = createCategoryFragmentInfo(submitData, args, addToBackStack);
                break;
            case PAGE_ID_CATEGORY_LIST:
                info = createCategoryMoreFragmentInfo(submitData, args, addToBackStack);
                break;
            case PAGE_ID_CHANNEL:
                // Only VirtualChannel opens a page; a Channel item starts live playback and info
                // stays null.
                if (TextUtils.equals(submitData.getType(), SERVER_TYPE_VIRTUAL_CHANNEL)) {
                    info = createChannelFragmentInfo(submitData, args, addToBackStack);
                } else {
                    startLiveChannelPlay(submitData, activity, false);
                }
                // Runs for both branches: the item is marked not updated and stored before any
                // search feedback is sent.
                submitData.setUpdated(false);
                submitData.saveOrUpdate(false, true, false);
                // Only clicks inside a group that carries a search session are reported.
                if (groupData != null) {
                    String session = groupData.getSession();
                    if (session != null) {
                        sendSearchFeedback(session, submitData);
                    }
                }
                break;
            // VirtualProgram goes to startPlay and Program plays its live channel. Any other type on
            // this page only sends feedback and returns null.
            case PAGE_ID_PROGRAM:
                if (TextUtils.equals(submitData.getType(), SERVER_TYPE_VIRTUAL_PROGRAM)) {
                    info = startPlay(groupData, submitData, position, activity, addToBackStack);
                } else if (TextUtils.equals(submitData.getType(), SERVER_TYPE_LIVE_PROGRAM)) {
                    // A live Program is played through a channel rebuilt from its parent fields,
                    // so that channel's whole loaded schedule is played rather than the single
                    // program.
                    startLiveChannelPlay(new CompleteData(submitData.getCp_parentid(), submitData.getParentname(),
                            SERVER_TYPE_LIVE_CHANNEL, submitData.getParentbackgroundpic(), false), activity, false);
                }
                if (groupData != null) {
                    String session = groupData.getSession();
                    if (session != null) {
                        sendSearchFeedback(session, submitData);
                    }
                }
                break;
            // These pages share the list-more fragment with PAGE_ID_DEFAULT.
            case PAGE_ID_RECOMMEND:
            case PAGE_ID_TOPIC:
            case PAGE_ID_LIVE_HOT:
                info = createListMoreFragmentInfo(submitData, args, addToBackStack);
                break;
            // Live index types (live, UIGoFM) open the same CategoryFragment as category pages.
            case PAGE_ID_LIVE_INDEX:
                info = createCategoryFragmentInfo(submitData, args, addToBackStack);
                break;
            case PAGE_ID_BROWSER:
                startBrowser(submitData, activity);
                break;
            // The activity serves as the launch context; a missing FM activity is handled inside
            // startFM, and info stays null.
            case PAGE_ID_FM:
                startFM(activity);
                break;
        }
        return info;
    }

    /**
     * Success callback for the click report; the response body is not read.
     */
    private static Response.Listener<String> mListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
        }
    };

    /**
     * Failures are only logged; nothing in the click flow waits for this request or retries it.
     */
    private static Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            MusicLog.e(TAG, "send search feedback failed.");
        }
    };

    /**
     * Sends a GET request to the search click endpoint with session, cid (the item id) and ref
     * (the item type) added through VolleyRequestFactory.addParamsToUrl. For example, session s1
     * on a Channel item with id 42 gives the pairs session=s1, cid=42 and ref=Channel. The request
     * is queued on the shared Volley queue and answered by the two listeners above.
     */
    private static void sendSearchFeedback(String session, CompleteData submitData) {
        String ref = submitData.getType();
        String cid = submitData.getId();
        List<String> params = Lists.newArrayList();
        params.add(String.format("%s=%s", "session", session));
        params.add(String.format("%s=%s", "cid", cid));
        params.add(String.format("%s=%s", "ref", ref));
        String url = "http://search.radio.example/v1/click";
        url = VolleyRequestFactory.addParamsToUrl(url, params);
        StringRequest request = new StringRequest(url, mListener, mErrorListener);
        VolleyHelper.get().add(request);
    }

    /**
     * The fragment tag comes from the item id through String.valueOf, so a null id gives the tag
     * for the text "null"; the four creators differ only in the fragment class.
     */
    private static FragmentInfo createCategoryFragmentInfo(CompleteData submitData, Bundle args, boolean addToBackStack) {
        return new FragmentInfo(CategoryFragment.class.getName(),
                CategoryFragment.computeTag(String.valueOf(submitData.getId())), args, R.id.fragment_container, addToBackStack);
    }

    /**
     * Used for PAGE_ID_CATEGORY_LIST types, that is categoryList and more.
     */
    private static FragmentInfo createCategoryMoreFragmentInfo(CompleteData submitData, Bundle args, boolean addToBackStack) {
        return new FragmentInfo(CategoryMoreFragment.class.getName(),
                CategoryMoreFragment.computeTag(String.valueOf(submitData.getId())), args, R.id.fragment_container, addToBackStack);
    }

    /**
     * Shared by the PAGE_ID_DEFAULT, PAGE_ID_RECOMMEND, PAGE_ID_TOPIC and PAGE_ID_LIVE_HOT types.
     */
    private static FragmentInfo createListMoreFragmentInfo(CompleteData submitData, Bundle args, boolean addToBackStack) {
        return new FragmentInfo(ListMoreFragment.class.getName(),
                ListMoreFragment.computeTag(String.valueOf(submitData.getId())), args, R.id.fragment_container, addToBackStack);
    }

    /**
     * Used for VirtualChannel clicks and for the parent channel page that startPlay opens after
     * starting a single program.
     */
    private static FragmentInfo createChannelFragmentInfo(CompleteData submitData, Bundle args, boolean addToBackStack) {
        return new FragmentInfo(ChannelFragment.class.getName(),
                ChannelFragment.computeTag(String.valueOf(submitData.getId())), args, R.id.fragment_container, addToBackStack);
    }

    /**
     * Plays a VirtualProgram item. Inside a VirtualChannel group it plays or pauses within that
     * group and returns null. Otherwise it plays the item alone under a rebuilt parent channel and
     * returns that channel's page.
     */
    private static FragmentInfo startPlay(CompleteData groupData, CompleteData submitData,
                                          int position, BaseActivity activity, boolean addToBackStack) {
        // The clicked item is read from the group's sub-list at position, so that list must be the
        // one the position came from.
        if (groupData != null && TextUtils.equals(groupData.getType(), SERVER_TYPE_VIRTUAL_CHANNEL)) {
            MusicLog.d(TAG, "come from normal");
            List<CompleteData> newList = groupData.getSubList();
            String currentId = newList.get(position).getId();
            // The same audio id, the same channel type and a non-local group mean the item is
            // already the current track, so the click toggles pause instead of restarting
            // playback.
            if (TextUtils.equals(currentId, ServiceHelper.getCurrentAudioId())
                    && TextUtils.equals(groupData.getType(), ServiceHelper.getChannelType()) && !groupData.getIsLocal()) {
                ServiceHelper.togglePause();
            } else {
                // playList is queued before the full list is stored, and this branch returns null,
                // so playback starts but the page does not change.
                playList(groupData, newList, position, activity);
                InsertPlaylistInExcutor(newList, activity);
            }
        } else if (submitData.getType().equals(SERVER_TYPE_VIRTUAL_PROGRAM)) {
            MusicLog.d(TAG, "come from recommend");
            // Reaching here means groupData was null or not a VirtualChannel, so this condition
            // holds and the parent is always rebuilt from the item's parent fields, typed
            // VirtualChannel unless the item names a non-empty parent type.
            if (groupData == null || !TextUtils.equals(groupData.getType(), SERVER_TYPE_VIRTUAL_CHANNEL)) {
                String type = SERVER_TYPE_VIRTUAL_CHANNEL;
                if (!TextUtils.isEmpty(submitData.getParenttype())) {
                    type = submitData.getParenttype();
                }
                groupData = new CompleteData(submitData.getCp_parentid(),
                        submitData.getParentname(), type, submitData.getParentbackgroundpic(), false);
            }
            // The playlist holds only the clicked program, so playback starts at index 0.
            List<CompleteData> list = Lists.newArrayList();
            list.add(submitData);
            InsertPlaylistInExcutor(list, activity);
            playList(groupData, list, 0, activity);

            // A fresh Bundle is used, so the args built by getFragmentInfo are dropped on this
            // path, and the page shown is the parent channel, not the program.
            Bundle args = new Bundle();
            args.putParcelable("data", groupData);
            return createChannelFragmentInfo(groupData, args, addToBackStack);
        }
        return null;
    }

    /**
     * Builds the work that stores the group and the items near position and then starts playback
     * of the whole list at position.
     */
    private static void playList(final CompleteData groupData, final List<CompleteData> submitDataList, final int position, final BaseActivity activity) {
        Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                // The group is stored first; its second flag is true only when it already has an
                // update time above 0.
                groupData.saveOrUpdate(false, groupData.getUpdatetime() > 0, true);

                String ids[] = new String[submitDataList.size()];

                for (int i = 0; i < submitDataList.size(); i++) {
                    CompleteData data = submitDataList.get(i);
                    // Only the clicked item and the one after it are stored here; for example
                    // position 3 in a list of 10 stores items 3 and 4, and the rest are left to
                    // InsertPlaylistInExcutor.
                    if (i == position || i == position + 1) {
                        data.saveOrUpdate(false, true, true);
                    }
                    ids[i] = data.getId();
                }

                // ids holds every item in list order, so position picks the same entry in ids as
                // in submitDataList.
                ServiceHelper.playAll(activity.getService(), groupData.getType(),
                        groupData.getIsLocal(), ids, position, 4);
            }
        };
        // Without a bound service the work is handed to the activity to run when the service
        // connects; otherwise it runs on the service executor.
        if (activity.getService() == null) {
            activity.setServiceConnectedCallback(playRunnable);
        } else {
            ExecutorManager.forService().execute(playRunnable);
        }
    }

    /**
     * Stores every item of the list on the service executor, with no check for a bound service and
     * no link to the playList work.
     */
    private static void InsertPlaylistInExcutor(final List<CompleteData> submitDataList, final BaseActivity activity) {
        Runnable insertRunnable = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < submitDataList.size(); i++) {
                    CompleteData data = submitDataList.get(i);
                    data.saveOrUpdate(false, true, true);

                }
            }
        };
        ExecutorManager.forService().execute(insertRunnable);
    }

    /**
     * Stores the channel, then plays its programs if they are already in its sub-list; otherwise
     * it loads them and re-enters once.
     */
    private static void startLiveChannelPlay(CompleteData submitData, final BaseActivity activity, boolean isAfterLoaded) {
        submitData.saveOrUpdate(false, true, true);
        List<CompleteData> list = submitData.getSubList();
        // isAfterLoaded ends the recursion: after one load the method always ends in either
        // playback or a toast, so an empty result cannot start another load.
        if (checkLiveProgramList(list) || isAfterLoaded) {
            // after loading the list may still be empty
            List<CompleteData> channels = (list != null && list.size() > 0) ? list.get(0).getSubList() : null;
            // The channel's first sub-list entry carries the program list; for example a sub-list
            // [day0] with day0 holding 5 programs plays those 5.
            if (!checkLiveProgramList(channels)) {
                UIHelper.toastSafe(R.string.has_no_program_now);
            } else {
                startLiveProgramListPlay(submitData, channels, activity);
            }
        } else {
            // The loader callback re-enters with the loaded data and isAfterLoaded set to true;
            // nothing plays until it fires.
            LiveProgramLoader.loadProgramList(submitData, null, new LiveProgramLoader.ProgramLoadCallBack() {
                @Override
                public void onLoadComplete(CompleteData completeData) {
                    startLiveChannelPlay(completeData, activity, true);
                }
            });
        }
    }

    /**
     * Stores every program and starts the list at the program now on air.
     */
    private static void startLiveProgramListPlay(CompleteData submitData, List<CompleteData> liveProgramList,
                                                 final BaseActivity activity) {
        if (checkLiveProgramList(liveProgramList)) {
            int indexToPlay = 0;
            String ids[] = new String[liveProgramList.size()];
            for (int i = 0; i < liveProgramList.size(); i++) {
                CompleteData data = liveProgramList.get(i);
                data.saveOrUpdate(false, true, true);
                // A later on-air match overwrites an earlier one, and with none the index stays 0;
                // for example programs A, B and C with B on air start at index 1.
                if (data.isLiveProgramBroadcast()) {
                    indexToPlay = i;
                }
                ids[i] = data.getId();
            }

            // The channel's type is the play type and the list is marked not local;
            // activity.getService() is read at call time, with no deferral path like the one in
            // playList.
            ServiceHelper.playAll(activity.getService(), submitData.getType(),
                    false, ids, indexToPlay, 4);
        }
    }

    /**
     * True only for a non-null, non-empty list; the error log names startLiveChannelPlay whichever
     * method called it.
     */
    private static boolean checkLiveProgramList(List list) {
        if (list == null || list.size() <= 0) {
            MusicLog.e(TAG, "startLiveChannelPlay, list is null.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens the item's content URL in WebViewActivity; the intent is built with the application
     * context and started through the activity with FLAG_ACTIVITY_NEW_TASK.
     */
    private static void startBrowser(CompleteData submitData, BaseActivity activity) {
        String url = submitData.getContentUrl();
        Context context = ApplicationHelper.instance().getContext();
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private static final String ACTION_START_FM = "com.miui.fmradio.FMRADIO_ACTIVITY";

    /**
     * Asks PackageManager whether any activity answers ACTION_START_FM, and returns false when the
     * query finds none and true otherwise.
     */
    public static boolean canStartFM() {
        boolean ret = true;
        Context context = ApplicationHelper.instance().getContext();
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(ACTION_START_FM);

        List<ResolveInfo> list = manager.queryIntentActivities(intent, 32);
        if (list == null | list.size() == 0) {
            MusicLog.d(TAG, "fm activity not found");
            ret = false;
        }
        return ret;
    }

    /**
     * Launches the FM activity by its action alone; if nothing resolves, the
     * ActivityNotFoundException is caught, logged and shown as a toast instead of reaching the
     * caller.
     */
    public static void startFM(Context context) {
        MusicLog.d(TAG, "start FM");
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION_START_FM);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            MusicLog.e(TAG, "start fm activity not found");
            UIHelper.toastSafe(R.string.use_fm_radio_failed);
        }
    }

    /**
     * Only UI_TYPE_CATEGORY_MORE yields 2 columns; every other code, UI_TYPE_DOUBLE_COLUMNS and
     * UI_TYPE_THREE_COLUMNS included, yields 1.
     */
    public static int getNumColumns(int uiType) {
        switch (uiType) {
            case UI_TYPE_CATEGORY_MORE:
                return 2;

            default:
                return 1;
        }
    }

    /**
     * One row of the type table: the type string it was registered under, the page id
     * getFragmentInfo routes on and the layout code getUIType returns; its fields are
     * package-private and read directly.
     */
    static class TypeUIConfig {
        String serverType;
        int pageId;
        int UIType;

        TypeUIConfig(String serverType, int pageId, int UIType) {
            this.serverType = serverType;
            this.pageId = pageId;
            this.UIType = UIType;
        }
    }
}
