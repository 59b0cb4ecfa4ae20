package com.zendeno.core.comm.reply;

/**
 * Reply with the agent's properties. The reader resynchronizes on the next packet marker after the header.
 */
public class ExtraResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
