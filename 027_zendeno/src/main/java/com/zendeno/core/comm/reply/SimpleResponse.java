package com.zendeno.core.comm.reply;

/**
 * Reply to the command that unsets all settings: only the common header.
 */
public class SimpleResponse extends Response {
    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }
}
