/*
 * Base of messages read from the agent, where subclasses say whether a message is final or pending
 * and writing is refused.
 */
package com.zendeno.core.comm;

import java.io.IOException;

public abstract class MessagePayload implements Streamable {
    private long timestamp;
    private int sequence;


    public abstract boolean isFinal();

    public abstract boolean isPending();

    /**
     * Reads the common header in order: an 8-byte timestamp, then a 4-byte sequence number.
     */
    public void readFrom(DataReader protocolReader) throws IOException {
        timestamp = protocolReader.readLong();
        sequence = protocolReader.readInt();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
