/*
 * Packs a value and a boolean flag into one 4-byte int slot, passing the value through a
 * BitWidthCodec that is keyed by index. In compressed mode the codec is built with width 31 and
 * the top bit carries the flag; read masks that bit off before decoding. write encodes the value
 * first and only then ORs in the flag bit. isDynamic, save and load all delegate to the codec, so
 * persisted state is exactly what the codec writes and reads.
 */
package com.zendeno.core.e.l.encoding;

import com.zendeno.core.heap.bits.BitWidthCodec;
import com.zendeno.core.heap.index.PrimitiveIndexEntry.Value;
import com.zendeno.core.heap.io.PrimitiveReader;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public class CompressedRefCodec implements HandlerIndex
{
    private final BitWidthCodec bitCodec;
    private final boolean        compressed;

    public CompressedRefCodec (boolean compressed)
    {
        // In compressed mode a width of 31 leaves bit 31 free for the flag that write sets and
        // read tests.
        bitCodec = new BitWidthCodec(compressed ? 31L : 32L);

        this.compressed = compressed;
    }

    @Override
    public boolean readFlag (PrimitiveReader in)
    {
        // Tests the flag at the reader's current position rather than at a slot offset.
        return (in.readInt() & 0x80000000) != 0;
    }

    @Override
    public Value read (PrimitiveReader in, int index, long offset)
    {
        int rawValue = in.readIntAt(offset);
        if (compressed)
        {
            // Example: raw 0x80000005 gives the decoded form of 5 with flag true.
            return new Value(bitCodec.decode(index, rawValue & 0x7fffffff), (rawValue & 0x80000000) != 0);
        }
        else
        {
            // Uncompressed reads always report the flag as false.
            return new Value(bitCodec.decode(index, rawValue), false);
        }
    }

    @Override
    public void write (DataOutput out, int index, long value, boolean isRef) throws IOException
    {
        // The flag is OR-ed into the already encoded int, so encoding never sees it.
        int compressedValue = bitCodec.encode(index, value); 
        if (isRef)
        {
            compressedValue |= 0x80000000;
        }
        out.writeInt(compressedValue);
    }

    @Override
    public int size ()
    {
        return 4;
    }

    @Override
    public boolean isDynamic ()
    {
        return bitCodec.isDynamic();
    }

    @Override
    public void save (DataOutputStream out) throws IOException
    {
        bitCodec.save(out);
    }

    @Override
    public void load (DataInputStream in) throws IOException
    {
        bitCodec.load(in);
    }
}
