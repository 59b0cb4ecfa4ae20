package com.zendeno.core.comm.response;

/**
 * Base of the updates the agent pushes on its own (recording status, recording states, methods
 * to ignore): they answer no request, so a connection waiting for an answer passes over them.
 * Neither cacheable nor blocking.
 */
public abstract class UpdateResponse extends ProfilingData {

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
