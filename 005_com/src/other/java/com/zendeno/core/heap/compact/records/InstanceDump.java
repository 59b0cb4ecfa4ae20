/*
 * Parses an instance record from the compact dump. The header size byte picks one of three
 * encodings for class id, field count and value sizes. The field values are then sent to the
 * FieldWriter as references or skipped, and an optional stored shallow size after them replaces
 * the class's instance size.
 */
package com.zendeno.core.heap.compact.records;

import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.heap.compact.ReadContext;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ReferenceValue;

import java.io.IOException;

public class InstanceDump extends ReferenceValue {

    public InstanceDump() {
        super(null);
        recorded = false;
    }

    @Override
    public void read(HeapAnalysis analysis, HeapAnalysis.ScanMode scanMode, FieldWriter writer, boolean shallow,
                     AbstractObjectReader.Header header) throws IOException {
        int fieldCount;
        int idSizeMask;
        int fieldSizeMask;
        boolean hasPrimitiveData = false;
        ReadContext context = (ReadContext)analysis;
        reader = analysis.getHeapReader();
        // Example: 0x9d has bit 7 set, reference size code 0, field count 3 from bits 3 to 4, id
        // size code 1 and field size code 1, so skipping takes 3 << 1 = 6 bytes.
        if ((header.size & 0x80) > 0) {
            // 1xxx: class id reference encoded in the header
            classId = context.readRefValue((header.size & 0x60) >>> 5);
            fieldCount = (header.size & 0x18) >>> 3;
            idSizeMask = (header.size & 4) >>> 2;
            fieldSizeMask = (header.size & 3);
            objectId = context.readId(idSizeMask, true);
            context.setCompact(false);
        } else if ((header.size & 0x40) > 0) {
            // 01xx: class id already defined
            fieldCount = (header.size & 0x38) >>> 3;
            idSizeMask = (header.size & 4) >>> 2;
            fieldSizeMask = (header.size & 3);
            objectId = context.readId(idSizeMask, true);
            classId = context.getCurrentClassId();
            context.setCompact(false);
        } else {
            // 00xx: a flags byte and the field count follow
            int flags = reader.readUnsignedByte();
            idSizeMask = (flags & 0xc0) >>> 6;
            fieldSizeMask = (flags & 0x30) >>> 4;
            // Bit 3 announces a trailing stored shallow size, used only when the context reads
            // primitive data.
            hasPrimitiveData = (flags & 8) > 0 && context.shouldReadPrimitiveData();
            boolean compact = (flags & 2) > 0;
            objectId = context.readId(idSizeMask, true);
            classId = context.getCurrentClassId();
            context.setCompact(compact);
            fieldCount = reader.readInt();
        }

        // The class instance size is the default shallow size; shallowSize is left unchanged when
        // the class is unknown.
        ClassInfo classInfo = getClassInfo();
        if (classInfo != null) {
            shallowSize = classInfo.getInstanceBytes();
        }
        if (writer == null) {
            // skip data
            reader.skipBytes(fieldCount << fieldSizeMask);
        } else {
            writer.writeCount(this, fieldCount);
            for (int i = 0 ; i < fieldCount ; i++) {
                long reference = context.readId(fieldSizeMask, false);
                writer.writeValue(this, reference, false, -1);
            }
        }
        // The stored value follows the field values and is shifted left by 2, so a stored 5 gives
        // 20.
        if (hasPrimitiveData) {
            shallowSize = ((long)reader.readUnsignedInt()) << 2;
        }
    }

    @Override
    protected void readData(FieldWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readValues(com.zendeno.core.io.dump.DumpReader input, int elemSize) throws IOException {
        throw new UnsupportedOperationException();
    }
}
