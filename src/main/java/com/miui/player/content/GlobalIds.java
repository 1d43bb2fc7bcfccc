/*
 * Builds and parses global IDs of the form "<source>$<id>", where the source is a single leading
 * digit. toGlobalId prefixes the source, and getSource, getId, getIdAsLong and isValid read that
 * fixed-width prefix back, so "1$123" yields source 1 and ID "123".
 */
package com.miui.player.content;

import android.text.TextUtils;

/**
 * 全局ID
 *
 */
public class GlobalIds {
    
    /** 全局ID：本地ID前缀 */
    public static final String LOCAL_PREFIX = "1" + "$";
    
    /** 全局ID：百度在线ID前缀 */
    public static final String BAIDU_PREFIX = "3" + "$";
    
    /** 无效ID */
    public static final long INVALID_ID = -1;
    
    private static final String SPLIT = "$";
    private static final int SPLIT_LEN = SPLIT.length();
    
    /**
     * 转换ID至全局ID
     */
    public static String toGlobalId(String id, int sourceId) {
        return sourceId + SPLIT + id;
    }
    
    /**
     * 解析全局ID来源
     */
    public static int getSource(String gId) {
        // Reads only the first character, so "3$abc" gives 3 and a leading non-digit gives a value
        // outside 0 to 9.
        return gId.charAt(0) - '0';
    }
    
    /**
     * 返回真实的ID
     * @see {@link #getSource(String)}
     */
    public static String getId(String gId) {
        // Skips the one-character source plus the separator, so "3$abc".substring(2) gives "abc".
        return gId.substring(SPLIT_LEN + 1);
    }
    
    /**
     * 返回数字ID，真实的ID有可能不是数字
     * @see {@link #getId(String)}
     */
    public static long getIdAsLong(String gId) {
        long id = INVALID_ID;
        try {
            // A non-numeric ID such as "1$abc" fails to parse and leaves INVALID_ID (-1).
            id = Long.parseLong(getId(gId));
        } catch (Exception ignored) {
        }
        return id;
    }
    
    /**
     * 比较两个String格式的ID是否相同
     * @return 相同则返回true;否则返回false
     */
    public static boolean equals(String id1, String id2) {
        return TextUtils.equals(id1, id2);
    }
    
    /**
     * 是否有效的全局ID
     */
    public static boolean isValid(String gId) {
        // Null or empty input returns false without calling getSource, which would fail on an
        // empty string.
        if (!TextUtils.isEmpty(gId)) {
            int source = getSource(gId);
            if (source > 0 && source <= 9) {
                return true;
            }
        }
        return false;
    }
}
