/*
 * Writes records only for CLASS items and drops all others. writeRecord() sets the skip flag for
 * each record, and the reference calls that follow are dropped or passed on by that flag, so a
 * record must be written before its references.
 */
package com.zendeno.core.index;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

public class ClassOnlyRecordWriter extends RecordWriterBase {

    private boolean skip;

    ClassOnlyRecordWriter(OffsetRecordIndex index) throws IOException {
        super(index);
    }

    @Override
    public void flushReferences() throws IOException {

        if (!skip) {
            super.flushReferences();
        }
    }

    @Override
    public void writeReference(int id, int slot, boolean recursive) throws IOException {

        if (!skip) {
            super.writeReference(id, slot, recursive);
        }
    }

    @Override
    public void writeRecord(int id, HeapItem item, int refCount, long current) throws IOException {
        
        // Reset on every record, so a skipped item has no effect on the next one.
        skip = item.getType() != HeapObjectType.CLASS;

        if (!skip) {
            super.writeRecord(id, item, refCount, current);
        }
    }
}
