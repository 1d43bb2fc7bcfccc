package com.xiaomi.music.util;

/**
 * Reads back, in order, the strings that StringEncoder packed.
 */
public final class StringDecoder {

    private String mText;
    private int mLengthPos;
    private int mBodyPos;

    public void begin(String text) {
        mText = text;
        mLengthPos = 0;
        int colon = text != null ? text.indexOf(':') : -1;
        mBodyPos = colon + 1;
        if (colon < 0) {
            mText = null;
        }
    }

    /**
     * The next string; null for a stored null, and when the text is used up or malformed.
     */
    public String read() {
        if (mText == null) {
            return null;
        }
        int comma = mText.indexOf(',', mLengthPos);
        int colon = mBodyPos - 1;
        if (comma < 0 || comma > colon) {
            return null;
        }
        int length = Numbers.toInt(mText.substring(mLengthPos, comma), -2);
        mLengthPos = comma + 1;
        if (length < 0 || mBodyPos + length > mText.length()) {
            return null;
        }
        String s = mText.substring(mBodyPos, mBodyPos + length);
        mBodyPos += length;
        return s;
    }
}
