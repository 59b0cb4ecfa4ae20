package app.export;

import java.io.IOException;

/**
 * Thrown while reading serialized graph data whose format tag or contents are not recognized.
 */
public class InvalidFormatException extends IOException {

    public InvalidFormatException() {
        super();
    }

    public InvalidFormatException(String message) {
        super(message);
    }
}
