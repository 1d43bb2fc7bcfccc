/*
 * Builds the Volley requests for each page of the radio app. A numeric page id is mapped to one or
 * more OrderlyRequest objects, and each carries a URL from rewriteUrl plus a RequestType that
 * turns the parsed NetworkResult into CompleteData groups. URLs get the data's id, and an optional
 * search sub path, as path segments, then page number, page size, type and day-of-week as query
 * parameters. For pages 0 and 8 the list is filled through a ServerConfigManager callback: local
 * UI entries go to onGetUiConfigData and network entries to onGetRequestList. Every RequestType
 * keeps the CompleteData that started it and, when paging is supported, merges each new page into
 * the items already loaded.
 */
package com.miui.radio.utils.volley;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.TypeReference;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.common.collect.Lists;
import com.miui.fmradio.R;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.NetworkResult;
import com.miui.radio.data.ServerConfigManager;
import com.miui.radio.data.ServerConfigManager.IndexConfig;
import com.miui.radio.data.ServerConfigManager.ServerConfigResultCaller;
import com.miui.radio.data.UIFactory;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.volley.OrderlyRequest.OrderlyResult;
import com.miui.radio.utils.volley.OrderlyRequest.RequestType;
import com.xiaomi.music.util.MusicLog;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

/**
 * 负责集中处理各种类型的页面请求
 * 转换url并设置参数
 */
public class VolleyRequestFactory {

    private static final String TAG = "VolleyRequestFactory";

    public static final String URL_BASE = "http://fm.service.example/";
    private static final String TEST_URL_BASE = "http://fm-test.service.example/";
    public static final String SHARE_URL = URL_BASE + "player";
    private static final String GET_BANNER_URL = URL_BASE + "banner";
    private static final String GET_MAINPAGE_CATEGORY_URL = URL_BASE + "index/category";
    private static final String GET_LIVE_HOT_URL = URL_BASE + "hotstation";
    /**
     * The hot list endpoint is on the search host rather than under URL_BASE.
     */
    private static final String GET_HOTLIST_URL = "http://lookup.service.example/v1/recommend/vodchannel";
    private static final String GET_VOD_PROGRAM_LIST_URL = URL_BASE + "vod/program";
    private static final String GET_LIVE_PROGRAM_LIST_URL = URL_BASE + "live/program";
    private static final String GET_RECOMMEND_URL = URL_BASE + "index/recommend";
    private static final String GET_CATEGPRY_LIST_URL = URL_BASE + "vod/category";
    private static final String GET_TOPIC_URL = URL_BASE + "topic";
    private static final String GET_LIVE_STATION_LIST_URL = URL_BASE + "live/station";
    private static final String GET_VOD_CHANNEL_URL = URL_BASE + "vod/channel";
    private static final String GET_RECOMMEND_MORE_URL = URL_BASE + "vod/recommend";

    /**
     * Search endpoints share one base; rewriteUrl checks for SEARCH_URL and SEARCH_INSTANT_URL to
     * choose how query parameters are joined.
     */
    private static final String SEARCH_URL_BASE = "http://lookup.service.example/v1/";
    private static final String SEARCH_URL = SEARCH_URL_BASE + "search";
    private static final String SEARCH_INSTANT_URL = SEARCH_URL_BASE + "instant";
    public static final String SEARCH_FEEDBACK_URL = SEARCH_URL_BASE + "click";

    public static final String SUB_URL_SEARCH_NOMAL = "search";
    public static final String SUB_URL_SEARCH_INSTANT = "instant";
    public static final String SUB_URL_SEARCH_SUGGEST = "recommend/suggest";
    public static final String PARAMS_ADDRESS = "address";

    /**
     * Query parameter names written as "name=value" strings by rewriteUrl and getChannelDetailUrl.
     */
    private static final String PARAMS_PAGE_SIZE = "size";
    private static final String PARAMS_PAGE_NUMBER = "pn";
    private static final String PARAMS_TYPE = "type";
    private static final String PARAMS_DAYOFWEEK = "dayofweek";

