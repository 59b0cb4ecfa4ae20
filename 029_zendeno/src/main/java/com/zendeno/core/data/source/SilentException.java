package com.zendeno.core.data.source;

/**
 * A failure that was already reported to the user where it happened, so the catching code sets its
 * error state without logging it again.
 */
public class SilentException extends RuntimeException {
}
