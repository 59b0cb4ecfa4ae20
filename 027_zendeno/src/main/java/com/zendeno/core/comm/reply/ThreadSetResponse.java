package com.zendeno.core.comm.reply;

/**
 * Reply with the sampled data of the agent; also the event that comes attached to a reply. The reader resynchronizes on the next packet marker after the header.
 */
public class ThreadSetResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
