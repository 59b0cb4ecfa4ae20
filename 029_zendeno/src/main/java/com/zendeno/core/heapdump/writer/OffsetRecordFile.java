/*
 * Record file for records of variable length. Each header is followed by a run of 4-byte reference
 * indices, so record starts are kept in an OffsetTable that is loaded from, or saved to, a file
 * next to the data file. A record's reference count is the gap up to the next record's offset.
 * readRecords walks those ints, decodes weak references and, for instances, maps each reference to
 * its field position. The writer is chosen by item type.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heapdump.memory.table.OffsetTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OffsetRecordFile extends RecordFile {

    OffsetTable offsets;

    public OffsetRecordFile(HeapItemType type, File dir, AbstractHeapAnalysis analysis) {
        super(type, dir, analysis);
    }

    @Override
    public void open(int startIndex, int count) throws IOException {
        // Rebuilt on every open; entries come from the saved offset file when it exists, and
        // otherwise the writer adds them as it writes records.
        offsets = OffsetTable.create(startIndex, count, 4);
        File offsetFile = getOffsetFile();
        if (offsetFile != null && offsetFile.isFile()) {
            offsets.load(offsetFile);
        }
        super.open(startIndex, count);
    }

    protected File getOffsetFile() {
        return new File(dir, "outgoing.off" + type.ordinal());
    }

    @Override
    public void close() {
        super.close();
        offsets.close();
    }

    @Override
    protected void createWriter() throws IOException {
        if (type == HeapItemType.OBJECT_ARRAY) {
            writer = new ObjectArrayRecordWriter(this);
        } else if (type == HeapItemType.CLASS) {
            writer = new ClassRecordWriter(this);
        } else {
            writer = new PaddedRecordWriter(this);
        }
    }

    @Override
    public void saveOriginal() throws IOException {
        super.saveOriginal();
        // The offset table is saved next to the ref data so that a later open can load it from the
        // same file.
        offsets.save(getOffsetFile());
    }

    // number of 4-byte references between this record's header and the next record
    @Override
    protected int recordSize(int index, long offset) {
        return (int) ((nextOffset(index) - offset - recordSize) / 4);
    }

    /**
     * Returns 0 for index -1. Otherwise it returns the reference count: for example, offsets 100
     * and 140 with a 12-byte header give (140 - 100 - 12) / 4 = 7.
     */
    @Override
    public int prefixSize(int index) {
        if (index == -1) {
            return 0;
        }
        return recordSize(index, offsetOfRecord(index));
    }

    @Override
    protected boolean readRecords(RecordVisitor visitor, HeapRecord record, int recordSize) throws IOException {
        // For instances with a known class, position counts fields so that non-reference fields
        // can be skipped before each read; for other types it is just the element number.
        int position = 0;
        ArrayList<FieldInfo> allFields = null;
        if (record.getType() == HeapItemType.INSTANCE && record.getClassDesc() != null) {
            allFields = record.getClassDesc().getAllFields();
        }
        for (int j = 0; j < recordSize; j++) {
            if (allFields != null) {
                // skip fields that do not hold references
                while (!allFields.get(position).isObjectType()) {
                    position++;
                }
            }
            int refIndex = (index.readInt());
            boolean isWeak = false;
            // weak references are stored as -5 - index
            if (refIndex <= -5) {
                refIndex = -5 - refIndex;
                isWeak = true;
            }
            if (!visitor.visitReference(refIndex, position, isWeak)) {
                return false;
            }
            position++;
        }
        return true;
    }

    @Override
    protected long offsetOfRecord(int index) {
        // Negative indices throw here instead of reaching the offset table.
        if (index < 0) {
            throw new IndexOutOfBoundsException("outgoing: " + index);
        }
        return offsets.offsetAt(index);
    }
}
