/*
 * Each value fills an 8-byte slot written with writeLong, and the index is ignored. In compressed
 * mode bit 63 holds the flag and read returns the remaining 63 bits. Uncompressed reads return the
 * raw long with flag false. No state is kept, so save and load do nothing and isDynamic is false.
 */
package com.zendeno.core.e.l.encoding;

import com.zendeno.core.heap.index.PrimitiveIndexEntry.Value;
import com.zendeno.core.heap.io.PrimitiveReader;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class WideHandlerIndex implements HandlerIndex
{
    private static final long  MIN_VALUE = -0x80000000_00000000l;
    private static final long  MAX_VALUE = 0x7fffffff_ffffffffl;

    private final boolean        compressed;

    public WideHandlerIndex (boolean compressed)
    {
        this.compressed = compressed;
    }

    @Override
    public int size ()
    {
        return 8;
    }

    @Override
    public boolean readFlag (PrimitiveReader in)
    {
        // Tests the flag at the reader's current position rather than at a slot offset.
        return (in.readLong() & 0x80000000_00000000l) != 0;
    }

    @Override
    public Value read (PrimitiveReader in, int index, long offset)
    {
        long rawValue = in.readLongAt(offset);

        if (compressed)
        {
            // Example: raw 0x8000000000000010 gives value 0x10 with flag true.
            return new Value(rawValue & 0x7fffffff_ffffffffl, (rawValue & 0x80000000_00000000l) != 0);
        }
        else
        {
            return new Value(rawValue, false);
        }
    }

    @Override
    public void write (DataOutput out, int index, long value, boolean isRef) throws IOException
    {
        if (isRef)
        {
            // For a compressed read to return the value unchanged, it must fit in 63 bits.
            value |= 0x80000000_00000000l;
        }
        out.writeLong(value);
    }

    @Override
    public boolean isDynamic ()
    {
        return false;
    }

    @Override
    public void save (DataOutputStream out) throws IOException
    {
        // nothing to write
    }

    @Override
    public void load (DataInputStream in) throws IOException
    {
        // nothing to load
    }
}
