/*
 * Holds one directed edge between two ids, with a byte amount and a count, read from a message.
 * write throws. userData lets callers attach their own object to the edge.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class ReferenceEdge implements Message {

    private Long sourceId;
    private Long targetId;
    private long bytes;
    private int count;
    private Object userData;

    /**
     * Source and target are compact longs, bytes is a long and count is an int, read in that
     * order.
     */
    @Override
    public void read(DataReader in, int protocolVersion) throws IOException {
        sourceId = in.readCompactLong();
        targetId = in.readCompactLong();
        bytes = in.readLong();
        count = in.readInt();
    }

    @Override
    public void write(DataWriter out, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getTargetId() {
        return targetId;
    }

    public long getBytes() {
        return bytes;
    }

    public int getCount() {
        return count;
    }

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Formats, for example, 1 -> 2: 64 (3) for source 1, target 2, 64 bytes and count 3.
     */
    @Override
    public String toString() {
        return sourceId + " -> " + targetId + ": " + bytes + " (" + count + ")";
    }
}
