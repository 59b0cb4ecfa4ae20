/*
 * Extends a long reference with an int count that is read and written right after the value.
 */
package com.zendeno.core.model;

import com.zendeno.core.io.dump.DumpReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ConstantRef extends LongValue {
    private int count;

    public ConstantRef(long value) {
        this.value = value;
    }

    public ConstantRef() {
    }

    public int getCount() {
        return count;
    }

    @Override
    public void readValue(DumpReader reader) throws IOException {
        super.readValue(reader);
        count = reader.readInt();
    }

    @Override
    public void readValue(DataInput in) throws IOException {
        super.readValue(in);
        count = in.readInt();
    }

    @Override
    public void writeValue(DataOutput out) throws IOException {
        super.writeValue(out);
        out.writeInt(count);
    }

    @Override
    public void skipValue(DumpReader reader) throws IOException {
        // Skips an id-sized value plus the four bytes of the count, without storing either.
        reader.skipBytes(reader.getIdSize() + 4);
    }
}
