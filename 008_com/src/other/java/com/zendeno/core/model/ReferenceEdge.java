/*
 * Describes an edge between two ids with a total size and a count read from the profiler stream.
 * It can be read but not written, and it holds a payload object that callers attach afterwards;
 * the payload is never read, written or printed.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

public class ReferenceEdge implements ResponseVisitor {
    private Long fromId;
    private Long toId;
    private long size;
    private int count;
    private Object payload;

    @Override
    public void readFrom(ProfilerDataInput in) throws IOException {
        fromId = in.readPackedLong();
        toId = in.readPackedLong();
        size = in.readLong();
        count = in.readInt();
    }

    @Override
    public void writeTo(CommMessage out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Long getFromId() {
        return fromId;
    }

    public Long getToId() {
        return toId;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
    
    @Override
    public String toString() {
        // Prints, for example, 3 -> 7: 1024 (2) for ids 3 and 7, size 1024 and count 2.
        return fromId + " -> " + toId + ": " + size + " (" + count + ")";
    }
}
