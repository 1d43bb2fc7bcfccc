/*
 * Stand-in for quaroria.audioformats (an audio-tag library not served by any registry).
 */
package quaroria.audioformats.exceptions;

public class CannotWriteException extends Exception {
    private static final long serialVersionUID = 1L;

    public CannotWriteException(String message) {
        super(message);
    }
}
