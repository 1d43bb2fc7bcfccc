/*
 * Defines a Volley request whose JSON body the superclass deserializes into the type its
 * RequestType supplies. The RequestType then turns the parsed NetworkResult into a list of
 * CompleteData. That list reaches the listener wrapped together with an order number the caller
 * chose. Successful responses are cached and their cache entry is marked as never expiring.
 */
package com.miui.radio.utils.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.miui.radio.data.CompleteData;
import com.miui.radio.data.NetworkResult;
import com.xiaomi.music.volleywrapper.toolbox.FastJsonRequest;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 可以指定执行顺序的请求
 * */
public class OrderlyRequest extends FastJsonRequest<OrderlyRequest.OrderlyResult> {
    /**
     * Copied into the OrderlyResult at parse time, so calling setOrder after parsing does not
     * change a result already built.
     */
    private int mOrder;
    private final RequestType mRequestType;

    public OrderlyRequest(int method, String url, RequestType requestType,
                          Response.Listener<OrderlyResult> listener, Response.ErrorListener errorListener, int order) {
        // The superclass deserializes into requestType.getType(), so that type must be the
        // NetworkResult that onResponse expects; the cast in parseNetworkResponse relies on it.
        super(method, url, requestType.getType(), listener, errorListener);
        this.mOrder = order;
        this.mRequestType = requestType;
        setShouldCache(true);
    }

    public OrderlyRequest(String url, RequestType requestType, Response.Listener<OrderlyResult> listener,
                          Response.ErrorListener errorListener, int order) {
        super(url, requestType.getType(), listener, errorListener);
        this.mOrder = order;
        this.mRequestType = requestType;
        setShouldCache(true);
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public int getOrder() {
        return mOrder;
    }

    @Override
    protected Response<OrderlyResult> parseNetworkResponse(NetworkResponse response) {
        // The declared type says OrderlyResult, but the superclass actually produces the
        // NetworkResult described by getType(); the raw Response lets its result be cast below.
        Response parsed = super.parseNetworkResponse(response);

        Response<OrderlyResult> newResponse;
        if (parsed.isSuccess()) {
            OrderlyResult result = new OrderlyResult(mOrder, mRequestType.onResponse((NetworkResult) parsed.result));
            if (parsed.cacheEntry != null) {
                // With ttl at Long.MAX_VALUE, the stored entry is never treated as expired by the
                // cache.
                parsed.cacheEntry.ttl = Long.MAX_VALUE; // 数据永久不过期
            }
            newResponse = Response.success(result, parsed.cacheEntry);
        } else {
            // Failures keep the superclass's error unchanged and carry no cache entry.
            newResponse = Response.error(parsed.error);
        }
        return newResponse;
    }

    public interface RequestType<L> {
        List<CompleteData> onResponse(NetworkResult<L> result);

        Type getType();
    }

    /**
     * Pairs the caller's order number with the converted list.
     */
    public static class OrderlyResult {
        public int order;
        public List<CompleteData> result;

        OrderlyResult(int order, List<CompleteData> result) {
            this.order = order;
            this.result = result;
        }
    }

}
