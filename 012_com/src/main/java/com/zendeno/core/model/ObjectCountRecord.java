/*
 * Read-only record of an object id with an int count and int flags, filled from a DataReader in
 * that order; writing is not supported.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectCountRecord implements Streamable {
    private Long objectId;
    private int count;
    private int flags;

    public Long getObjectId() {
        return objectId;
    }

    public int getCount() {
        return count;
    }

    public int getFlags() {
        return flags;
    }

    public void readFrom(DataReader r) throws IOException {
        // The id is boxed through _Long.valueOf; count and flags follow as plain ints.
        objectId = _Long.valueOf(r.readId());
        count = r.readInt();
        flags = r.readInt();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }
}
