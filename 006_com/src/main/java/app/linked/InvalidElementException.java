/*
 * An IllegalArgumentException subtype that forwards its message to the superclass.
 */
package app.linked;

public class InvalidElementException extends IllegalArgumentException {
    public InvalidElementException(String s) {
        super(s);
    }
}
