package com.xiaomi.music.util;

public final class FileNameUtils {

    private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

    private FileNameUtils() {
    }

    /**
     * Each character that a file name can't hold (path separators, \:*?"<>| and control
     * characters) becomes the replacement.
     */
    public static String regulateFileName(String name, String replacement) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || ILLEGAL_CHARS.indexOf(c) >= 0) {
                sb.append(replacement);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text after the last dot of the last path segment, or "" when there is none.
     */
    public static String getFileExtension(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }
}