    /**
     * The fastjson TypeReference keeps the full generic type so the parser can build nested
     * CompleteData; TYPE_BANNER and TYPE_COMPLETEDATA_IN_GROUP describe the same generic type.
     */
    private static final Type TYPE_BANNER = new TypeReference<NetworkResult<CompleteData<CompleteData>>>() {
    }.getType();
    private static final Type TYPE_COMPLETEDATA_IN_GROUP = new TypeReference<NetworkResult<CompleteData<CompleteData>>>() {
    }.getType();
    private static final Type TYPE_COMPLETEDATA = new TypeReference<NetworkResult<CompleteData>>() {
    }.getType();

    /**
     * Appends the channel id as a path segment when one is present and always adds type=3, so id
     * "42" gives the vod/channel URL followed by "/42?type=3"; a null channel gives the bare URL
     * plus "?type=3".
     */
    public static String getChannelDetailUrl(CompleteData channel) {
        String requestUrl = GET_VOD_CHANNEL_URL;
        List<String> params = Lists.newArrayList();
        if (channel != null && !TextUtils.isEmpty(channel.getId())) {
            requestUrl = appendSeparateParam(requestUrl, channel.getId());
        }
        params.add(String.format("%s=%d", PARAMS_TYPE, 3));
        requestUrl = addParamsToUrl(requestUrl, params);
        MusicLog.d(TAG, "getChannelDetailUrl:" + requestUrl);
        return requestUrl;
    }

    /**
     * Shorthand with paging and search both off, so no pn or size parameters and no search sub
     * path are added.
     */
    private static String rewriteUrl(String requestUrl, CompleteData curData) {
        return rewriteUrl(requestUrl, curData, false, false);
    }

    /**
     * Builds the final URL in a fixed order: path segments first (id, then the search sub path),
     * then query parameters (pn, size, type, dayofweek). The whole string is joined before it is
     * returned.
     */
    private static String rewriteUrl(String requestUrl, CompleteData curData, boolean supportPaging, boolean isSearch) {
        // An empty base URL means the URL comes from the data's more url (page 10), so curData
        // must be non-null in that case.
        if (TextUtils.isEmpty(requestUrl)) {
            requestUrl = curData.getMoreUrl();
        }

        List<String> params = Lists.newArrayList();

        if (curData != null && !TextUtils.isEmpty(curData.getId())) {
            requestUrl = appendSeparateParam(requestUrl, curData.getId());
        }
        // The search sub path is added only when isSearch is set, and it always comes after the id
        // segment.
        if (curData != null && !TextUtils.isEmpty(curData.getSearchSubUrl()) && isSearch) {
            requestUrl = appendSeparateParam(requestUrl, curData.getSearchSubUrl());
        }

        // Page number and size are read from the PagingProvider when the URL is built, so the
        // provider must already point at the page wanted.
        if (supportPaging && curData != null) {
            params.add(String.format("%s=%d", PARAMS_PAGE_NUMBER, curData.getPagingProvider().getPageNumber()));
            params.add(String.format("%s=%d", PARAMS_PAGE_SIZE, curData.getPagingProvider().getPageSize()));
        }
        //如果是SubCategory,live,UIGoFM则全部获取，直接type=2
        if (isTypeTwo(curData)) {
            params.add(String.format("%s=%d", PARAMS_TYPE, 2));
        }

        // The server expects Monday=1 through Sunday=7, while Calendar numbers Sunday 1 and
        // Saturday 7; for example, Wednesday is Calendar 4 and becomes 3. The device's default
        // time zone decides the day.
        if (requestUrl.startsWith(GET_LIVE_PROGRAM_LIST_URL)) {
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            dayOfWeek--;// Sunday is first day of week in Calendar
            // Sunday is Calendar 1, which becomes 0 after the decrement and is mapped to 7.
            if (dayOfWeek == 0) {
                dayOfWeek = 7;
            }
            params.add(String.format("%s=%d", PARAMS_DAYOFWEEK, dayOfWeek));
        }

        // On search URLs every parameter gets a leading '&' and no '?' is inserted; all other URLs
        // get a '?' before the first parameter.
        if (isSearch && (requestUrl.contains(SEARCH_INSTANT_URL) || requestUrl.contains(SEARCH_URL))) {
            requestUrl = addParamsToUrlForSearch(requestUrl, params);
        } else {
            requestUrl = addParamsToUrl(requestUrl, params);
        }
        MusicLog.d(TAG, "rewrite url:" + requestUrl);
        return requestUrl;
    }


