package com.zendeno.core.util.fileio;

import java.io.IOException;

/**
 * An I/O error met while reading stored blocks or buffers, rethrown unchecked so that callers of
 * add, get and iteration need not declare it. The original exception is the cause.
 */
public class ReadException extends RuntimeException {

    public ReadException(IOException cause) {
        super(cause);
    }

}
