package com.zendeno.core.comm.connection;

/**
 * Thrown when the user cancels a running operation, such as the analysis of a heap dump. Callers
 * pass it through or end quietly instead of reporting an error.
 */
public class CancelException extends RuntimeException {

    public CancelException() {
        super("cancelled");
    }
}
