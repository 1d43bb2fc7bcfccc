package com.xiaomi.music.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * A user's public profile as the account server lists it (SettingFragment.doRequestUserInfo):
 * id, nick names and icon url. The display name is the alias nick, else the other nick, else the
 * id.
 */
public class UserInfo implements Serializable {
    private final String mUserId;
    private String mAliasNick;
    private String mMiliaoNick;
    private String mMiliaoIconUrl;
    private transient Bitmap mIconBitmap;

    public UserInfo(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setAliasNick(String aliasNick) {
        mAliasNick = aliasNick;
    }

    public void setMiliaoNick(String miliaoNick) {
        mMiliaoNick = miliaoNick;
    }

    public void setMiliaoIconUrl(String miliaoIconUrl) {
        mMiliaoIconUrl = miliaoIconUrl;
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(mAliasNick)) {
            return mAliasNick;
        }
        return !TextUtils.isEmpty(mMiliaoNick) ? mMiliaoNick : mUserId;
    }

    /**
     * The icon, when whoever made this info has decoded it; null otherwise.
     */
    public Bitmap getIconBitmap() {
        return mIconBitmap;
    }
}
