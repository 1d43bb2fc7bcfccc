/*
 * A fallback transportor that answers every request with a 400 FAIL status and no body, and has no
 * request, resources or completion to report.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

final class EmptyTransportor implements Transportor {
    private static byte[] ERROR_HEADER = null;
    
    static {
        try {
            // The blank line after the status ends the header block. Every Java platform must
            // support UTF-8, so the catch is not expected to run.
            ERROR_HEADER = "HTTP/1.1 400 FAIL\r\n\r\n".getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    @Override
    public RequestInfo getRequestInfo() {
        return null;
    }
    
    @Override
    public int writeHeaders(OutputStream out) throws IOException {
        out.write(ERROR_HEADER);
        return ERROR_HEADER.length;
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
