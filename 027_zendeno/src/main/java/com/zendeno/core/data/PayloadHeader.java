/*
 * A read-only record of one payload entry. readFrom fills the id, type and description from the
 * stream in that order. writeTo always throws, so instances can be decoded but not sent.
 */
package com.zendeno.core.data;

import com.zendeno.api.platform.descriptors.PayloadDescriptor;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Integer;

/**
 * Payload descriptor read from the profile input.
 */
public class PayloadHeader implements Streamable, PayloadDescriptor {

    private Integer id;

    /** the payload type */
    private short type;

    private String description;

    /**
     * Reads the payload header from the given input.
     */
    public void readFrom(DataReader in) throws IOException {
        id = _Integer.valueOf(in.readInt());
        type = in.readShort();
        description = in.readUTF();
    }

    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Integer getId() {
        return id;
    }

    /**
     * Widens the stored short to int.
     */
    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Renders as "id: type, description". id stays null until readFrom has run, so this must
     * follow a read.
     */
    public String toString() {
        return new StringBuffer().append(id.toString()).append(": ").append(type).append(", ").append(description).toString();
    }


}
