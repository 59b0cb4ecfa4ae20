/*
 * Writes three booleans in constructor order, first to third, as a fixed three-field payload. It
 * is write-only: readFrom always throws UnsupportedOperationException and no getters exist.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;

import java.io.IOException;

public class FlagTriple implements ObjectReadable {
    private final boolean first;
    private final boolean second;
    private final boolean third;

    public FlagTriple(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeBoolean(first);
        dataCursor.writeBoolean(second);
        dataCursor.writeBoolean(third);
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
