/*
 * Indexes variable-length records by keeping a table of each record's start offset, saved beside
 * the data file. The next record's offset bounds each record, and the bytes between the fixed
 * header and that bound are 4-byte references, which readReferences() decodes and hands to a
 * visitor.
 */
package com.zendeno.core.index;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.io.table.OffsetTable;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapObjectType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OffsetRecordIndex extends RecordIndex {

    OffsetTable offsets;

    public OffsetRecordIndex(HeapObjectType kind, File dir, HeapAnalysis settings) {
        super(kind, dir, settings);
    }

    @Override
    public void open(int first, int length) throws IOException {

        // The table must exist before super.open(), which may create a writer that fills it; an
        // existing offset file is loaded so a reopened index reads the saved offsets.
        offsets = OffsetTable.create(first, length, 4);

        File idx = offsetFile();

        if (idx != null && idx.isFile()) {
            offsets.load(idx);
        }

        super.open(first, length);
    }

    protected File offsetFile() {
        return new File(dir, "outgoing" + ".off" + kind.ordinal());
    }

    @Override
    public void close() {
        super.close();
        offsets.close();
    }

    @Override
    protected void createWriter() throws IOException {
        // Object arrays get a writer that records offsets and references, classes a writer that
        // keeps only CLASS records, and other kinds a writer that pads its id file.
        if (kind == HeapObjectType.OBJECT_ARRAY) {
            writer = new OffsetRecordWriter(this);
        } else if (kind == HeapObjectType.CLASS) {
            writer = new ClassOnlyRecordWriter(this);
        } else {
            writer = new GapFillingRecordWriter(this);
        }
    }

    @Override
    public void save() throws IOException {
        super.save();
        offsets.save(offsetFile());
    }

    @Override
    protected int rowCount(int id, long offset) {
        // Example: a record at offset 100 whose successor starts at 140, with a 16-byte
        // recordBase, holds (140 - 100 - 16) / 4 = 6 references.
        return (int) ((nextOffset(id) - offset - recordBase) / 4);
    }

    @Override
    public int referenceCount(int index) {

        if (index == -1) {
            return 0;
        }

        return rowCount(index, offsetOf(index));
    }

    @Override
    protected boolean readReferences(EdgeVisitor visitor, HeapEntry entry, int amount) throws IOException {

        ArrayList fields = null;
        int slot = 0;

        // For instances with a known class, slot follows the field position, so non-object fields
        // are skipped before each reference is numbered.
        if (entry.getType() == HeapObjectType.INSTANCE && entry.getObject() != null) {
            fields = entry.getObject().getAllFields();
        }

        for (int i = 0; i < amount; i++) {
            if (fields != null) {
                while (!((FieldDescriptor) fields.get(slot)).isObjectType()) {
                    slot ++;
                }
            }
            int id = reader.readInt();
            boolean recursive = false;
            // ids at or below -5 encode a recursive reference
            if (id <= -5) {
                // Mirrors OffsetRecordWriter: a stored -12 gives id 7 flagged recursive, while -1
                // to -4 pass unchanged.
                id = -5 - id;
                recursive = true;
            }
            if (visitor.visitReference(id, slot, recursive)) {
                slot ++;
            } else {
                // A visitor refusal returns false, so visit() skips visitEnd().
                return false;
            }
        }

        return true;
    }

    @Override
    protected long offsetOf(int id) {
        if (id < 0) {
            throw new IndexOutOfBoundsException("outgoing: " + id);
        }
        return offsets.get(id);
    }
}
