// Stand-in for the jclasslib library's InvalidByteCodeException (not served): only the members this project calls.
package org.gjt.jclasslib.structures;

/**
 * Thrown when a class file does not follow the JVM class-file format, or a constant-pool index
 * does not point at an entry of the expected kind.
 */
public class InvalidByteCodeException extends Exception {

    public InvalidByteCodeException(String message) {
        super(message);
    }

    public InvalidByteCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
