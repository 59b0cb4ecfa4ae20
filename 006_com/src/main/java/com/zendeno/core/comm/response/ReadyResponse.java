/*
 * Carries no data of its own and is marked both cacheable and blocking.
 */
package com.zendeno.core.comm.response;

public class ReadyResponse extends ProfilingData {
    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
