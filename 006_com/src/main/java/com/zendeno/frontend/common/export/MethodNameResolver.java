package com.zendeno.frontend.common.export;

/**
 * Implemented by the snapshot view (SnapshotView), which resolves method ids to display names;
 * reports whether communication with the profiled JVM has stopped.
 */
public interface MethodNameResolver {

    boolean isCommunicationStopped();
}
