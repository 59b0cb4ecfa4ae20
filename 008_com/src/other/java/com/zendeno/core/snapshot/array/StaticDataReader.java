/*
 * Adds a size check to InstanceReader's handling of static values. From header version 21, the
 * value block is preceded by its byte length and by one varint per stored field. readValues sums
 * the encoded sizes of the stored fields and parses only when that sum matches the length;
 * otherwise it skips the block and fills in placeholders. Older versions go straight to the
 * superclass.
 */
package com.zendeno.core.snapshot.array;

import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.heap.reader.InstanceReader;

import java.io.IOException;

public class StaticDataReader extends InstanceReader {
    @Override
    protected void readValues() throws IOException {
        if (stream.getHeader().getVersion() >= 21) {
            int size = stream.readInt();
            int elementSize = 0;
            for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                FieldInfo fieldInfo = (FieldInfo) getClassDesc().getStaticFields().get(i);
                // Object fields are always stored, and primitive fields are stored only when
                // valuesPresent is true.
                if (valuesPresent || fieldInfo.isObjectType()) {
                    elementSize += fieldInfo.encodedSize(stream.readVarInt());
                }
            }

            // For example, encoded sizes 4 and 8 add up to 12, so a block length of 12 is parsed
            // and a length of 16 is skipped.
            if (elementSize == size) {
                super.readValues();
            } else {
                if (HeapAccess.debug) {
                    System.err.println("Skipping static data of " + getClassDesc().getClassName());
                }
                // After the skip, values still gets one entry per static field: UNRESOLVED for
                // object fields and null for primitive ones.
                stream.skipBytes(size);
                for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                    FieldInfo fieldInfo = (FieldInfo) getClassDesc().getStaticFields().get(i);
                    if (fieldInfo.isObjectType()) {
                        values.add(HeapAccess.UNRESOLVED);
                    } else {
                        values.add(null);
                    }
                }
            }
        } else {
            super.readValues();
        }
    }

    @Override
    protected void skipValues() throws IOException {
        // From version 21, skipping needs only the length prefix.
        if (stream.getHeader().getVersion() >= 21) {
            int size = stream.readInt();
            stream.skipBytes(size);
        } else {
            super.skipValues();
        }
    }
}
