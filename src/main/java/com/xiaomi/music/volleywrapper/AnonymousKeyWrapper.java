/*
 * Marks a cache key as anonymous or public by prefixing '$' or '+', and can later read that mark
 * back or strip it.
 */
package com.xiaomi.music.volleywrapper;

public final class AnonymousKeyWrapper {

    private static final char KEY_PRIVATE = '$';
    private static final char KEY_PUBLIC = '+';

    public String wrap(String key, boolean anonymous) {
        char head = anonymous ? KEY_PRIVATE : KEY_PUBLIC;
        return new StringBuilder().append(head).append(key).toString();
    }

    /** Unwrap the anonymous-key, i.e. remove head */
    public String unwrap(String key) {
        return key.substring(1);
    }

    /**
     * Only '$' counts as anonymous. An empty key makes charAt(0) throw instead of returning false.
     */
    public boolean isAnonimous(String key) {
        return key.charAt(0) == KEY_PRIVATE;
    }

}
