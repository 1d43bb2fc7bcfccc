/*
 * Volley HTTP stack that first offers each request to a RequestHandler when the URL scheme is one
 * the handler claims. A null result from the handler falls back to the normal HurlStack path,
 * whose connections are opened through NetworkUtil.
 */
package com.xiaomi.music.volleywrapper;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.network.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;

final class ObjectHttpStack extends HurlStack {

    private final UrlRewriter mUrlRewriter;

    private final RequestHandler mHandler;

    public ObjectHttpStack(UrlRewriter urlRewriter, RequestHandler handler) {
        // The URL rewriter goes to HurlStack for its own requests; the second argument means no
        // custom SSL socket factory.
        super(urlRewriter, null);
        mUrlRewriter = urlRewriter;
        mHandler = handler;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        if (mHandler != null) {
            // The scheme is taken from the request URL as given, before any rewriting; the handler
            // receives the rewriter to apply itself.
            Uri uri = Uri.parse(request.getUrl());
            String scheme = uri.getScheme();
            if (mHandler.getSchemes().contains(scheme)) {
                HttpResponse response = mHandler.performRequest(request, mUrlRewriter, additionalHeaders);
                if (response != null) {
                    // use mHandler result
                    return response;
                }
            }
        }

        // fallback to default
        return super.performRequest(request, additionalHeaders);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Every connection HurlStack makes goes through NetworkUtil.openConnection instead of
        // URL.openConnection.
        return NetworkUtil.openConnection(url);
    }

}
