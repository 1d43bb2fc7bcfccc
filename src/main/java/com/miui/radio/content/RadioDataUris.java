/*
 * Registers the channel and program collection and member path patterns under authority
 * com.miui.radio, using each pattern's PATHS index as its code. getCode therefore returns 0 to 3,
 * or UriMatcher.NO_MATCH.
 */
package com.miui.radio.content;

import android.content.UriMatcher;
import android.net.Uri;

public class RadioDataUris extends RadioStore {
    private static final String[] PATHS = new String[] {
            getPathFormat(Channel.URI),
            getPathFormat(Channel.getMemberUri("*")),
            getPathFormat(Program.URI),
            getPathFormat(Program.getMemberUri("*")),
    };
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; ++i) {
            URI_MATCHER.addURI("com.miui.radio", PATHS[i], i);
        }
    }

    public static int getCode(Uri uri) {
        return URI_MATCHER.match(uri);
    }
}
