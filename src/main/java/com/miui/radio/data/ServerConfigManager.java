/*
 * Loads lists of IndexConfig entries for each registered page id (0 and 8) from a config endpoint.
 * It caches each parsed response and its fetch time in preferences. getIndexConfig first hands
 * back the cached list if it is less than a day old, then always queues a Volley request. That
 * request's parse step rewrites the cache, and its listener hands back the fresh list. A caller
 * can therefore get onGetConfigList twice, and gets null when data is missing or the request
 * fails. sSeverConfigArray is shared static state mapping each page id to its URL and preference
 * keys; updateAddress changes the URL for page 8.
 */
package com.miui.radio.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.PreferenceCache;
import com.miui.radio.utils.volley.VolleyHelper;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.List;

public class ServerConfigManager {
    private static final String TAG = "ServerConfigManager";
    private static final String SERVER_CONFIG_URL_INDEX = "http://config.example/index/config";
    private static final String SERVER_CONFIG_URL_LIVE = "http://config.example/index/config?type=2";

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long TIME_INTERVAL_UPDATE_INDEX_CONFIG = 1000 * 60 * 60 * 24;

    /**
     * The anonymous TypeReference subclass keeps the generic type NetworkResult<IndexConfig>, so
     * fastjson can parse into it both here and in the request.
     */
    private static final Type TYPE_INDEX_CONFIG = new TypeReference<NetworkResult<IndexConfig>>() {
    }.getType();

    public static class IndexConfig {
        private String cp_id;
        private String url;
        private String type;
        private String name;
        private int size;

        /**
         * getId and setId read and write the same cp_id field as getCp_id and setCp_id.
         */
        public String getId() {
            return cp_id;
        }

        public void setId(String id) {
            this.cp_id = id;
        }

        public String getCp_id() {
            return cp_id;
        }

        public void setCp_id(String cp_id) {
            this.cp_id = cp_id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public boolean isUiConfig() {
            // An entry counts as a UI config only when its type is exactly "Button_FM".
            return "Button_FM".equals(getType());
        }
    }

    static class ServerConfigRequest<T> extends FastJsonRequest<T> {
        /**
         * Used in the parse step to look up which preference keys to write the result to.
         */
        private int mPageId;

        public ServerConfigRequest(String url, java.lang.reflect.Type typeOfT, Response.Listener<T> listener, Response.ErrorListener errorListener, int pageId) {
            super(url, typeOfT, listener, errorListener);
            mPageId = pageId;
        }

        /**
         * 解析后将结果及时间缓存到偏好设置中。
         */
        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            Response<T> responseResult = super.parseNetworkResponse(response);
            // A missing or empty result is not cached, so the older cached value and its time stay
            // as they were.
            if (responseResult == null || responseResult.result == null) {
                return responseResult;
            }
            // Stores the re-serialized parsed object rather than the raw body. It is then read
            // back with the same type in getIndexConfig. The timestamp is taken at parse time,
            // which in Volley happens on a network thread.
            String jsonString = JSON.toJSONString(responseResult.result);
            long time = System.currentTimeMillis();
            Context context = ApplicationHelper.instance().getContext();
            PreferenceCache.setPrefAsString(context, sSeverConfigArray.get(mPageId).prefKey, jsonString);
            PreferenceCache.setPrefAsLong(context, sSeverConfigArray.get(mPageId).timePrefKey, time);
            return responseResult;
        }
    }

    public interface ServerConfigResultCaller {
        /**
         * Called with null when no list is available.
         */
        public void onGetConfigList(List<IndexConfig> configList);
    }

    public static class ServerConfig {
        int pageId;
        /**
         * Not final; updateAddress replaces it for page 8.
         */
        String url;
        String prefKey;
        String timePrefKey;

        public ServerConfig(int pageId, String url, String prefKey, String timePrefKey) {
            this.pageId = pageId;
            this.url = url;
            this.prefKey = prefKey;
            this.timePrefKey = timePrefKey;
        }
    }

