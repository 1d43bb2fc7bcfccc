/*
 * Fetches a URL through Volley and turns the JSON body into a T with fastjson, using the reflected
 * Type given at construction. parseNetworkResponse undoes Content-Encoding in decodeBody, picks
 * the charset in parseJsonCharset, parses, and attaches cache headers built from the response.
 * deliverResponse then hands the value to the listener, and decoding or charset failures become
 * ParseError responses.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import miui.util.GZIPCodec;

public class FastJsonRequest<T> extends FutureRequest<T> {

    private Type mTypeOfT;
    private final Response.Listener<T> mListener;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_VALUES = "gzip,deflate,sdch";

    public FastJsonRequest(int method, String url, Type typeOfT,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mTypeOfT = typeOfT;
        mListener = listener;
    }

    public FastJsonRequest(String url, Type typeOfT, Response.Listener<T> listener,
                           Response.ErrorListener errorListener) {
        this(Method.GET, url, typeOfT, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_ACCEPT_ENCODING, ENCODING_VALUES);
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            // The body is decoded per Content-Encoding; UTF-8 is used when the response names no
            // charset.
            String jsonString = new String(decodeBody(response), parseJsonCharset(response));

            T data = JSON.parseObject(jsonString, mTypeOfT);
            result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (IOException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    /**
     * Case-insensitive linear scan over the headers, returning the first match in map iteration
     * order, or null when headers are null or the name is absent.
     */
    private static String getHeader(NetworkResponse response, String name) {
        if (response.headers != null) {
            for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    private static byte[] decodeBody(NetworkResponse response) throws IOException {
        String encoding = getHeader(response, "Content-Encoding");
        if (encoding == null) {
            return response.data;
        }
        // The value is trimmed and compared whole, so a list such as "gzip, deflate" matches
        // neither branch and the raw bytes are returned.
        encoding = encoding.trim();
        if (encoding.equalsIgnoreCase("gzip")) {
            return GZIPCodec.decode(response.data);
        }
        if (encoding.equalsIgnoreCase("deflate")) {
            // InflaterInputStream with its default Inflater expects zlib-wrapped deflate data; the
            // output is gathered 4096 bytes at a time, and the input is closed in the finally
            // block even if a read throws.
            InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(response.data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return out.toByteArray();
        }
        // Any other encoding, including sdch from the Accept-Encoding list, is passed to the
        // parser undecoded.
        return response.data;
    }

    private static String parseJsonCharset(NetworkResponse response) {
        String contentType = getHeader(response, "Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                // Example: "application/json; charset=GBK" splits on ';' into "application/json"
                // and " charset=GBK", then the trimmed second part splits with limit 2 into
                // "charset" and "GBK", which is returned; the limit keeps any further '=' in the
                // value.
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }
}
