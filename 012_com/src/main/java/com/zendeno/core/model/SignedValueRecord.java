/*
 * Holds two id-valued bounds and a signed long delta, exposed as a sign flag plus a magnitude. It
 * reads from a DataReader, or from a DataInput with both ids passed through ReadContext.mapId. It
 * writes the DataInput layout of three longs.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SignedValueRecord implements Streamable {
    private long start;
    private long end;
    private long delta;

    public void readFrom(DataReader r) throws IOException {
        start = r.readId();
        end = r.readId();
        delta = r.readLong();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isNegative() {
        return delta < 0;
    }

    public long getMagnitude() {
        // A delta of -7 gives isNegative true and a magnitude of 7; Long.MIN_VALUE negates to
        // itself and stays negative.
        return delta < 0 ? -delta : delta;
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataInput is, ReadContext r, int ver) throws IOException {
        // A null stream leaves all three fields unchanged.
        if (is == null) return;
        start = r.mapId(is.readLong());
        end = r.mapId(is.readLong());
        delta = is.readLong();
    }

    public void writeTo(DataOutput os) throws IOException {
        os.writeLong(start);
        os.writeLong(end);
        os.writeLong(delta);
    }
}
