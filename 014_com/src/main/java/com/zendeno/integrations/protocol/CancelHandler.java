package com.zendeno.integrations.protocol;

/**
 * Told when the profiler cancels the profiling request with the given id.
 */
public interface CancelHandler {
    void canceled(String profilingRequestId);
}