    /**
     * Joins with exactly one slash: "a/" + "b" and "a" + "b" both give "a/b". The parameter is
     * appended as given.
     */
    private static String appendSeparateParam(String requestUrl, String param) {
        if (requestUrl.endsWith("/")) {
            requestUrl += param;
        } else {
            requestUrl += "/" + param;
        }
        return requestUrl;
    }

    /**
     * The comparisons are exact and case-sensitive; only these three type strings make rewriteUrl
     * add type=2.
     */
    private static boolean isTypeTwo(CompleteData curData) {
        return curData != null && !TextUtils.isEmpty(curData.getType()) &&
                (curData.getType().equals("SubCategory") ||
                        curData.getType().equals("live") ||
                        curData.getType().equals("UIGoFM"));
    }

    /**
     * The first parameter gets a '?' and each later one an '&', so ["pn=1", "size=20"] gives
     * url?pn=1&size=20. An empty URL or an empty or null list returns the input unchanged, and the
     * URL is taken to have no query yet.
     */
    public static String addParamsToUrl(String requestUrl,
                                        List<String> params) {
        if (!TextUtils.isEmpty(requestUrl) && params != null
                && params.size() > 0) {
            StringBuffer paramForUrl = new StringBuffer();
            for (String param : params) {

                if (paramForUrl.length() == 0) {
                    paramForUrl.append('?');
                } else {
                    paramForUrl.append('&');
                }
                paramForUrl.append(param);

            }
            requestUrl += paramForUrl.toString();

        }
        return requestUrl;
    }

    /**
     * Each parameter is prefixed with '&', so ["pn=1", "size=20"] gives url&pn=1&size=20. Empty
     * input is returned unchanged, as in addParamsToUrl.
     */
    private static String addParamsToUrlForSearch(String requestUrl,
                                                  List<String> params) {
        if (!TextUtils.isEmpty(requestUrl) && params != null
                && params.size() > 0) {
            StringBuffer paramForUrl = new StringBuffer();
            for (String param : params) {
                paramForUrl.append('&');
                paramForUrl.append(param);

            }
            requestUrl += paramForUrl.toString();

        }
        return requestUrl;
    }

    /**
     * Support stores the server total in the PagingProvider and merges new pages into loaded
     * items. NotSupport sets the total to 0. UnKnown leaves the total alone, and the response list
     * replaces the old one.
     */
    public enum SupportPaging {
        Support, NotSupport, UnKnown;
    }

    /**
     * Callbacks used by createRequest and getIndexConfigRequest. getRequestSize gives the order
     * slot for later hot list pages on page 0.
     */
    public interface VolleyRequestListener {

        public int getRequestSize();

        public void onStartGetRequestList();

        public void onGetRequestList(List<OrderlyRequest> list);

        public void onGetUiConfigData(List<OrderlyResult> list);
    }

