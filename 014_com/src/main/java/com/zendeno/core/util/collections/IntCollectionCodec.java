package com.zendeno.core.util.collections;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes an int collection as its size followed by its values in iteration order, and reads that
 * form back into a list.
 */
public final class IntCollectionCodec {

    private IntCollectionCodec() {
    }

    public static void write(IntCollection values, DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (IntIterator it = values.iterator(); it.hasNext(); ) {
            out.writeInt(it.nextInt());
        }
    }

    public static IntCollection read(DataInput in) throws IOException {
        int size = in.readInt();
        IntArrayList values = new IntArrayList(size);
        for (int i = 0; i < size; i++) {
            values.add(in.readInt());
        }
        return values;
    }
}
