/*
 * Holds an HTTP response with a status line and an arbitrary object, given at construction, in
 * place of a streamed body.
 */
package com.xiaomi.music.volleywrapper;

import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpResponse;

public final class ObjectHttpResponse extends BasicHttpResponse {

    private final Object mContent;

    public ObjectHttpResponse(StatusLine statusline, Object content) {
        super(statusline);
        mContent = content;
    }

    public Object getContentObject() {
        return mContent;
    }

}
