/*
 * Checked exception for snapshot failures, built from a message, a cause, or both.
 */
package com.zendeno.core.snapshot;

public class SnapshotException extends Exception {
    public SnapshotException(String message) {
        super(message);
    }

    public SnapshotException(String message, Throwable cause) {
        super(message, cause);
    }

    public SnapshotException(Throwable cause) {
        super(cause);
    }
}
