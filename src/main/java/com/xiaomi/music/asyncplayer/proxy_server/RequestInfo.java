/*
 * Immutable triple of id, URL and optional extra that identifies a proxied request. It can be
 * flattened to one string with encode and rebuilt with decode. Because create returns null
 * whenever id or url is missing, both creation paths give either a complete instance or null.
 */
package com.xiaomi.music.asyncplayer.proxy_server;

import android.text.TextUtils;

import com.xiaomi.music.util.StringDecoder;
import com.xiaomi.music.util.StringEncoder;

public final class RequestInfo {
    public final String mId;
    public final String mUrl;
    public final String mExtra;

    private RequestInfo(String id, String url, String extra) {
        mId = id;
        mUrl = url;
        mExtra = extra;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        } else if (!(another instanceof RequestInfo)) {
            return false;
        }
        RequestInfo info = (RequestInfo) another;
        return TextUtils.equals(mId, info.mId)
               && TextUtils.equals(mUrl, info.mUrl)
               && TextUtils.equals(mExtra, info.mExtra);
    }

    @Override
    public int hashCode() {
        // Hashes only the id. This stays consistent with equals because equal instances share an
        // id, and create guarantees mId is non-null.
        return mId.hashCode();
    }

    public static RequestInfo create(String id, String url, String extra) {
        if (id == null || url == null) {
            return null;
        }
        return new RequestInfo(id, url, extra);
    }

    public String encode() {
        StringEncoder encoder = new StringEncoder();
        encoder.begin(new StringBuilder(), new StringBuilder());
        encoder.write(mId);
        encoder.write(mUrl);
        encoder.write(mExtra);
        return encoder.end();
    }

    /**
     * Reads the fields in the same order encode writes them: id, url, extra. A string lacking an
     * id or url decodes to null.
     */
    public static RequestInfo decode(String info) {
        StringDecoder decoder = new StringDecoder();
        decoder.begin(info);
        String id = decoder.read();
        String url = decoder.read();
        String extra = decoder.read();
        if (id == null || url == null) {
            extra = null;
        }
        return RequestInfo.create(id, url, extra);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s]", mId, mUrl, mExtra);
    }
}
