/*
 * Stand-in for the platform framework's miui.util.GZIPCodec (not served by any registry): gzip
 * decoding over java.util.zip, plain bytes passed through unchanged.
 */
package miui.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GZIPCodec {

    private GZIPCodec() {
    }

    /**
     * The unzipped bytes when data starts with the gzip magic, else data itself.
     */
    public static byte[] decode(byte[] data) throws IOException {
        if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
