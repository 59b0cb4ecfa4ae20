/*
 * Pairs an object id with a 16-bit flags value, streamed as the id followed by a short; readFrom
 * and writeTo keep that same field order.
 */
package com.zendeno.core.data;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * A tuple of short int and an id value.
 */
public class IdAndFlags implements Streamable {
    private Long objectId;
    private short flags;

    /**
     * Leaves objectId null until readFrom fills it.
     */
    public IdAndFlags() {}

    /**
     * Stores the stackTraceStatus argument as the flags value; a null id is rejected here.
     */
    public IdAndFlags(Long objectId, short stackTraceStatus) {
        if (objectId == null)
            throw new IllegalArgumentException("id must not be null");
        this.objectId = objectId;
        this.flags = stackTraceStatus;
    }

    public Long getObjectId() {
        return objectId;
    }

    public short getFlags() {
        return flags;
    }

    public void readFrom(DataReader in) throws IOException {
        objectId = _Long.valueOf(in.readId());
        flags = in.readShort();
    }

    public void writeTo(DataWriter out) throws IOException {
        out.writePointer(objectId);
        out.writeShort(flags);
    }

    public String toString() {
        return objectId+", "+flags;
    }
}
