/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry): an ID3v2.4
 * tag, kept by the served jaudiotagger package, whose fields are set through its API.
 */
package quaroria.audioformats;

import org.jaudiotagger.tag.id3.ID3v24Tag;

import java.io.IOException;

public class Tag extends ID3v24Tag {

    /**
     * The tag's frames as written in a file, without the 10-byte tag header or padding.
     */
    public byte[] getFrameBytes() throws IOException {
        return writeFramesToBuffer().toByteArray();
    }
}
