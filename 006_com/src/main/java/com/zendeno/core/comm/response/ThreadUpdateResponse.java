package com.zendeno.core.comm.response;

/**
 * Thread descriptions the connection receives after a streamed answer; read like every
 * ThreadInfoResponse. It has updates when it names at least one thread.
 */
public class ThreadUpdateResponse extends ThreadInfoResponse {

    public boolean hasUpdates() {
        return !getThreads().isEmpty();
    }
}
