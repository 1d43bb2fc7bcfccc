package com.xiaomi.music.asyncplayer.proxy_server;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the reply to one proxied request: the headers, then the body, then finish().
 */
interface Transportor extends Closeable {

    /**
     * The request served, or null when there is none.
     */
    RequestInfo getRequestInfo();

    /**
     * Returns the number of bytes written.
     */
    int writeHeaders(OutputStream out) throws IOException;

    /**
     * Returns the number of body bytes written.
     */
    long writeBody(OutputStream out) throws IOException;

    void finish();
}
