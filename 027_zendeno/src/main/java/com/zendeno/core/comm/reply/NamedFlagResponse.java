package com.zendeno.core.comm.reply;

/**
 * Reply with the name of an event. The reader resynchronizes on the next packet marker after the header.
 */
public class NamedFlagResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
