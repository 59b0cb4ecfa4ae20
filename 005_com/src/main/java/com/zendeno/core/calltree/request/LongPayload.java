/*
 * Write-only holder that sends a single long in compact form. It writes no tag and no length.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

/**
 * Nothing else is written before or after the value, so the reader has to know from context that a
 * compact long follows.
 */
public class LongPayload implements ObjectReadable {
    private long value;

    public LongPayload(long value) {
        this.value = value;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        h1.writeCompactLong(value);
    }
}
