/*
 * Holds one stack-frame position as a method id plus a line number, with value equality over both
 * fields. It has two serialized forms. read and write go through the agent's DataReader and
 * AgentDataOutput and use their id encoding. writeTo and readFrom use plain DataOutput and
 * DataInput, store the id as an 8-byte long, and remap it through ReadContext when reading.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class FrameLocation implements ProfileSerializable {
    private long methodId;
    private short lineNumber;

    public FrameLocation() {
    }

    public FrameLocation(long methodId, short lineNumber) {
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    /**
     * Copies the node's method id and line number at construction; later changes to the node are
     * not reflected here.
     */
    public FrameLocation(CallTreeNode2 node) {
        this(node.getMethodId(), node.getLineNumber());
    }

    public long getMethodId() {
        return this.methodId;
    }

    public short getLineNumber() {
        return this.lineNumber;
    }

    public void setLocation(long methodId, short lineNumber) {
        this.methodId = methodId;
        this.lineNumber = lineNumber;
    }

    @Override
    public void read(DataReader reader, int version) throws IOException {
        this.methodId = reader.readId();
        this.lineNumber = reader.readShort();
    }

    @Override
    public void write(AgentDataOutput output, int version) throws IOException {
        output.writeId(this.methodId);
        output.writeShort(this.lineNumber);
    }

    /**
     * Writes 10 bytes, a long then a short, in the layout readFrom expects; the version flag is
     * not used.
     */
    public void writeTo(DataOutput output, boolean version) throws IOException {
        output.writeLong(this.methodId);
        output.writeShort(this.lineNumber);
    }

    public void readFrom(DataInput input, ReadContext ctx, int version) throws IOException {
        // The id read from the stream goes through ctx.mapId, so this object holds the mapped id
        // rather than the raw one.
        this.methodId = ctx.mapId(input.readLong());
        this.lineNumber = input.readShort();
    }

    @Override
    public String toString() {
        return this.methodId + ", " + this.lineNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            FrameLocation that = (FrameLocation)o;
            if (this.methodId != that.methodId) {
                return false;
            } else {
                return this.lineNumber == that.lineNumber;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: methodId 5 and lineNumber 10 give Long.hashCode(5) = 5, then 31 * 5 + 10 = 165.
        int result = Long.hashCode(this.methodId);
        result = 31 * result + this.lineNumber;
        return result;
    }
}
