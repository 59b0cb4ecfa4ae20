package com.zendeno.attach;

/**
 * Thrown when a JFR recording can only start after the commercial features of the target VM were
 * unlocked.
 */
public class UnlockRequiredException extends Exception {
    public UnlockRequiredException() {
        super("commercial features must be unlocked");
    }
}
