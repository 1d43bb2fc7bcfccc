/*
 * Dispatches a Volley request to a list of RequestHandlers chosen by the URL scheme. Handlers are
 * tried in list order, and the first non-null response wins. The advertised schemes are the union
 * of the schemes of every handler, computed once at construction.
 */
package com.xiaomi.music.volleywrapper;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public final class CompositeRequestHandler implements RequestHandler {

    private final List<RequestHandler> mHandlers = new ArrayList<>();
    private final Collection<String> mSchemes;

    /**
     * The handlers are copied into this object's own list, and their schemes are collected into an
     * unmodifiable set. Duplicate schemes across handlers collapse into one entry.
     */
    public CompositeRequestHandler(List<RequestHandler> handlers) {
        mHandlers.addAll(handlers);

        Set<String> schemes = new HashSet<String>();
        for (RequestHandler handler : handlers) {
            schemes.addAll(handler.getSchemes());
        }
        mSchemes = Collections.unmodifiableSet(schemes);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter urlRewriter,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError {

        // A handler is asked only if it declares this scheme. A URL with no scheme gives null,
        // which matches only a handler whose scheme collection contains null.
        String scheme = Uri.parse(request.getUrl()).getScheme();

        HttpResponse response = null;
        for (RequestHandler handler : mHandlers) {
            if (!handler.getSchemes().contains(scheme)) {
                continue;
            }
            response = handler.performRequest(request, urlRewriter, additionalHeaders);
            // A null response lets the next matching handler try, and null is returned if none
            // answers.
            if (response != null) {
                break;
            }
        }
        return response;
    }

    @Override
    public Collection<String> getSchemes() {
        return mSchemes;
    }

}