    /**
     * Fetches the index config for pageId and turns it into requests through the callback. One
     * order counter runs from startOrder over local and network entries alike, then over
     * lastRequsetList. For example, startOrder 2 with configs [ui, net, net] gives orders 2, 3, 4,
     * and the hot list gets 5.
     */
    private static void getIndexConfigRequest(final Listener<OrderlyResult> listener,
                                              final ErrorListener errorListener, final int startOrder,
                                              final VolleyRequestListener volleyRequestListener,
                                              final List<OrderlyRequest> lastRequsetList, final int pageId) {
        ServerConfigResultCaller caller = new ServerConfigResultCaller() {

            @Override
            public void onGetConfigList(List<IndexConfig> list) {
                // A null config list is passed on as a null request list, and onGetUiConfigData is
                // not called.
                if (list == null) {
                    volleyRequestListener.onGetRequestList(null);
                    return;
                }

                List<OrderlyRequest> requestList = Lists.newArrayList();
                List<OrderlyResult> localList = Lists.newArrayList();
                int order = startOrder;
                for (IndexConfig config : list) {
                    // Each config becomes a CompleteData whose more url is the config URL and
                    // whose page size is the config size.
                    CompleteData data = new CompleteData(config.getId(), config.getName(), config.getType(), null);
                    data.setMoreUrl(config.getUrl());
                    data.getPagingProvider().setPageSize(config.getSize());
                    // UI config entries are not fetched. Each one is wrapped as a group whose only
                    // child is itself, so it has the same shape as a network result.
                    if (config.isUiConfig()) {
                        //本地代码控制首页FM按钮的出现
                        if (config.getType().equals("Button_FM") && !UIFactory.canStartFM()) {
                            // Skipped entries take no order number, so later entries move up one
                            // slot.
                            continue;
                        }

                        List<CompleteData> localDatalist = Lists.newArrayList();
                        CompleteData localData = new CompleteData(data.getId(), data.getTitle(), data.getType(), null);
                        List<CompleteData> localSublist = Lists.newArrayList();
                        localSublist.add(data);
                        localData.setSubList(localSublist);
                        localDatalist.add(localData);
                        OrderlyRequest.OrderlyResult result = new OrderlyRequest.OrderlyResult(order++, localDatalist);
                        localList.add(result);
                    } else {
                        // Network entries have paging on and the id appended to the config URL.
                        // UnKnown keeps their paging total unchanged.
                        String rewriteUrl = rewriteUrl(config.getUrl(), data, true, false);
                        OrderlyRequest request = new OrderlyRequest(rewriteUrl, new IndexConfigType(data, SupportPaging.UnKnown), listener, errorListener, order++);
                        requestList.add(request);
                    }

                }

                // Orders already set on the trailing requests are overwritten so they follow every
                // config entry.
                if (lastRequsetList != null) {
                    for (OrderlyRequest request : lastRequsetList) {
                        request.setOrder(order++);
                        requestList.add(request);
                    }
                }

                // UI data is delivered before the request list.
                volleyRequestListener.onGetUiConfigData(localList);
                volleyRequestListener.onGetRequestList(requestList);
            }

        };
        volleyRequestListener.onStartGetRequestList();
        ServerConfigManager.getIndexConfig(caller, pageId);
    }


