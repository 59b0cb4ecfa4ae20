/*
 * Pairs a long timestamp with an int id and writes them to a DataCursor as a long followed by an
 * int. readFrom always throws UnsupportedOperationException. Two pairs are equal when both values
 * match and their runtime classes are the same.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;

import java.io.IOException;

public class LongIntPair implements ObjectReadable {
    private final long timestamp;
    private final int id;

    public LongIntPair(long timestamp, int id) {
        this.timestamp = timestamp;
        this.id = id;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeLong(timestamp);
        dataCursor.writeInt(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain LongIntPair, even
        // when both values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LongIntPair that = (LongIntPair) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        return id == that.id;
    }
}
