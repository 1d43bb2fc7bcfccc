/*
 * Answers a ping with a bare "HTTP/1.1 200 OK" status line and blank line, with no body, no
 * request info and nothing to release.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Transportor that sends a "200 OK" header with no body
 */
final class PingTransportor implements Transportor {

    private static byte[] SUCCESS_HEADER = null;
    static {
        try {
            // 19 bytes in all; every Java platform must support UTF-8, so the catch is not
            // reached.
            SUCCESS_HEADER = (HttpGetResponseHeaders.RESPONSE_SUCCESS_TOTAL +
                    HttpGetResponseHeaders.RETURN + HttpGetResponseHeaders.RETURN).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {

        }
    }

    @Override
    public RequestInfo getRequestInfo() {
        return null;
    }

    @Override
    public int writeHeaders(OutputStream out) throws IOException {
        out.write(SUCCESS_HEADER);
        return SUCCESS_HEADER.length;
    }

    @Override
    public long writeBody(OutputStream out) throws IOException {
        return 0;
    }

    @Override
    public void finish() {

    }

    @Override
    public void close() throws IOException {

    }

}
