/*
 * Builds and reads the loopback URLs and request headers of the proxy. wrapUrl encodes a
 * RequestInfo, appends an MD5_16 check over that text plus a per-process random key, and puts the
 * result after q=. On the server side, readRequestHeaders collects the raw header and
 * parseRequestHeaders turns it into a map with the request line under the null key. getRequestInfo
 * and getRequestRange then pull the verified RequestInfo and the Range bounds from that map.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.network.NetworkUtil;
import com.xiaomi.music.util.MD5;
import com.xiaomi.music.util.MusicLog;
import com.xiaomi.music.util.Numbers;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Request headers for get proxy
 */
final class HttpGetRequestHeaders {

    static final String TAG = "HttpGetRequestHeaders";
    public static final String HOST = "http://127.0.0.1";
    private static final String QUERY_PREFIX = "q=";
    private static final String RETURN = "\r\n";
    private static final String HTTP_HEADER_END = RETURN + RETURN;
    /**
     * Both values are chosen once per process, so a wrapped URL only passes decrypt in the process
     * that made it; SPLIT_PERCENT lies in 0–99.
     */
    private static final String ENCRYPT_KEY = String.valueOf(new SecureRandom().nextLong());
    private static final int SPLIT_PERCENT = new SecureRandom().nextInt(100);
    private static final RequestInfo PING_REQUEST = RequestInfo.create("0", HOST, "ping request");

    public static final String REQUEST_QUERY_URL = "QueryURL";
    public static final String REQUEST_RANGE = "Range";

    public static void readRequestHeaders(InputStream in, Map<String, String> ret) throws IOException {
        StringBuilder headerString = new StringBuilder();
        boolean headerEnded = false;
        // Reads one byte at a time, each cast to a char, so nothing after the blank line is taken
        // from the stream.
        while (true) { // read until the header end or the end of stream
            int read = in.read();
            if (read == -1) { // end of stream
                break;
            } else {
                headerString.append((char)read);
                int length = headerString.length();
                if (length >= HTTP_HEADER_END.length() &&
                        HTTP_HEADER_END.equals(headerString.substring(length - HTTP_HEADER_END.length(), length))) {
                    headerEnded = true;
                    break;
                }
            }
        }

        if (!headerEnded) { // bad header in request
            throw new IOException("bad header, header=" + headerString);
        }

        MusicLog.d(TAG, "header string: " + headerString.toString());
        parseRequestHeaders(headerString.toString(), ret);
    }

    /**
     * Parse the header lines into ret. A line without a key, such as
     * the request line, is stored under the null key.
     */
    public static void parseRequestHeaders(String headerString, Map<String, String> ret) {
        // Example: "GET /?q=ab HTTP/1.1\r\nRange: bytes=0-\r\n\r\n" stores the request line under
        // null and the untrimmed text after "Range:" through NetworkUtil.decode. A later duplicate
        // key replaces the earlier one, and text after the last CRLF is not parsed.
        int index = 0;
        int next = headerString.indexOf(RETURN);
        while (next < headerString.length() && next != -1) {
            String value = headerString.substring(index, next);
            if (value.length() > 0) { // skip empty lines
                String key = null;
                int colon = value.indexOf(":");
                if (colon > 0) {
                    key = NetworkUtil.decode(value.substring(0, colon).trim());
                    // Nothing after the colon gives a null value; a colon at position 0 counts as
                    // no key.
                    value = colon + 1 < value.length() ? NetworkUtil.decode(value.substring(colon + 1)) : null;
                } else { // null key as first line
                    key = null;
                }
                ret.put(key, value);
            }

            index = next + RETURN.length();
            next = headerString.indexOf(RETURN, index);
        }
    }

    public static String wrapUrl(RequestInfo requestInfo, int port) {
        return "http://127.0.0.1:" + port + "?" + QUERY_PREFIX +
                NetworkUtil.encode(encrypt(requestInfo.encode()));
    }

    private static String encrypt(String urlString) {
        return urlString + shuffle(urlString + ENCRYPT_KEY);
    }

    private static String shuffle(String string) {
        // Example: a 40-character input with SPLIT_PERCENT 25 splits at 10, so the MD5 covers the
        // last 30 characters, then the key, then the first 10.
        int index = string.length() * SPLIT_PERCENT / 100;
        String front = string.substring(0, index);
        String back = string.substring(index);
        return MD5.MD5_16(back + ENCRYPT_KEY + front);
    }

    /**
     * Reverses encrypt: the last 16 characters must equal a fresh shuffle of the rest plus the
     * key, else null; shorter input also gives null.
     */
    private static String decrypt(String hashCode) {
        String result = null;
        if (hashCode != null && hashCode.length() >= 16) {
            int length = hashCode.length();
            String encodedUrlString = hashCode.substring(0, length - 16);
            String md5Value = hashCode.substring(length - 16);
            if (md5Value.equals(shuffle(encodedUrlString + ENCRYPT_KEY))) {
                result = encodedUrlString;
            }
        }
        return result;
    }

    static String getPingUrl(int port) {
        return wrapUrl(PING_REQUEST, port);
    }

    static boolean isPing(RequestInfo requestInfo) {
        return PING_REQUEST.equals(requestInfo);
    }

    public static RequestInfo getRequestInfo(Map<String, String> requestHeaders) {
        RequestInfo requestInfo = null;

        final String firstHeadline = requestHeaders.get(null);
        if (firstHeadline != null) {
            String query = null;
            // Example: from "GET /?q=XYZ HTTP/1.1" the text between the first q= and the next
            // space, XYZ, is decoded, verified and parsed; a missing q=, space or check gives
            // null.
            int index = firstHeadline.indexOf(QUERY_PREFIX);
            if (index != -1) {
                // get the string after q=
                index += QUERY_PREFIX.length();
                int next = firstHeadline.indexOf(" ", index);
                if (next != -1) {
                    query = NetworkUtil.decode(firstHeadline.substring(index, next));
                }
            }

            if (query != null) {
                query = HttpGetRequestHeaders.decrypt(query);
                if (query != null) {
                    requestInfo = RequestInfo.decode(query);
                }
            }
        }
        return requestInfo;
    }

    public static RequestRange getRequestRange(Map<String, String> requestHeaders) {
        RequestRange range = null;
        // Looked up by the exact key "Range" as parsed; without it the result is null.
        String bytesRange = requestHeaders.get(REQUEST_RANGE);
        if (bytesRange != null) {
            // example: "bytes=0-"
            long start = 0;
            long end = -1;
            int index = bytesRange.indexOf('=');
            if (index >= 0) {
                index += 1;
                // "bytes=100-199" gives [100, 199]; "bytes=500-" keeps end -1 since nothing
                // follows the dash; with no dash the whole rest is the start; with no '=' the
                // range is [0, -1].
                int next = bytesRange.indexOf('-', index);
                if (next == -1) {
                    next = bytesRange.length();
                }

                start = Numbers.toLong(bytesRange.substring(index, next), start);
                next += 1;
                if (next < bytesRange.length()) {
                    end = Numbers.toLong(bytesRange.substring(next), end);
                }
            }
            range = new RequestRange(start, end);
        }
        return range;
    }

    public static class RequestRange {

        public final long mStart;
        public final long mEnd;

        public RequestRange(long start, long end) {
            mStart = start;
            mEnd = end;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + mStart + ", " + mEnd + "]";
        }
    }
}
