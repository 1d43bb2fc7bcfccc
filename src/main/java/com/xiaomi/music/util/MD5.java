/*
 * Hashes text with MD5 and returns a short hex key, turning the platform's checked failures into
 * an unchecked exception.
 */
package com.xiaomi.music.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    private MD5() {
    }

    /**
     * Exactly 16 lower-case hex characters: the middle half of the 32-digit MD5 of the UTF-8 text.
     */
    public static String MD5_16(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(16);
            // Bytes 4 to 11, eight of the sixteen, give hex digits 9 to 24 of the full hash.
            for (int i = 4; i < 12; i++) {
                // The mask drops the sign that a shifted byte carries: byte 0xA3 is -93, (-93 >>
                // 4) & 0xf is 10 and -93 & 0xf is 3, so it adds "a3".
                sb.append(Character.forDigit((digest[i] >> 4) & 0xf, 16))
                        .append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
