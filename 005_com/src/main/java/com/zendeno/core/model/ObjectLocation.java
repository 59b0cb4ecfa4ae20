/*
 * Pairs an address with a short line number and compares both for equality. It is serialized
 * either through agent IO (a pointer, then a short) or through plain DataOutput/DataInput (an
 * 8-byte long, then a short). On the plain read path the address passes through an
 * AddressTranslator.
 */
package com.zendeno.core.model;

import com.zendeno.core.engine.AddressTranslator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ObjectLocation implements com.zendeno.agent.io.ProfileSerializable {

    private long address;

    private short lineNumber;

    public ObjectLocation() {
    }

    public ObjectLocation(long address, short lineNumber) {
        this.address = address;
        this.lineNumber = lineNumber;
    }

    public ObjectLocation(CallTreeNode2 node) {
        // The node's getTime() value becomes the address.
        this(node.getTime(), node.getLineNumber());
    }

    public long getAddress() {
        return address;
    }

    public short getLineNumber() {
        return lineNumber;
    }

    public void set(long address, short lineNumber) {
        this.address = address;
        this.lineNumber = lineNumber;
    }

    @Override
    public void read(com.zendeno.agent.io.DataReader agentEvent, int flags) throws IOException {
        this.address = agentEvent.readPointer();
        this.lineNumber = agentEvent.readShort();
    }

    @Override
    public void write(com.zendeno.agent.io.AgentDataOutput dataCursor, int flags) throws IOException {
        dataCursor.writePointer(address);
        dataCursor.writeShort(lineNumber);
    }

    public void write(DataOutput out, boolean writeLineNumber) throws IOException {
        // Writes 10 bytes, the long address then the short line, the layout the DataInput read
        // below expects.
        out.writeLong(address);
        out.writeShort(lineNumber);
    }

    public void read(DataInput in, AddressTranslator translator, int flags) throws IOException {
        // The stored address is the translated value, not the raw long from the stream.
        this.address = translator.toPhysical(in.readLong());
        this.lineNumber = in.readShort();
    }

    public String toString() {
        return address + ", " + lineNumber;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class; final class, so subclasses can't arise.
        if (o == null || getClass() != o.getClass()) return false;

        ObjectLocation that = (ObjectLocation) o;

        if (address != that.address) return false;
        if (lineNumber != that.lineNumber) return false;

        return true;
    }

    public int hashCode() {
        return 31 * (int) (address ^ (address >>> 32)) + (int) lineNumber;
    }
}
