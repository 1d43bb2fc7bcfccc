/*
 * Converts a search entry between its "<type>$<key>" string and separate type and key values,
 * which are fixed after construction.
 */
package com.miui.radio.content.impl;

import com.miui.radio.content.RadioStore;

public class SearchInfoImpl implements RadioStore.SearchInfo {
    private static final char SPLIT_CHAR = '$';
    private final String mKey;
    private final String mType;

    public SearchInfoImpl(String info) {
        // Splits on the first '$', so "1$a$b" gives type "1" and key "a$b". Type "2" keeps no key.
        // Input with no '$' becomes type "0" with the whole string as the key.
        final int index = info.indexOf(SPLIT_CHAR);
        if (index >= 0) {
            mType = info.substring(0, index);
            mKey = "2".equals(mType) ? null : info.substring(index + 1);
        } else {
            mType = "0";
            mKey = info;
        }
    }

    public SearchInfoImpl(String key, String type) {
        mKey = key;
        mType = type;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getEncodedInfo() {
        String ret = mType + SPLIT_CHAR;
        // A null key encodes as "<type>$", for example "2$".
        if (mKey != null) {
            ret += mKey;
        }
        return ret;
    }
}
