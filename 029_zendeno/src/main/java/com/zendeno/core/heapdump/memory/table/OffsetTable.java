package com.zendeno.core.heapdump.memory.table;

import com.zendeno.core.offheap.IntNativeArray;
import com.zendeno.core.offheap.LongArray;
import com.zendeno.core.offheap.NativeArray;

import java.io.File;
import java.io.IOException;

/**
 * Record offsets for the indices startIndex to startIndex + count - 1, kept off-heap in 4 bytes
 * (unsigned) or 8 bytes per entry.
 */
public class OffsetTable implements AutoCloseable {

    private final int startIndex;
    private final NativeArray values;

    private OffsetTable(int startIndex, NativeArray values) {
        this.startIndex = startIndex;
        this.values = values;
    }

    public static OffsetTable create(int startIndex, int count, int bytesPerEntry) {
        if (bytesPerEntry == 4) {
            return new OffsetTable(startIndex, new IntNativeArray(count));
        }
        return new OffsetTable(startIndex, new LongArray(count));
    }

    public void put(int index, long offset) {
        if (values instanceof IntNativeArray) {
            ((IntNativeArray) values).setInt(index - startIndex, (int) offset);
        } else {
            ((LongArray) values).setLong(index - startIndex, offset);
        }
    }

    public long offsetAt(int index) {
        if (values instanceof IntNativeArray) {
            return Integer.toUnsignedLong(((IntNativeArray) values).getInt(index - startIndex));
        }
        return ((LongArray) values).getLong(index - startIndex);
    }

    public void save(File file) throws IOException {
        values.save(file);
    }

    public void load(File file) throws IOException {
        values.restore(file);
    }

    @Override
    public void close() {
        values.close();
    }
}
