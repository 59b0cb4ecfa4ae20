package com.zendeno.core.b.f.messages;

import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * A request to or a response from a heap dump session, tied to the id of the request it belongs to.
 * Requests write themselves to the session's stream; responses are handed over as objects.
 */
public abstract class HeapDumpMessage {

    private final int requestId;

    protected HeapDumpMessage(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public void writeTo(AgentDataOutput out, int version) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " is not written to a stream");
    }
}
