/*
 * Contract for encoders that store a long value plus one flag bit in fixed slots of size() bytes:
 * read decodes the slot at an offset, write appends one, and save and load carry any encoder
 * state.
 */
package com.zendeno.core.e.l.encoding;

import com.zendeno.core.heap.index.PrimitiveIndexEntry.Value;
import com.zendeno.core.heap.io.PrimitiveReader;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public interface HandlerIndex
{
    int size();
    boolean readFlag(PrimitiveReader in);
    Value read (PrimitiveReader in, int index, long offset);
    void write (DataOutput out, int index, long key, boolean flag) throws IOException;
    boolean isDynamic();
    void save (DataOutputStream utfOut) throws IOException;
    void load (DataInputStream utfIn) throws IOException;
}
