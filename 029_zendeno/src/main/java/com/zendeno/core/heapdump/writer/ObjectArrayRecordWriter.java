/*
 * Writes records whose references follow the header as 4-byte ints, and stores each record's start
 * offset so OffsetRecordFile can locate it later.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.heap2.HeapItem;

import java.io.IOException;

public class ObjectArrayRecordWriter extends RecordWriter {

    ObjectArrayRecordWriter(OffsetRecordFile file) throws IOException {
        super(file);
    }

    @Override
    public void writeRecord(int index, HeapItem item, int nextIndex, long size) throws IOException {
        // remember where each array record starts in the data file
        ((OffsetRecordFile) file).offsets.put(index, stream.getPosition());
        super.writeRecord(index, item, nextIndex, size);
    }

    @Override
    public void writeReference(int refIndex, int refType, boolean isWeak) throws IOException {
        // Index -1 is dropped. Weak references are written as -5 - index; for example, weak 3
        // becomes -8, and readers detect these values with <= -5.
        if (refIndex != -1) {
            output.writeInt(isWeak ? -5 - refIndex : refIndex);
        }
    }
}
