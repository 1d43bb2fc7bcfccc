/*
 * Drains an input stream into bytes, UTF-8 text or a JSON object, each step built on the one
 * before, and closes a Closeable, reporting a failure instead of throwing it.
 */
package com.xiaomi.music.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public final class StreamHelper {

    private StreamHelper() {
    }

    /**
     * True only when a non-null stream was closed without an exception.
     */
    public static boolean closeSafe(Closeable c) {
        if (c == null) {
            return false;
        }
        try {
            c.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1 and leaves the stream open, so a 10000-byte
     * stream takes at least three reads.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String toString(InputStream in) throws IOException {
        // Decoding only after the whole stream is read keeps a multi-byte character from being
        // split at a chunk edge.
        return new String(toByteArray(in), "UTF-8");
    }

    public static JSONObject toJSONObject(InputStream in) throws IOException, JSONException {
        return new JSONObject(toString(in));
    }
}
