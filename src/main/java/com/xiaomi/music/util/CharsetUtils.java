/*
 * Charset helpers: a whitelist test against four fixed names, detection of a byte array's encoding
 * through the universalchardet detector, and a check that the chars of a sequence follow UTF-8
 * lead and continuation bit patterns.
 */
package com.xiaomi.music.util;

import android.text.TextUtils;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import org.mozilla.universalchardet.UniversalDetector;

public class CharsetUtils {
    public static final String CHARSET_UTF_8 = "UTF-8";
    public static final String CHARSET_GBK = "GBK";
    public static final String CHARSET_GB23112 = "GB2312";
    public static final String CHARSET_BIG_5 = "BIG5";

    public static final String DEFAULT_CHARSET = CHARSET_UTF_8;

    private static final String[] SUPPORTED_CHARSETS_ARRAY = new String[] {
        CHARSET_UTF_8,
        CHARSET_GBK,
        CHARSET_GB23112,
        CHARSET_BIG_5
    };

    private static final Set<String> SUPPORTED_CHARSETS_SET = Sets.newHashSet();

    static {
        SUPPORTED_CHARSETS_SET.addAll(Arrays.asList(SUPPORTED_CHARSETS_ARRAY));
    }

    /**
     * The match is exact and case-sensitive, so "utf-8" returns false. Null and empty input also
     * give false.
     */
    public static boolean isCharsetSupported(String charset) {
        if (TextUtils.isEmpty(charset)) {
            return false;
        } else {
            return SUPPORTED_CHARSETS_SET.contains(charset);
        }
    }

    public static String detectCharset(byte[] data) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(data, 0, data.length);
        detector.dataEnd();

        // May be null when the detector reached no conclusion about the data.
        return detector.getDetectedCharset();
    }

    public static boolean isValidUtf8(CharSequence str) {
        if (str == null) {
            return false;
        }

        int i = 0;
        int len = str.length();
        char c;

        while (i < len) {
            c = str.charAt(i++);
            // The high four bits of each char pick its UTF-8 role: 0 to 7 is a single byte, 12 and
            // 13 lead a two-unit run, 14 leads a three-unit run, and the rest are invalid. A char
            // above 0xFF gives a value over 15, matches no case and is passed over.
            switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // 0xxxxxxx
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 15:
                // 1000 ~ 1011, 1111
                return false;

            case 12:
            case 13:
                // 110x xxxx   10xx xxxx
                if (i < len && (str.charAt(i++) & 0xC0) == 0x80) {
                    break; // good!
                }
                return false;

            case 14:
                // 1110 xxxx  10xx xxxx  10xx xxxx
                if (i < len && (str.charAt(i++) & 0xC0) == 0x80) {
                    // Leads of 0xF0 and above are rejected in the case above, so three units is
                    // the longest run accepted.
                    if (i < len && (str.charAt(i++) & 0xC0) == 0x80) {
                        break;
                    }
                }
                return false;
            }
        }
        return true;
    }
}
