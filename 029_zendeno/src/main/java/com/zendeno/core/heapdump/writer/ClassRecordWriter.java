/*
 * Writes only class records. Each writeRecord call checks the item's type and either passes the
 * record, and the references and flush that follow it, on to the object-array writer, or drops all
 * of them. The skip state lasts until the next writeRecord call, so references must be written
 * straight after their record.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;

public class ClassRecordWriter extends ObjectArrayRecordWriter {

    /**
     * Set by the latest writeRecord; true while the current record is not a class, and nothing is
     * written then.
     */
    private boolean skipping;

    ClassRecordWriter(OffsetRecordFile file) throws IOException {
        super(file);
    }

    @Override
    public void flush() throws IOException {
        if (!skipping) {
            super.flush();
        }
    }

    @Override
    public void writeReference(int refIndex, int refType, boolean isWeak) throws IOException {
        if (!skipping) {
            super.writeReference(refIndex, refType, isWeak);
        }
    }

    @Override
    public void writeRecord(int index, HeapItem item, int toIndex, long size) throws IOException {
        // only class records are written, everything following another item type is skipped
        skipping = item.getType() != HeapItemType.CLASS;
        if (!skipping) {
            super.writeRecord(index, item, toIndex, size);
        }
    }
}
