/*
 * Stand-in for the platform framework's miui.security.DigestUtils (not served by any registry):
 * a message digest of a text over java.security.
 */
package miui.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {

    private DigestUtils() {
    }

    /**
     * The digest of the UTF-8 bytes of text with the named algorithm, e.g. "SHA-1".
     */
    public static byte[] get(String text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
