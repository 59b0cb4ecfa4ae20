package com.zendeno.attach;

/**
 * Thrown when no attach connection to a target VM could be opened.
 */
public class AttachFailedException extends Exception {
    public AttachFailedException(String message) {
        super(message);
    }
}
