package com.zendeno.agent.probe.structures;

/**
 * Where a payload was created: the call tree node and the thread, so that a payload completed later
 * (or on another thread) is still recorded at its origin.
 */
public class Origin {
    private final int callTreeId;
    private final long threadId;

    public Origin(int callTreeId, long threadId) {
        this.callTreeId = callTreeId;
        this.threadId = threadId;
    }

    public Origin(Origin origin) {
        this(origin.callTreeId, origin.threadId);
    }

    public int getCallTreeId() {
        return callTreeId;
    }

    public long getThreadId() {
        return threadId;
    }
}
