package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * Packs an ID and a short value together into one object.
 *
 */
public class IdFlags implements Streamable {

    private Long id;
    private short flags;

    /**
     * Constructs a new and empty object ready to be filled with data from a stream
     */
    public IdFlags() {}

    /**
     * Constructs a new object with an ID and a short
     * @param id A non-null ID
     * @param flags A short value
     * @throws IllegalArgumentException If the ID is null
     */
    public IdFlags(Long id, short flags) {
        // Only this constructor checks for null; the no-argument one leaves id null until read().
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        this.id = id;
        this.flags = flags;
    }

    /**
     * Gets the ID to be packed
     * @return An ID
     */
    public Long getId() {
        return id;
    }

    /**
     * Gets the short value to be packed
     * @return A short value
     */
    public short getFlags() {
        return flags;
    }

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader i) throws IOException {
        // read and write must use the same order, the ID and then the short.
        id = _Long.valueOf(i.readId());
        flags = i.readShort();
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        out.writePointer(id);
        out.writeShort(flags);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return new StringBuffer().append(id).append(", ").append(flags).toString();
    }
}
