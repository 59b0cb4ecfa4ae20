package com.zendeno.core.comm.reply;

/**
 * Reply with the agent's garbage collection times. The reader resynchronizes on the next packet marker after the header.
 */
public class TimestampResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
