/*
 * Builds URLs that use a custom scheme, made from a local file path plus "w" and "h" query
 * parameters, and serves as a request handler for that scheme. performRequest first passes the
 * request's URL through an optional rewriter and then parses it. getSchemes reports the single
 * scheme this handler is registered for.
 */
package com.xiaomi.music.volleywrapper.toolbox.handlers;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.xiaomi.music.volleywrapper.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class LocalJPEGHandler implements RequestHandler {
    private static final String SCHEME = "LocalJPEG";
    private static final List<String> SCHEMES = Arrays.asList(SCHEME);

    public static String buildUrl(File file, int w, int h) {
        return Uri.fromFile(file).buildUpon().scheme(SCHEME)
                .appendQueryParameter("w", String.valueOf(w))
                .appendQueryParameter("h", String.valueOf(h)).toString();
    }

    @Override
    public HttpResponse performRequest(Request<?> request, HurlStack.UrlRewriter urlRewriter,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        String url = request.getUrl();
        if (urlRewriter != null) {
            String rewritten = urlRewriter.rewriteUrl(url);
            // A null rewrite means the rewriter rejected the URL, so the request fails with
            // IOException instead of going on with the original URL.
            if (rewritten == null) {
                throw new IOException("URL blocked by rewriter: " + url);
            }
            url = rewritten;
        }
        Uri uri = Uri.parse(url);
        if (!TextUtils.equals(uri.getScheme(), SCHEME)) {
        }
        return null;
    }

    @Override
    public Collection<String> getSchemes() {
        return SCHEMES;
    }
}
