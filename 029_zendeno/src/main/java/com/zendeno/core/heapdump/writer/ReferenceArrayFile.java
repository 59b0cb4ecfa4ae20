/*
 * Offset record file for object arrays in closed analyses. It reads an array's references starting
 * from the last element, passes each to the visitor with element number j, and decodes weak
 * references stored as -5 - index.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.HeapItemType;

import java.io.File;
import java.io.IOException;

public class ReferenceArrayFile extends OffsetRecordFile {

    public ReferenceArrayFile(HeapItemType type, File dir, AbstractHeapAnalysis analysis) {
        super(type, dir, analysis);
    }

    @Override
    protected boolean readRecords(RecordVisitor visitor, HeapRecord record, int recordSize) throws IOException {
        // start at the last element of the array
        this.index.setPosition(this.index.getPosition() + 4L * (recordSize - 1));
        for (int j = 0; j < recordSize; j++) {
            int refIndex = this.index.peekInt();
            boolean isWeak = false;
            if (refIndex <= -5) {
                refIndex = -5 - refIndex;
                isWeak = true;
            }
            if (!visitor.visitReference(refIndex, j, isWeak)) {
                return false;
            }
        }
        return true;
    }

}
