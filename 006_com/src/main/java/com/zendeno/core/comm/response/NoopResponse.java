/*
 * A response with no body beyond the common header, neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

public class NoopResponse extends ProfilingData {
    public boolean isBlocking() {
        return false;
    }

    public boolean isCacheable() {
        return false;
    }
}