    /**
     * Returns the requests that can be built right away. On page 0 (first page) and page 8, the
     * config-driven requests arrive later through volleyRequestListener. Page ids without a case
     * return an empty list. Every request type's constructor reads curData's paging provider, so
     * curData must be non-null on any page that builds a request.
     */
    public static List<OrderlyRequest> createRequest(int pageId, CompleteData curData,
                                                     Listener<OrderlyResult> listener, ErrorListener errorListener,
                                                     VolleyRequestListener volleyRequestListener) {
        List<OrderlyRequest> requestList = Lists.newArrayList();

        // With no curData, the first-page branch is taken.
        boolean firstPage = true;
        OrderlyRequest request;
        if (curData != null) {
            firstPage = curData.getPagingProvider().isFirstPage();
        }

        String requestUrl = "";
        switch (pageId) {
            case 0:
                // On the first page the banner gets order 0 and the category gets order 1. The hot
                // list is prepared with order 2 but is not returned; it is passed on so it can be
                // renumbered after the config entries.
                if (firstPage) {
                    requestUrl = rewriteUrl(GET_BANNER_URL, curData);
                    requestList.add(new OrderlyRequest(requestUrl,
                            new BannerType(curData, SupportPaging.UnKnown), listener, errorListener, 0));
                    requestUrl = rewriteUrl(GET_MAINPAGE_CATEGORY_URL, curData);
                    requestList.add(new OrderlyRequest(requestUrl,
                            new CategoryType(curData, SupportPaging.UnKnown), listener, errorListener, 1));

                    List<OrderlyRequest> lastRequsetList = Lists.newArrayList();
                    requestUrl = rewriteUrl(GET_HOTLIST_URL, curData, true, false);
                    request = new OrderlyRequest(requestUrl,
                            new HotListType(curData, SupportPaging.Support), listener, errorListener, 2);
                    lastRequsetList.add(request);

                    // startOrder 2 puts config entries right after the category request, and the
                    // hot list last.
                    getIndexConfigRequest(listener, errorListener, 2, volleyRequestListener, lastRequsetList, pageId);

                } else {
                    // Later pages only reload the hot list, in the last slot: with 6 requests its
                    // order is 5.
                    requestUrl = rewriteUrl(GET_HOTLIST_URL, curData, true, false);
                    request = new OrderlyRequest(requestUrl,
                            new HotListType(curData, SupportPaging.Support), listener, errorListener, volleyRequestListener.getRequestSize() - 1);
                    requestList.add(request);
                }
                break;
            case 1:
                // Live data lists stations and other data lists vod channels; both go through
                // ChannelListType with paging.
                if (curData.isLive()) {
                    requestUrl = rewriteUrl(GET_LIVE_STATION_LIST_URL, curData, true, false);
                } else {
                    requestUrl = rewriteUrl(GET_VOD_CHANNEL_URL, curData, true, false);
                }
                request = new OrderlyRequest(requestUrl,
                        new ChannelListType(curData, SupportPaging.Support), listener, errorListener, 0);
                requestList.add(request);
                break;

            case 2:
                // The banner is fetched only on the first page. The recommend request keeps order
                // 1 on every page, so its slot does not shift.
                if (firstPage) {
                    requestUrl = rewriteUrl(GET_BANNER_URL, curData);
                    request = new OrderlyRequest(requestUrl,
                            new BannerType(curData, SupportPaging.UnKnown), listener, errorListener, 0);
                    requestList.add(request);
                }
                requestUrl = rewriteUrl(GET_RECOMMEND_URL, curData, true, false);
                request = new OrderlyRequest(requestUrl,
                        new CategoryDetailType(curData, SupportPaging.Support), listener, errorListener, 1);
                requestList.add(request);
                break;


            // Live program URLs also get dayofweek from rewriteUrl.
            case 4:
                if (curData.isLive()) {
                    requestUrl = rewriteUrl(GET_LIVE_PROGRAM_LIST_URL, curData, true, false);
                } else {
                    requestUrl = rewriteUrl(GET_VOD_PROGRAM_LIST_URL, curData, true, false);
                }
                request = new OrderlyRequest(requestUrl,
                        new ProgramListType(curData, SupportPaging.Support), listener, errorListener, 0);
                requestList.add(request);
                break;

            case 3:
                // The category list has no paging: it is requested only on the first page, and
                // later pages return an empty list. NotSupport sets the total to 0.
                if (firstPage) {
                    requestUrl = rewriteUrl(GET_CATEGPRY_LIST_URL, curData);
                    request = new OrderlyRequest(requestUrl,
                            new CategoryListType(curData, SupportPaging.NotSupport), listener, errorListener, 0);
                    requestList.add(request);
                }
                break;
            case 7:
                requestUrl = rewriteUrl(GET_RECOMMEND_MORE_URL, curData, true, false);
                request = new OrderlyRequest(requestUrl,
                        new ChannelListType(curData, SupportPaging.Support), listener, errorListener, 0);
                requestList.add(request);
                break;

            case 6:
                requestUrl = rewriteUrl(GET_TOPIC_URL, curData, true, false);
                request = new OrderlyRequest(requestUrl,
                        new TopicListType(curData, SupportPaging.Support), listener, errorListener, 0);
                requestList.add(request);
                break;

            // This page has only config-driven requests, starting at order 0 with no trailing
            // requests. Later pages return an empty list.
            case 8:
                if (firstPage) {
                    getIndexConfigRequest(listener, errorListener, 0, volleyRequestListener, null, pageId);
                }
                break;

            case 10:
                // url is taken from the data's more url
                requestUrl = rewriteUrl(null, curData, true, false);
                request = new OrderlyRequest(requestUrl,
                        new ChannelListType(curData, SupportPaging.Support), listener, errorListener, 0);
                requestList.add(request);
                break;

            case 12:
                // The search base plus isSearch adds the id and search sub path, and the
                // parameters are joined with '&'.
                requestUrl = SEARCH_URL_BASE;
                requestUrl = rewriteUrl(requestUrl, curData, true, true);
                request = new OrderlyRequest(requestUrl,
                        new SearchChannelListType(curData, SupportPaging.NotSupport), listener, errorListener, 0);
                requestList.add(request);
                break;
        }

        return requestList;
    }

