/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry): lays out
 * an ID3v2.4 tag, header, frames and zero padding, from a Tag's frames.
 */
package quaroria.audioformats.mp3.util;

import quaroria.audioformats.Tag;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Id3v2TagCreator {

    private static final int HEADER_SIZE = 10;

    /**
     * The length of the tag without padding, header included.
     */
    public int getTagLength(Tag tag) throws IOException {
        return HEADER_SIZE + tag.getFrameBytes().length;
    }

    /**
     * The whole tag followed by padding zero bytes, ready to be read from position 0.
     */
    public ByteBuffer convert(Tag tag, int padding) throws IOException {
        byte[] frames = tag.getFrameBytes();
        int size = frames.length + padding;
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + size);
        buf.put(new byte[] {'I', 'D', '3', 4, 0, 0});
        // The size is synchsafe: 7 bits in each of 4 bytes.
        buf.put((byte) ((size >> 21) & 0x7f));
        buf.put((byte) ((size >> 14) & 0x7f));
        buf.put((byte) ((size >> 7) & 0x7f));
        buf.put((byte) (size & 0x7f));
        buf.put(frames);
        buf.position(0);
        return buf;
    }
}
