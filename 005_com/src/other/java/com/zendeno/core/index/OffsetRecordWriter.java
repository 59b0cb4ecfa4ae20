/*
 * Records each record's start offset in the index's offset table before writing its header. It
 * writes each non-null reference as a 4-byte int and folds the recursive flag into values at or
 * below -5, so id 7 becomes -12.
 */
package com.zendeno.core.index;

import com.zendeno.core.model.HeapItem;

import java.io.IOException;

public class OffsetRecordWriter extends RecordWriter {

    OffsetRecordWriter(OffsetRecordIndex index) throws IOException {
        super(index);
    }

    @Override
    public void writeRecord(int id, HeapItem instance, int references, long current) throws IOException {
        ((OffsetRecordIndex)index).offsets.set(id, stream.getCount());
        super.writeRecord(id, instance, references, current);
    }

    @Override
    public void writeReference(int id, int slot, boolean useRecursive) throws IOException {
        // -1 marks no reference and takes no bytes, so it never adds to a record's reference
        // count.
        if (id != -1) {
            out.writeInt(useRecursive ? -5 - id : id);
        }
    }
}
