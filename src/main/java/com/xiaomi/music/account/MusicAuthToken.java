package com.xiaomi.music.account;

import android.text.TextUtils;

/**
 * An auth token of the account, as AccountManager hands it out (XiaomiAccount.getToken); it goes
 * into the "serviceToken" cookie.
 */
public final class MusicAuthToken {
    private final String mAuthToken;

    private MusicAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    /**
     * Null for a missing or empty token.
     */
    public static MusicAuthToken parse(String token) {
        return TextUtils.isEmpty(token) ? null : new MusicAuthToken(token);
    }

    public String getAuthToken() {
        return mAuthToken;
    }
}
