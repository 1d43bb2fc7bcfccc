/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry): an audio
 * file as read by AudioFileIO, which hands on to the served jaudiotagger package.
 */
package quaroria.audioformats;

public class AudioFile {

    private final int mBitrate;

    AudioFile(int bitrate) {
        mBitrate = bitrate;
    }

    /**
     * The bit rate in kbit/s.
     */
    public int getBitrate() {
        return mBitrate;
    }
}
