/*
 * Stores each value directly in a 4-byte int slot, with no per-index transformation, so the index
 * is ignored on both read and write. In compressed mode the sign bit doubles as the flag and read
 * returns the low 31 bits. Otherwise the raw sign-extended int is returned with flag false. The
 * encoder keeps no state, so save and load do nothing and isDynamic is false.
 */
package com.zendeno.core.e.l.encoding;

import com.zendeno.core.heap.index.PrimitiveIndexEntry.Value;
import com.zendeno.core.heap.io.PrimitiveReader;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class LongHandlerIndex implements HandlerIndex
{
    static final int               MIN_VALUE = -0x80000000;
    static final int               MAX_VALUE = 0x7fffffff;

    private final boolean      compressed;

    public LongHandlerIndex (boolean compressed)
    {
        this.compressed = compressed;
    }

    @Override
    public int size ()
    {
        return 4;
    }

    @Override
    public boolean readFlag (PrimitiveReader in)
    {
        // Reads at the reader's current position, not at a slot offset.
        return (in.readInt() & 0x80000000) != 0;
    }

    @Override
    public Value read (PrimitiveReader in, int index, long offset)
    {
        // Widening the int to long sign-extends it, so a set bit 31 also sets every higher bit,
        // which the flag test below relies on.
        long rawValue = in.readIntAt(offset);

        if (compressed)
        {
            // Example: raw 0x80000007 widens to 0xFFFFFFFF80000007, giving value 7 and flag true.
            return new Value (rawValue & 0x7fffffff, (rawValue & ~0x7fffffff) != 0);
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
            // Only the low 32 bits survive the int cast, so this amounts to setting bit 31; value
            // 7 written with isRef is stored as 0x80000007.
            value |= 0xffffffff80000000l;
        }
        out.writeInt((int)value);
    }

    @Override
    public boolean isDynamic ()
    {
        return false;
    }

    public static boolean fitsInt (long value)
    {
        // Returns true for any value up to 0x7fffffff, negative values included.
        return value <= MAX_VALUE;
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
