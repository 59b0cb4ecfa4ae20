/*
 * Holds a long that is read either as a heap id from a dump reader or as a 32-bit int from a
 * DataInput. Writing always uses an int.
 */
package com.zendeno.core.model;

import com.zendeno.core.io.dump.DumpReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongValue {
    protected long value;

    public LongValue() {
    }

    protected LongValue(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void readValue(DumpReader reader) throws IOException {
        value = reader.readHeapId();
    }

    public void readValue(DataInput in) throws IOException {
        // Only 32 bits are read, sign-extended into the long.
        value = in.readInt();
    }

    public void writeValue(DataOutput out) throws IOException {
        // The cast keeps only the low 32 bits, so 0x1_0000_0002 is written as 2.
        out.writeInt((int) value);
    }

    public void skipValue(DumpReader reader) throws IOException {
        // Moves past one id of the reader's id size without changing value.
        reader.skipBytes(reader.getIdSize());
    }
}
