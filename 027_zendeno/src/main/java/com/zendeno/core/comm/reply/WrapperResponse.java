package com.zendeno.core.comm.reply;

/**
 * Reply with the call data of the agent. The reader resynchronizes on the next packet marker after the header.
 */
public class WrapperResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
