/*
 * Builds and parses global ids of the form "<type>$<id>", where type is LIVE_TYPE (1) or
 * VIRTUAL_TYPE (2), and maps the server's program and channel type strings to and from those
 * numbers. The parsers assume the type is a single digit at index 0.
 */
package com.miui.radio.utils;

import android.text.TextUtils;

public class GlobalIds {
    public static final int LIVE_TYPE = 1;
    public static final int VIRTUAL_TYPE = 2;
    public static final long INVALID_ID = -1;
    private static final String SPLIT = "$";
    public static final int SPLIT_LEN = SPLIT.length();

    public static String getProgramType(int type) {
        return type == LIVE_TYPE ? "Program" : "VirtualProgram";
    }

    public static String toGlobalId(String id, int type) {
        // For example, toGlobalId("123", LIVE_TYPE) gives "1$123".
        return type + SPLIT + id;
    }

    public static String toGlobalId(String id, String type) {
        return type + SPLIT + id;
    }

    public static String toSQLGlobalIdColumn(String idColumn, String typeColumn) {
        // Gives an SQL concatenation that yields ids in the same format: ("_id", "type") produces
        // type||'$'||_id.
        return typeColumn + "||'" + SPLIT + "'||" + idColumn;
    }

    public static int getType(String globalId) {
        // Reads the first character as a digit: "2$9" gives 2. An empty string throws, and a
        // non-digit start gives a value that matches neither type.
        return globalId.charAt(0) - '0';
    }

    public static String getId(String globalId) {
        // Skips the one-character type plus the separator: "1$123" gives substring(2), which is
        // "123". An empty or null id gives null.
        return TextUtils.isEmpty(globalId) ? null : globalId.substring(SPLIT_LEN + 1);
    }

    public static long getIdAsLong(String globalId) {
        long id = INVALID_ID;
        try {
            // A null or non-numeric id makes parseLong throw; the exception is swallowed and
            // INVALID_ID (-1) is returned.
            id = Long.parseLong(getId(globalId));
        } catch (Exception e) {
        }
        return id;
    }

    public static boolean equals(String globalIdA, String globalIdB) {
        return TextUtils.equals(globalIdA, globalIdB);
    }

    public static boolean isValid(String globalId) {
        return !TextUtils.isEmpty(globalId) && (getType(globalId) == LIVE_TYPE || getType(globalId) == VIRTUAL_TYPE);
    }

    public static int convertServerTypeToNum(String type) {
        // Any other string, including null, maps to VIRTUAL_TYPE.
        if (TextUtils.equals(type, "Program") || TextUtils.equals(type, "Channel")) {
            return LIVE_TYPE;
        } else {
            return VIRTUAL_TYPE;
        }
    }

    public static boolean isLive(String globalId) {
        return getType(globalId) == LIVE_TYPE;
    }

    public static String getChannelType(int type) {
        return type == VIRTUAL_TYPE ? "VirtualChannel" : "Channel";
    }

    public static String getChannelType(String type) {
        return TextUtils.equals(type, "VirtualProgram") ? "VirtualChannel" : "Channel";
    }

    public static int changeProgramType(String type) {
        return TextUtils.equals(type, "Program") ? 1 : 2;
    }

    public static int changeChannelType(String type) {
        return TextUtils.equals(type, "Channel") ? 1 : 2;
    }

    public static String getProgramType(String type) {
        return TextUtils.equals(type, "VirtualChannel") ? "VirtualProgram" : "Program";
    }
}
