/*
 * Stand-in for the platform framework's miui.text.ExtraTextUtils (not served by any registry):
 * bytes as hex text.
 */
package miui.text;

public final class ExtraTextUtils {

    private ExtraTextUtils() {
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String toHexReadable(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
