/*
 * Merges the results of several ordered Volley requests into one list and delivers it through the
 * Loader listener. VolleyRequestFactory supplies the requests, either returned at once or passed
 * later through mRequestListener, and they are tracked in mRequestArray by their order. Each
 * response and each UI config entry is stored in mGroupArray under its order. Once request
 * gathering has finished and every expected slot is filled, the slots are joined in order, set as
 * the data's sub list, and delivered. An error delivers null instead, and all this state is reused
 * across pages.
 */
package com.miui.radio.loader;

import android.content.Loader;
import android.util.SparseArray;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.miui.radio.data.CompleteData;
import com.miui.radio.utils.ApplicationHelper;
import com.miui.radio.utils.volley.OrderlyRequest;
import com.miui.radio.utils.volley.VolleyHelper;
import com.miui.radio.utils.volley.VolleyRequestFactory;
import com.xiaomi.music.util.MusicLog;

import java.util.List;

public class MergeVolleyLoader extends Loader<List<CompleteData>> {
    private static final String TAG = "MergeVolleyLoader";
    private final int mPageId;

    /**
     * Holds results keyed by order, covering both network responses and UI config entries.
     */
    private final SparseArray<List<CompleteData>> mGroupArray = new SparseArray<List<CompleteData>>();
    private final SparseArray<OrderlyRequest> mRequestArray = new SparseArray<OrderlyRequest>();
    /**
     * The count of UI config entries in mGroupArray. It is added to the number of slots
     * isCanReturn waits for.
     */
    private int mUIDataSize = 0;
    private final CompleteData mData;
    private boolean mIsRequestAllBack = true; // 表示请求是否全部返回。准备发起请求的时候开始，所有请求成功返回后（返回值封装好）结束

    public MergeVolleyLoader(int id, CompleteData data) {
        super(ApplicationHelper.instance().getContext());
        mPageId = id;
        if (data != null && data instanceof CompleteData) {
            mData = data;
        } else {
            mData = null;
        }
    }

    /**
     * Joins mGroupArray by looking up keys 0 to size-1, so orders must run consecutively from 0. A
     * missing key or a null entry yields null instead of a partial list.
     */
    private List<CompleteData> generateGroupList() {
        List<CompleteData> list = Lists.newArrayList();
        for (int i = 0; i < mGroupArray.size(); i++) {
            List<CompleteData> tmp = (List<CompleteData>) mGroupArray.get(i);
            if (tmp == null || !(tmp instanceof List)) {
                list = null;
                return list;
            }
            list.addAll(tmp);
        }
        if (mData != null) {
            mData.setSubList(list);
            if (mData.getPagingProvider().getTotal() < 0) {
                // 如果翻屏数据为-1，则说明没有返回值，将其设置为0(需要用到的地方再次确认是否为0)
                mData.getPagingProvider().setTotal(0);
            }
        }
        return list;
    }

    /**
     * Requests returned right away are sent here, while requests built later arrive through
     * onGetRequestList and are sent there. A request whose order is already present replaces the
     * earlier one in mRequestArray.
     */
    public void loadData(int id, CompleteData data) {
        List<OrderlyRequest> requestList = VolleyRequestFactory.createRequest(
                id, data, mResponseListener, mErrorListener, mRequestListener);

        for (OrderlyRequest r : requestList) {
            mRequestArray.put(r.getOrder(), r);
            VolleyHelper.get().add(r);
        }
    }

    /**
     * For example, with 3 requests and 2 UI config entries, delivery waits for 5 filled slots and
     * for gathering to be marked finished. With no requests it is never true.
     */
    private boolean isCanReturn() {
        // 已同步获得的 UI 配置数据也计入 mGroupArray，所以要加上 mUIDataSize
        return mIsRequestAllBack && mRequestArray.size() > 0
                && mGroupArray.size() >= mRequestArray.size() + mUIDataSize;
    }

    @Override
    protected void onStartLoading() {
        // A completed earlier result is delivered again without sending new requests.
        if (isCanReturn()) {
            deliverResult(generateGroupList());
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onForceLoad() {
        MusicLog.d(TAG, "onForceLoad");
        loadData(mPageId, mData);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected boolean onCancelLoad() {
        MusicLog.d(TAG, "onCancelLoad");
        // Looks up keys 0 to size-1, the same order numbering that generateGroupList relies on.
        for (int i = 0; i < mRequestArray.size(); i++) {
            OrderlyRequest request = mRequestArray.get(i);
            if (request != null) {
                request.cancel();
            }
        }
        // The requests are cancelled here and will report nothing, so no cancellation is left to
        // wait for: a loader restarted meanwhile starts at once.
        return false;
    }

    public void loadNextPage() {
        if (mData != null) {
            // The page number moves forward before the requests are built, so they ask for the
            // next page. Their responses overwrite the slots by order.
            mData.getPagingProvider().increasePageNumber();
            MusicLog.d(TAG, "loadNextPage:" + mData.getPagingProvider().getPageNumber());
        }
        loadData(mPageId, mData);
    }

    private Response.Listener<OrderlyRequest.OrderlyResult> mResponseListener = new Response.Listener<OrderlyRequest.OrderlyResult>() {
        @Override
        public void onResponse(OrderlyRequest.OrderlyResult result) {
            MusicLog.d(TAG, "onResponse");
            mGroupArray.put(result.order, result.result);
            if (isCanReturn()) {
                deliverResult(generateGroupList());
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            MusicLog.e(TAG, "onErrorResponse error=" + error);
            if (mData != null) {
                // Rolls the page number back so the failed page is requested again next time. One
                // failing request delivers null for the whole set.
                mData.getPagingProvider().decreasePageNumber();
            }
            deliverResult(null);
        }
    };

    private VolleyRequestFactory.VolleyRequestListener mRequestListener = new VolleyRequestFactory.VolleyRequestListener() {
        @Override
        public void onGetRequestList(List<OrderlyRequest> requestList) {
            if (requestList == null) {
                // No requests could be built, so the load ends with a null result.
                deliverResult(null); // 获取请求列表失败
            } else {
                // Gathering is over, so delivery can happen once the slots fill.
                mIsRequestAllBack = true;
                for (OrderlyRequest r : requestList) {
                    mRequestArray.put(r.getOrder(), r);
                    VolleyHelper.get().add(r);
                }
            }
        }

        @Override
        public void onGetUiConfigData(List<OrderlyRequest.OrderlyResult> resultList) {
            // These entries are stored synchronously and counted, so isCanReturn also waits for
            // their slots.
            mUIDataSize = resultList.size();
            for (OrderlyRequest.OrderlyResult result : resultList) {
                mGroupArray.put(result.order, result.result);
            }
        }

        @Override
        public int getRequestSize() {
            // UI config entries take order numbers too, so the last slot is after all of both.
            return mRequestArray.size() + mUIDataSize;
        }

        @Override
        public void onStartGetRequestList() {
            // Blocks delivery while the request list is still being built, so early responses
            // cannot deliver an incomplete list.
            mIsRequestAllBack = false;
        }
    };
}
