/*
 * Parses a response body into a JSONObject, using the charset from the response headers. An
 * optional checker can turn a well-formed object into an error, and failures to decode or parse
 * become ParseErrors. The shorter constructor picks GET when there is no body and POST otherwise.
 */
package com.xiaomi.music.volleywrapper.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectRequest extends JSONRequest<JSONObject> {

    /**
     * Returning false makes the parsed object an error, so it is neither delivered nor cached as a
     * success.
     */
    public interface JSONObjectChecker {
        boolean shouldCache(JSONObject json);
    }
    
    private final JSONObjectChecker mChecker;

    public JSONObjectRequest(int method, String url, JSONObject jsonRequest,
            boolean deliverUpdate, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            JSONObjectChecker checker) {
        // The body is turned into a string once, at construction; a null body stays null and no
        // body is sent.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(),
                deliverUpdate, listener, errorListener);
        mChecker = checker;
    }

    public JSONObjectRequest(String url, JSONObject jsonRequest,
            boolean deliverUpdate, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
            JSONObjectChecker checker) {
        // Example: a null jsonRequest gives GET, any object gives POST.
        this(jsonRequest == null ? Method.GET : Method.POST, url, jsonRequest,
                deliverUpdate, listener, errorListener, checker);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> rt;
        try {
            // Volley's parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject json = new JSONObject(jsonString);
            if (mChecker == null || mChecker.shouldCache(json)) {
                rt = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // The error message carries the whole response body.
                rt = Response.error(new VolleyError("bad json: str=" + jsonString));
            }
        } catch (UnsupportedEncodingException e) {
            rt = Response.error(new ParseError(e));
        } catch (JSONException je) {
            rt = Response.error(new ParseError(je));
        }
        return rt; 
    }

}
