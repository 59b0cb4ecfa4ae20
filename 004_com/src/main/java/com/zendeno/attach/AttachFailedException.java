package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;

/**
 * Thrown when no attach connection to a target VM could be opened.
 */
public class AttachFailedException extends AttachException {
    public AttachFailedException(String message) {
        super(message);
    }
}
