/*
 * Reads and writes response headers in the shape HttpURLConnection.getHeaderFields returns: header
 * names mapped to value lists, with the status line under the null key. Each helper uses only the
 * first value of a header. A missing status line is replaced by a 400 line. From these maps the
 * class derives success, the content range and the total length for the proxy's own response.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import com.xiaomi.music.util.Numbers;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

final class HttpGetResponseHeaders {

    public static final String RETURN = "\r\n";
    public static final String RESPONSE_SUCCESS_TOTAL = "HTTP/1.1 200 OK";
    public static final String RESPONSE_SUCCESS_PARTIAL = "HTTP/1.1 206 Partial Content";
    public static final String RESPONSE_ERROR = "HTTP/1.1 400 FAIL";
    public static final String RESPONSE_ACCEPT_RANGE = "Accept-Ranges";
    public static final String RESPONSE_CONTENT_LENGTH = "Content-Length";
    public static final String RESPONSE_CONTENT_RANGE = "Content-Range";

    /**
     * Flatten the headers into bytes: the status line, then the
     * first value of every keyed header, then an empty line.
     */
    public static byte[] flatResponseHeaders(Map<String, List<String>> headers) throws UnsupportedEncodingException {
        // Headers appear in the map's iteration order. Example: {null:[HTTP/1.1 206 Partial
        // Content], Content-Length:[100]} gives the status line, "Content-Length: 100" and a blank
        // line. A key with an empty list is still written as "Key: ".
        String statusLine = getStatusLine(headers);
        StringBuilder sb = new StringBuilder();
        sb.append(statusLine).append(RETURN);
        List<String> temp;
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null) {
                sb.append(e.getKey());
                sb.append(": ");
                temp = e.getValue();
                if (temp != null && !temp.isEmpty()) {
                    sb.append(temp.get(0));
                }
                sb.append(RETURN);
            }
        }
        sb.append(RETURN);
        return sb.toString().getBytes("utf-8");
    }

    /**
     * Example: "HTTP/1.1 206 Partial Content" yields 206. Any 2xx or 3xx counts as success, and a
     * status line without a space keeps the 400 default.
     */
    public static boolean isSuccess(Map<String, List<String>> headers) {
        int responseCode = 400;
        String statusLine = getStatusLine(headers);
        if (statusLine != null) {
            int index = statusLine.indexOf(' ');
            if (index >= 0) {
                index += 1;
                int next = statusLine.indexOf(' ', index);
                if (next == -1) {
                    next = statusLine.length();
                }
                String strResponse = statusLine.substring(index, next);
                responseCode = Numbers.toInt(strResponse, responseCode);
            }
        }

        return responseCode >= 200 && responseCode < 400;
    }

    private static String getStatusLine(Map<String, List<String>> headers) {
        List<String> statusHeads = headers.get(null);
        // A missing or empty null-key entry yields RESPONSE_ERROR, so such a response counts as
        // failed.
        return statusHeads != null && !statusHeads.isEmpty() ? statusHeads.get(0) : RESPONSE_ERROR;
    }

    public static ResponseRange getContentRange(Map<String, List<String>> headers) {
        ResponseRange range = null;
        // Example: "bytes 0-999/5000" gives [0, 999, 5000]; without a dash the values stay 0, -1,
        // -1; without a slash only the start is read.
        String rangeValue = getHeaderFirstContent(headers, RESPONSE_CONTENT_RANGE);
        if (rangeValue != null) {
            long start = 0;
            long end = -1;
            long total = -1;
            int index = rangeValue.indexOf(' ');
            if (index >= 0) {
                index += 1;
                int next = rangeValue.indexOf('-', index);
                if (next >= 0) {
                    start = Numbers.toLong(rangeValue.substring(index, next), start);
                    next += 1;
                    index = rangeValue.indexOf('/', next);
                    if (index >= 0) {
                        end = Numbers.toLong(rangeValue.substring(next, index), end);
                        index += 1;
                        total = Numbers.toLong(rangeValue.substring(index), total);
                    }
                }
            }
            range = new ResponseRange(start, end, total);
        }
        return range;
    }

    public static final class ResponseRange {

        public final long mStart;
        public final long mEnd;
        public final long mTotal;

        public ResponseRange(long start, long end, long total) {
            mStart = start;
            mEnd = end;
            mTotal = total;
        }

        @Override
        public String toString() {
            return super.toString() + "[" + mStart + ", " + mEnd + ", " + mTotal + "]";
        }
    }

    public static boolean isAcceptRange(Map<String, List<String>> headers) {
        String range = getHeaderFirstContent(headers, RESPONSE_ACCEPT_RANGE);
        return range != null;
    }

    public static long getContentLength(Map<String, List<String>> headers) {
        // -1 is the fallback passed for this header.
        return Numbers.toLong(getHeaderFirstContent(headers, RESPONSE_CONTENT_LENGTH), -1);
    }

    /**
     * Only when Accept-Ranges is present: the Content-Range total if positive, else Content-Length
     * when there is no Content-Range or it starts at 0; otherwise -1. Example: Content-Length 5000
     * with no Content-Range gives 5000.
     */
    public static long getTotalContentLength(Map<String, List<String>> headers) {
        long total = -1;
        if (HttpGetResponseHeaders.isAcceptRange(headers)) {
            HttpGetResponseHeaders.ResponseRange range = HttpGetResponseHeaders.getContentRange(headers);
            if (range != null && range.mTotal > 0) {
                total = range.mTotal;
            } else if (range == null || range.mStart == 0) {
                // no usable total in Content-Range, fall back to Content-Length
                total = HttpGetResponseHeaders.getContentLength(headers);
            }
        }
        return total;
    }

    /**
     * Exact-key lookup; null for a missing key or an empty list.
     */
    private static String getHeaderFirstContent(Map<String, List<String>> headers, String key) {
        String value = null;
        List<String> values = headers.get(key);
        if (values != null && !values.isEmpty()) {
            value = values.get(0);
        }
        return value;
    }

}
