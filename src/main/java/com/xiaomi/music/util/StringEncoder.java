package com.xiaomi.music.util;

/**
 * Packs several strings, null included, into one: "len,len,...:" followed by the strings one after
 * another, with -1 as the length of a null. StringDecoder reads them back in the same order.
 */
public final class StringEncoder {

    private StringBuilder mLengths;
    private StringBuilder mBody;

    public void begin(StringBuilder lengths, StringBuilder body) {
        mLengths = lengths;
        mBody = body;
    }

    public void write(String s) {
        mLengths.append(s == null ? -1 : s.length()).append(',');
        if (s != null) {
            mBody.append(s);
        }
    }

    public String end() {
        return mLengths.append(':').append(mBody).toString();
    }
}
