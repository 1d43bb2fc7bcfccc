/*
 * Stand-in for the platform framework's miui.reflect.IllegalArgumentException (not served by any
 * registry): the platform's java.lang.IllegalArgumentException under that name.
 */
package miui.reflect;

public class IllegalArgumentException extends java.lang.IllegalArgumentException {
    public IllegalArgumentException(String message) {
        super(message);
    }
}
