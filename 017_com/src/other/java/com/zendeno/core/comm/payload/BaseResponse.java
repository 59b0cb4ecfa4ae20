/*
 * Common response base implementing Payload. readFrom reads a long timestamp and an int version,
 * which every subclass reads before its own fields. Writing is unsupported, and subclasses declare
 * whether they are composite and cacheable. The base also holds the owning Connection, set from
 * outside.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.Connection;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.PacketWriter;
import com.zendeno.core.comm.Payload;

import java.io.IOException;

public abstract class BaseResponse implements Payload {
    private long timestamp;
    private int version;
    private Connection owner;

    public abstract boolean isComposite();

    public abstract boolean isCacheable();

    public void readFrom(PacketReader reader) throws IOException {
        timestamp = reader.readLong();
        version = reader.readInt();
    }

    /**
     * Throws UnsupportedOperationException unless a subclass overrides it.
     */
    public void writeTo(PacketWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Version from the header; AbstractTransferResponse passes it with each progress report.
     */
    public int getVersion() {
        return version;
    }

    public boolean isStreamed() {
        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Connection getOwner() {
        return owner;
    }

    public void setOwner(Connection owner) {
        this.owner = owner;
    }
}
