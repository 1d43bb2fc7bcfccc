/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry): reads an
 * audio file's header through the served jaudiotagger package.
 */
package quaroria.audioformats;

import quaroria.audioformats.exceptions.CannotReadException;

import java.io.File;

public final class AudioFileIO {

    private AudioFileIO() {
    }

    public static AudioFile read(File f) throws CannotReadException {
        try {
            org.jaudiotagger.audio.AudioFile file = org.jaudiotagger.audio.AudioFileIO.read(f);
            return new AudioFile((int) file.getAudioHeader().getBitRateAsNumber());
        } catch (Exception e) {
            throw new CannotReadException(f + ": " + e);
        }
    }
}
