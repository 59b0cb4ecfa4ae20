/*
 * Unchecked marker exception that the snapshot loaders treat as an aborted load instead of a
 * failure.
 */
package com.zendeno.core.communication;

public class AbortException extends RuntimeException { }
