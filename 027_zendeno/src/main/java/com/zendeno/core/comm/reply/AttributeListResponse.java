package com.zendeno.core.comm.reply;

/**
 * Reply with the probe data of the agent. The reader resynchronizes on the next packet marker after the header.
 */
public class AttributeListResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
