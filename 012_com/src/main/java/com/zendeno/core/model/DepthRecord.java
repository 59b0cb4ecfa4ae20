/*
 * Extends the base record with a depth and a time stamp that are read from a stream after the base
 * fields.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

/**
 * A record that additionally holds a depth and a time stamp.
 *
 */
public class DepthRecord extends BaseRecord {

    private int depth;

    private long timeStamp;

    public int getDepth() {
        return depth;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
    }

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader i) throws IOException {
        // The base fields must be consumed first, because the depth int and then the time stamp
        // long follow them in the stream.
        super.readFrom(i);
        depth = i.readInt();
        timeStamp = i.readLong();
    }
}
