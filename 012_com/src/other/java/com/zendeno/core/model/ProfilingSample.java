/*
 * Holds one profiling value read from a stream as a descriptor ID, a count and a value, and
 * exposes it through ProfilingValue. The descriptor itself is resolved on request from a
 * connection, and compareTo orders samples by value, largest first.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.platform.BaseConnection;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * A profiling value read from a stream: a descriptor ID, a count and a value
 *
 */
public class ProfilingSample implements Streamable, ProfilingValue {

    private Integer descriptorId;
    private int count;
    private long value;

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader i) throws IOException {
        // Field order in the stream is an int ID, an int count, then a long value.
        descriptorId = _Integer.valueOf(i.readInt());
        count = i.readInt();
        value = i.readLong();
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the ID of the descriptor
     * @return A descriptor ID
     */
    public Integer getDescriptorId() {
        return descriptorId;
    }

    /**
     * {@inheritDoc}
     */
    public short getLineNumber() {
        // No line number is read from the stream, so this always returns 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public long getValue() {
        return getRawValue();
    }

    /**
     * {@inheritDoc}
     */
    public int getCount() {
        return count;
    }

    public Descriptor getDescriptor(Connection connection) {
        // The connection must be a BaseConnection, or the cast throws ClassCastException.
        return ((BaseConnection)connection).getPayloadDescriptor(descriptorId);
    }

    public long getRawValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return descriptorId + ": " + value + ", " + count;
    }

    /**
     * Compares by value, larger values first
     */
    public int compareValue(ProfilingValue other) {
        long v2 = other.getValue();
        // Example: this value 5 against 9 gives 1, so this sample sorts after the larger one;
        // equal values give 0.
        return getValue() < v2 ? 1 : getValue() > v2 ? -1 : 0;
    }

    public int compareTo(Object arg0) {
        return compareValue((ProfilingValue)arg0);
    }
}
