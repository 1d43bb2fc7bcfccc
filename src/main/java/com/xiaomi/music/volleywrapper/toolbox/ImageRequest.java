/*
 * Fetches an image with Volley and decodes the response into a Bitmap. The body is either encoded
 * image bytes or, when the response_type header equals response_type_uri, a UTF-8 URI string whose
 * content is decoded through the Context. Either way the transformation does the decode when one
 * is set; otherwise MediaBitmapFactory does it, taking the target width and height from the URI's
 * query for the URI form. Decoding is serialized on one static lock, out-of-memory errors become
 * ParseErrors, and a recycled bitmap is delivered as null.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.xiaomi.music.util.MediaBitmapFactory;
import com.xiaomi.music.util.MusicLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class ImageRequest extends FutureRequest<Bitmap> {
    static final String TAG = "volleywrappr.toolbox.ImageRequest";
    static final boolean DEBUG = false;

    /**
     * May be null; deliverResponse then only calls the superclass.
     */
    private final Response.Listener<Bitmap> mListener;

    /**
     * Decoding lock so that we don't decode more than one image at a time (to avoid OOM's)
     */
    private static final Object sDecodeLock = new Object();

    /** Socket timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Default number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Default backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;

    private final Transformation<Bitmap> mTransformation;
    private final Context mContext;
    private final Request.Priority mPriority;

    public ImageRequest(Context context, String url, Transformation<Bitmap> transformation, Request.Priority pirority,
            Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        // With Volley's DefaultRetryPolicy the timeout grows on each retry: 1000 ms, then 3000 ms,
        // then 9000 ms, for up to three attempts.
        setRetryPolicy(
                new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        mContext = context;
        mListener = listener;
        mTransformation = transformation;
        mPriority = pirority;
    }

    /**
     * Lets the queue order this request by the priority given to the constructor rather than
     * Volley's default.
     */
    @Override
    public Request.Priority getPriority() {
        return mPriority;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decode on a global lock to reduce concurrent heap usage.
        synchronized (sDecodeLock) {
            try {
                Bitmap bitmap;
                Map<String, String> headers = response.headers;
                // A response without headers is treated as raw image bytes.
                if (headers != null && "response_type_uri".equals(headers.get("response_type"))) {
                    bitmap = doParseFromPath(response);
                } else {
                    bitmap = doParseFromBytes(response);
                }
                // A null decode result becomes a ParseError; a success carries a cache entry
                // parsed from the response headers.
                return bitmap == null ? Response.<Bitmap> error(new ParseError())
                        : Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
            } catch (OutOfMemoryError e) {
                // The OOM is logged with the body size and turned into a ParseError, so the
                // request fails instead of throwing on the network thread.
                MusicLog.e(TAG, String.format("Caught OOM for %d byte image, url=%s",
                        response.data.length, getUrl()));
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        // A bitmap recycled between parsing and delivery is replaced by null, so the superclass
        // and the listener must accept null.
        if (response.isRecycled()) {
            MusicLog.i(TAG, "Bitmap is already cancelled!");
            response = null;
        }
        // The superclass sees the result before the listener.
        super.deliverResponse(response);
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    private Bitmap doParseFromBytes(NetworkResponse response) {
        byte[] data = response.data;
        Bitmap bitmap;
        if (mTransformation == null) {
            bitmap = decode(data);
        } else {
            bitmap = mTransformation.transformFromBytes(data);
        }
        return bitmap;
    }

    private Bitmap doParseFromPath(NetworkResponse response) {
        Bitmap bitmap = null;
        try {
            // If UTF-8 decoding throws, bitmap stays null and parseNetworkResponse reports a
            // ParseError.
            String path = new String(response.data, "utf-8");
            Uri uri = Uri.parse(path);
            if (mTransformation == null) {
                // A missing or invalid response_width or response_height reaches the decoder as 0.
                bitmap = decode(mContext, uri, parseWidth(uri), parseHeight(uri));
            } else {
                bitmap = mTransformation.transformFromUri(mContext, uri);
            }
        } catch (UnsupportedEncodingException e) {
        }
        return bitmap;
    }


    /**
     * The requested width from the uri's query, or 0 if absent or invalid.
     */
    public static int parseWidth(Uri uri) {
        return parseQuery(uri, "response_width");
    }

    /**
     * The requested height from the uri's query, or 0 if absent or invalid.
     */
    public static int parseHeight(Uri uri) {
        return parseQuery(uri, "response_height");
    }

    /**
     * Example: "?response_width=120" gives 120; "response_width=abc" is logged and gives 0; a
     * missing key gives 0.
     */
    private static int parseQuery(Uri uri, String key) {
        final String v = uri.getQueryParameter(key);
        if (v != null) {
            try {
                return Integer.valueOf(v);
            } catch (NumberFormatException e) {
                MusicLog.e(TAG, "uri=" + uri + ", key=" + key, e);
            }
        }
        return 0;
    }

    /**
     * Decode the given byte array.
     */
    private static Bitmap decode(byte[] data) {
        return MediaBitmapFactory.decodeByteArray(data);
    }

    /**
     * Load from content provider.
     */
    private static Bitmap decode(Context context, Uri uri, int w, int h) {
        return MediaBitmapFactory.decodeUri(context, uri, w, h);
    }
}
