/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry).
 */
package quaroria.audioformats.exceptions;

public class CannotReadException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotReadException(String message) {
        super(message);
    }
}
