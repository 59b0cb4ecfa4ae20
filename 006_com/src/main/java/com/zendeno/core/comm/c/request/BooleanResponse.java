/*
 * Message that pairs a message id with one boolean fixed at construction.
 */
package com.zendeno.core.comm.c.request;

public class BooleanResponse extends BaseMessage {
    private boolean enabled;

    public BooleanResponse(int messageId, boolean enabled) {
        super(messageId);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
