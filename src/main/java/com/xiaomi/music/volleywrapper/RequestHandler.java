package com.xiaomi.music.volleywrapper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Answers the requests of some URL schemes in place of plain HTTP (ObjectHttpStack). A null
 * response hands the request on.
 */
public interface RequestHandler {

    HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter urlRewriter,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError;

    Collection<String> getSchemes();
}
