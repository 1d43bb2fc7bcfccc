/*
 * Base for requests whose body is a JSON string, sent as UTF-8 with a JSON content type;
 * subclasses supply only the response parsing. Delivery to the listener happens at most once
 * unless deliverUpdate is set, which matters when Volley delivers a cached response and then a
 * refreshed one.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class JSONRequest<T> extends FutureRequest<T> {

    /** Charset and content type for request. */
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String PROTOCOL_CONTENT_TYPE =
        String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final boolean mDeliverUpdate;
    private final Response.Listener<T> mListener;
    private final String mRequestBody;
    /**
     * Becomes true after the first delivery and stays true for the life of the request.
     */
    private boolean mHasDelivered = false;

    public JSONRequest(int method, String url, String requestBody,
            boolean deliverUpdate, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mDeliverUpdate = deliverUpdate;
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected void deliverResponse(T response) {
        super.deliverResponse(response);
        // Example: with deliverUpdate false, a cached first result reaches the listener and the
        // refreshed second result does not; with true, both do.
        if (mListener != null && (!mHasDelivered || mDeliverUpdate)) {
            mListener.onResponse(response);
        }
        // Set even when there is no listener, so a listener is never notified of a later update
        // alone.
        mHasDelivered = true;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body returns null, so no body is sent.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
