/*
 * Holds one link between two heap ids, with a size whose sign acts as a separate flag: isNegative
 * reports the sign and getSize the magnitude. It is filled either from a DataReader via read or
 * from a DataInput via readFrom, which maps both raw ids through the ReadContext. writeTo writes
 * the stored fields back as three longs, while write is unsupported.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.Message;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class HeapLink implements Message {
    private long fromId;
    private long toId;
    private long signedSize;

    public HeapLink() {}

    @Override
    public void read(com.zendeno.agent.serial.DataReader reader, int version) throws IOException {
        fromId = reader.readId();

        toId = reader.readId();

        signedSize = reader.readLong();
    }

    public long getFromId()
    {
        return fromId;
    }

    public long getToId()
    {
        return toId;
    }

    public boolean isNegative()
    {
        return signedSize < 0;
    }

    public long getSize()
    {
        // Negating Long.MIN_VALUE yields Long.MIN_VALUE again, so that one value comes back
        // negative.
        return signedSize < 0 ? -signedSize : signedSize;
    }

    @Override
    public void write(com.zendeno.agent.serial.DataWriter writer, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void readFrom(DataInput in, ReadContext context, int version) throws IOException {

        // A null input returns at once and leaves every field unchanged.
        if (in == null) return;
        fromId = context.mapId(in.readLong());
        toId = context.mapId(in.readLong());

        signedSize = in.readLong();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeLong(fromId);
        out.writeLong(toId);
                
        out.writeLong(signedSize);
    }


}
