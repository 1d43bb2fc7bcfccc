package com.xiaomi.music.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Opens the library's HttpURLConnections and handles their bodies.
 */
final class HttpConnectionHelper {

    private HttpConnectionHelper() {
    }

    public static HttpURLConnection openURL(String url) throws IOException {
        return openURL(new URL(url));
    }

    public static HttpURLConnection openURL(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * The Content-Length of the reply, or -1 when it is not known.
     */
    public static long getContentLength(HttpURLConnection conn) {
        return conn.getContentLengthLong();
    }

    /**
     * A stream over in whose close also disconnects the connection.
     */
    public static InputStream wrap(InputStream in, final HttpURLConnection conn) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    conn.disconnect();
                }
            }
        };
    }

    /**
     * Makes the request a POST whose body is the pairs, form-encoded in UTF-8.
     */
    public static void setPostHeaders(HttpURLConnection conn, List<NameValuePair> pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(NetworkUtil.encode(pair.getName())).append('=').append(NetworkUtil.encode(pair.getValue()));
        }
        byte[] bytes = body.toString().getBytes("UTF-8");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        conn.setFixedLengthStreamingMode(bytes.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
