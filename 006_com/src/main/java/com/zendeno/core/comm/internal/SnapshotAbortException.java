/*
 * Unchecked exception that HeapDumpLoadPerformer catches to end loading with a null backend and no
 * stack trace.
 */
package com.zendeno.core.comm.internal;

public class SnapshotAbortException extends RuntimeException {
}