    /**
     * Base for every response handler in this class. It holds the CompleteData that started the
     * request and its paging mode, and builds the resulting group in generateGroup.
     */
    private static abstract class ContainsDataType implements RequestType {

        protected CompleteData mData;
        protected int mPageNumber;
        protected SupportPaging mSupportPaging;

        public ContainsDataType(CompleteData data, SupportPaging supportPaging) {
            mData = data;
            // The page number is saved when the request is built, so a later change to the
            // provider does not change which slice this response replaces.
            mPageNumber = data.getPagingProvider().getPageNumber();
            mSupportPaging = supportPaging;
        }

        protected abstract String getGroupServerType();

        /**
         * Builds the group from a response: a shallow copy of mData with the subclass's server
         * type, a merged or replaced sub list, the paging flag and the response session.
         */
        protected CompleteData generateGroup(final NetworkResult result) {
            CompleteData curData;
            List<CompleteData> list;
            // Without source data, a new group takes the response list as is, and no paging total
            // is recorded.
            if (mData == null) {
                MusicLog.i(TAG, "onResponse，mData is null");
                curData = new CompleteData();
                list = result.getList();
            } else {
                setPagingTotal(result);
                curData = mData.shallowCopy();
                List<CompleteData> sublist = mData.getSubList();
                // Merging needs paging support and an existing sub list. The loaded items are
                // copied into a new list, so replaceArray writes into the copy, not into mData's
                // current sub list.
                if (mSupportPaging == SupportPaging.Support && sublist != null) {
                    MusicLog.i(TAG, "onResponse, support paging:" + mPageNumber + ", mData:" + mData.getTitle());
                    // replace origin load more paging
                    list = Lists.newArrayList();
                    list.addAll(getOriginList(sublist));
                    replaceArray(list, result.getList(), mPageNumber, mData.getPagingProvider().getPageSize());
                } else {
                    MusicLog.i(TAG, "onResponse, not support paging:" + mPageNumber);
                    list = result.getList();
                }
            }
            curData.setType(getGroupServerType());
            curData.setSubList(list);
            curData.setSupportPaging(mSupportPaging == SupportPaging.Support);
            curData.setSession(result.getSession());
            return curData;
        }

        /**
         * @return the already loaded items that new pages are merged into
         */
        protected List getOriginList(List allGroups) {
            // Takes the last group as the one holding earlier pages, so allGroups must be
            // non-empty.
            CompleteData origin = (CompleteData) allGroups.get(allGroups.size() - 1);
            return origin.getSubList();
        }