    /**
     * Keyed by page id. get returns null for any id not registered below.
     */
    private static final SparseArray<ServerConfig> sSeverConfigArray = new SparseArray<>();

    static {
        sSeverConfigArray.put(0, new ServerConfig(0, SERVER_CONFIG_URL_INDEX, "server_config_index_main", "server_config_index_time_main"));
        sSeverConfigArray.put(8, new ServerConfig(8, SERVER_CONFIG_URL_LIVE, "server_config_index_live", "server_config_index_time_live"));

        // Runs when the class loads, so a saved "address_area" is already part of the live URL on
        // the first request. This needs the application context to be available at that point.
        String address = PreferenceCache.getPrefAsString(ApplicationHelper.instance().getContext(), "address_area");
        if (!TextUtils.isEmpty(address)) {
            updateAddress(address);
        }
    }

    public static void updateAddress(String address) {
        // Falls back to the plain live URL if encoding fails.
        String url = SERVER_CONFIG_URL_LIVE;
        try {
            // Uses '&' because the base URL already has the query "?type=2". It always rebuilds
            // from the constant, so calling it again replaces the address instead of adding it
            // twice. URLEncoder uses form encoding, so spaces become '+'.
            url = SERVER_CONFIG_URL_LIVE + "&address=" + URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MusicLog.d(TAG, "updateAddress:" + url);
        sSeverConfigArray.get(8).url = url;
    }

    /**
     * 缓存未过期时先回调缓存结果，然后总是向服务器请求最新配置。
     */
    public static void getIndexConfig(final ServerConfigResultCaller caller, final int pageId) {
        Context context = ApplicationHelper.instance().getContext();
        long lastTime = PreferenceCache.getPrefAsLong(context, sSeverConfigArray.get(pageId).timePrefKey);
        // A gap of zero or less, for example a saved time in the future, means the cache is not
        // used.
        long gapTime = System.currentTimeMillis() - lastTime;
        String resultString = PreferenceCache.getPrefAsString(context, sSeverConfigArray.get(pageId).prefKey);
        // Example: a cache written 2 hours ago gives a gap of 7,200,000 ≤ 86,400,000, so the
        // cached list is delivered right away.
        if (gapTime > 0 && gapTime <= TIME_INTERVAL_UPDATE_INDEX_CONFIG && !TextUtils.isEmpty(resultString)) {
            NetworkResult<IndexConfig> result = JSON.parseObject(resultString, TYPE_INDEX_CONFIG);
            if (result != null && result.getList() != null) {
                // A cached result with no list is reported as null, the same as a failed network
                // response.
                caller.onGetConfigList(result.getList());
            } else {
                caller.onGetConfigList(null);
            }
        }
        // Runs whether or not the cache was used, so the cache is refreshed on every call.
        requestFromServer(caller, pageId);
    }

    private static void requestFromServer(final ServerConfigResultCaller caller, int pageId) {
        final RequestQueue requestQueue = VolleyHelper.get();
        // The page id is passed to the request so its parse step writes to this page's preference
        // keys.
        Request<NetworkResult<IndexConfig>> request = new ServerConfigRequest<>(sSeverConfigArray.get(pageId).url, TYPE_INDEX_CONFIG, new Response.Listener<NetworkResult<IndexConfig>>() {
            @Override
            public void onResponse(NetworkResult<IndexConfig> response) {
                // The response arrives here only after parseNetworkResponse has already updated
                // the cache.
                if (response != null && response.getList() != null) {
                    caller.onGetConfigList(response.getList());
                } else {
                    caller.onGetConfigList(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MusicLog.e(TAG, "error response:" + error);
                // Network or parse errors reach the caller only as a null list.
                caller.onGetConfigList(null);
            }
        }, pageId);
        // The request is queued, and results arrive later through the listeners above.
        requestQueue.add(request);
    }

}
