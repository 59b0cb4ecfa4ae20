package com.zendeno.attach;

/**
 * Thrown when a target VM answers an attach command with a reply that does not follow the protocol.
 */
public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