        @Override
        public List<CompleteData> onResponse(final NetworkResult result) {
            MusicLog.d(TAG, "onResponse");
            CompleteData curData = generateGroup(result);
            List<CompleteData> localList = Lists.newArrayList();
            localList.add(curData);
            return localList;
        }

        /**
         * Support records the server total, NotSupport resets it to 0, and UnKnown leaves it
         * unchanged.
         */
        protected void setPagingTotal(final NetworkResult result) {
            if (mSupportPaging == SupportPaging.Support) {
                mData.getPagingProvider().setTotal(result.getTotal());
            } else if (mSupportPaging == SupportPaging.NotSupport) {
                mData.getPagingProvider().setTotal(0);
            }
        }

    }

    /**
     * Applies the same total rule as ContainsDataType.setPagingTotal, but to an explicit data
     * object.
     */
    private static void setPagingTotal(SupportPaging supportPaging, CompleteData data, NetworkResult result) {
        if (supportPaging == SupportPaging.Support) {
            data.getPagingProvider().setTotal(result.getTotal());
        } else if (supportPaging == SupportPaging.NotSupport) {
            data.getPagingProvider().setTotal(0);
        }
    }

    /**
     * Writes dstList into the 1-based page slice of originList, growing or shrinking it. With page
     * size 10, page 2, 15 loaded and 10 new items: start 10, newEnd 20, slots 10..14 are set and
     * 15..19 are added, for 20 in total. With 20 loaded and 4 new: slots 10..13 are set, then
     * index 14 is removed six times, leaving 14.
     */
    private static void replaceArray(List originList,
                                     List dstList,
                                     int pageNumber, int pageSize) {
        if (originList != null) {
            int start = (pageNumber - 1) * pageSize;
            int end = pageNumber * pageSize;
            int originEnd = originList.size();
            int newEnd = start + dstList.size();

            MusicLog.d(TAG, "replaceArray START=====start, " + start
                    + ", end:" + end + ", originEnd:" + originEnd + ", newEnd" + newEnd);

            // A page that starts past the loaded items is only logged here; the loop still runs.
            if (start > originEnd) {
                MusicLog.e(TAG, "Should not reached! i:" + start + ", originEnd:" + originEnd);
            }
            for (int i = start; i < end; ++i) {
                // When the new page reaches beyond the current size, items are overwritten and
                // then appended up to newEnd. Otherwise items are overwritten up to newEnd, and
                // the leftovers of this page are removed at newEnd.
                if (originEnd < newEnd) {
                    if (i < newEnd) {
                        if (i >= originEnd) {
                            originList.add(i, dstList.get(i - start));
                        } else {
                            originList.set(i, dstList.get(i - start));
                        }
                    } else {
                        break;
                    }
                } else {
                    if (i < originEnd) {
                        if (i >= newEnd) {
                            originList.remove(newEnd);
                        } else {
                            originList.set(i, dstList.get(i - start));
                        }
                    } else {
                        break;
                    }
                }
            }
            MusicLog.d(TAG, "replaceArray END===== originList size:" + originList.size());
        }
    }


    /**
     * Banner group, with server type "banner". Callers pass UnKnown, so the response list replaces
     * the old one.
     */
    private static class BannerType extends ContainsDataType {

        public BannerType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_BANNER;
        }

