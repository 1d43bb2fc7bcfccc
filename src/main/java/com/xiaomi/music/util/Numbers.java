package com.xiaomi.music.util;

public final class Numbers {

    private Numbers() {
    }

    /**
     * The trimmed text as a long, or def when it is null or not a number.
     */
    public static long toLong(String s, long def) {
        if (s != null) {
            try {
                return Long.parseLong(s.trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return def;
    }

    public static int toInt(String s, int def) {
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // fall through
            }
        }
        return def;
    }

    /**
     * value brought into [min, max].
     */
    public static long clamp(long value, long min, long max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
