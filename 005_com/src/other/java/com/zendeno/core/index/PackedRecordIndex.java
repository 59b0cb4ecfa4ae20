/*
 * Reads references for the legacy object-array layout, reusing the offset table of
 * OffsetRecordIndex. Each reference slot is numbered by its loop position, not by field.
 */
package com.zendeno.core.index;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.HeapObjectType;

import java.io.File;
import java.io.IOException;

public class PackedRecordIndex extends OffsetRecordIndex {

    public PackedRecordIndex(HeapObjectType kind, File dir, HeapAnalysis settings) {
        super(kind, dir, settings);
    }

    @Override
    protected boolean readReferences(EdgeVisitor visitor, HeapEntry entry, int amount) throws IOException {

        // Skips ahead past amount - 1 references of 4 bytes each: for three references the reader
        // moves 8 bytes to the last one.
        reader.setPosition(reader.getPosition() + 4L * (amount - 1));

        for (int i = 0; i < amount; i++) {
            int id = reader.peekInt();
            boolean flag = false;
            if (id <= -5) {
                id = -5 - id;
                flag = true;
            }
            if (!visitor.visitReference(id, i, flag)) {
                return false;
            }
        }

        return true;
    }
}