        @Override
        protected String getGroupServerType() {
            return "banner";
        }

    }

    private static class MainGroupType extends ContainsDataType {

        public MainGroupType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA_IN_GROUP;
        }

        @Override
        protected String getGroupServerType() {
            return "main";
        }

        @Override
        public List<CompleteData> onResponse(final NetworkResult result) {
            setPagingTotal(result);
            return result.getList();
        }

    }

    /**
     * Shared by station, vod channel, recommend-more and more-url pages; the group type is
     * "channelList".
     */
    private static class ChannelListType extends ContainsDataType {

        public ChannelListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return "channelList";
        }

    }

    private static class TopicListType extends ContainsDataType {

        public TopicListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return "topic_list";
        }

    }

    /**
     * Category list with server type "more". Callers pass NotSupport, so the total is reset to 0.
     */
    private static class CategoryListType extends ContainsDataType {

        public CategoryListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return "more";
        }

    }

    /**
     * Paged recommend groups: merging works on whole groups, not on their children.
     */
    private static class CategoryDetailType extends ContainsDataType {

        public CategoryDetailType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA_IN_GROUP;
        }

        @Override
        protected String getGroupServerType() {
            return "Category";
        }

        @Override
        protected List getOriginList(List allGroups) {
            List originList = Lists.newArrayList();
            for (Object k : allGroups) {
                if (((CompleteData) k).isSupportPaging()) {
                    originList.add(k);
                }
            }
            return originList;
        }

        @Override
        public List<CompleteData> onResponse(final NetworkResult result) {
            MusicLog.d(TAG, "onResponse");
            CompleteData curData = generateGroup(result);
            List<CompleteData> localList = curData.getSubList();
            for (CompleteData data : localList) {
                data.setSupportPaging(mSupportPaging == SupportPaging.Support);
            }
            return localList;
        }

    }

    private static class ProgramListType extends ContainsDataType {

        public ProgramListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            // Live data gives "Channel" and other data gives "VirtualChannel".
            return mData.isLive() ? "Channel" : "VirtualChannel";
        }
    }

    private static class CategoryType extends ContainsDataType {

        public CategoryType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return "categoryList";
        }

    }

    private static class HotListType extends ContainsDataType {

        public HotListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return "hotlist";
        }

        @Override
        protected List getOriginList(List allGroups) {
            List originList = Lists.newArrayList();
            // add items to origin list, but not add original group.
            for (Object k : allGroups) {
                CompleteData curData = (CompleteData) k;
                if (curData.isSupportPaging()) {
                    originList.addAll(curData.getSubList());
                }
            }
            return originList;
        }

        @Override
        public List<CompleteData> onResponse(final NetworkResult result) {
            List<CompleteData> completeDataList = super.onResponse(result);
            CompleteData curData = completeDataList.get(0);
            List<CompleteData> list = curData.getSubList();
            List<CompleteData> localList = Lists.newArrayList();
            for (CompleteData data : list) {
                CompleteData localData = curData.shallowCopy();
                List<CompleteData> sublist = Lists.newArrayList();
                sublist.add(data);
                localData.setSubList(sublist);
                localData.setSupportPaging(true);
                localData.setSession(result.getSession());
                localList.add(localData);
            }
            // An empty response gives no groups, so there is nothing to title.
            if (!localList.isEmpty()) {
                Context context = ApplicationHelper.instance().getContext();
                // Only the first group gets the hot-list title.
                localList.get(0).setTitle(context.getString(R.string.hotlist_name));
            }

            setPagingTotal(result);
            return localList;
        }

    }

    private static class SearchChannelListType extends ContainsDataType {

        public SearchChannelListType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA_IN_GROUP;
        }

        @Override
        protected String getGroupServerType() {
            return "SearchList";
        }

        @Override
        public List<CompleteData> onResponse(final NetworkResult result) {
            MusicLog.d(TAG, "onResponse");
            CompleteData curData = generateGroup(result);
            List<CompleteData> localList = Lists.newArrayList();
            if (curData != null && curData.getSubList() != null) {
                localList = curData.getSubList();
            }

            for (CompleteData data : localList) {
                data.setSession(result.getSession());
            }
            return localList;
        }

    }

    /**
     * Handles network entries from the index config; the group type echoes the type that came from
     * the config.
     */
    private static class IndexConfigType extends ContainsDataType {

        public IndexConfigType(CompleteData data, SupportPaging supportPaging) {
            super(data, supportPaging);
        }

        @Override
        public Type getType() {
            return TYPE_COMPLETEDATA;
        }

        @Override
        protected String getGroupServerType() {
            return mData.getType();
        }

    }

}
