package com.zendeno.core.comm.reply;

/**
 * Reply to the parameter exchange: only the common header (timestamp and event id).
 */
public class EmptyResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
