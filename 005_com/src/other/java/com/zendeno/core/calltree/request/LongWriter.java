/*
 * Write-only carrier of a single long, sent with writeLong. readFrom always throws
 * UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;

import java.io.IOException;

public class LongWriter implements ObjectReadable {
    private final long value;

    public LongWriter(long value) {
        this.value = value;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeLong(value);
    }
}
