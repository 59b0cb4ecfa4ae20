/*
 * Parses a class record from the compact dump: a flags byte, the class id, a stack trace serial,
 * the superclass pointer, the class name, then the field references, which go to the FieldWriter
 * or are skipped. The class is registered with the ReadContext only after its whole record is
 * consumed.
 */
package com.zendeno.core.heap.compact.records;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.heap.compact.ReadContext;
import com.zendeno.core.model.ClassObject;

import java.io.IOException;

public class ClassDump extends ClassObject {

    public ClassDump(ClassDescLookup lookup) {
        super(lookup);
    }

    public ClassDump() {
        this(null);
    }

    @Override
    public void read(HeapAnalysis analysis, HeapAnalysis.ScanMode scanMode, FieldWriter writer, boolean shallow,
                     AbstractObjectReader.Header header) throws IOException {
        shallowSize = 320L;      // fixed shallow size of a class object
        // CLASS DUMP
        ReadContext context = (ReadContext)analysis;
        reader = analysis.getHeapReader();
        int flags = reader.readUnsignedByte();
        // Bits 6 to 7 hold the id size code, bits 4 to 5 the field size code and bit 3 the compact
        // flag.
        int idSize = (flags & 0xc0) >>> 6;
        int fieldSize = (flags & 0x30) >>> 4;
        boolean compact = (flags & 8) > 0;
        objectId = context.readId(idSize, true);
        classId = objectId;
        int stackTraceSerial = reader.readInt();
        context.setCompact(compact);
        long superClassId = reader.readPointer();
        String className = reader.readUTF();
        int fieldCount = reader.readInt();
        // Each skipped field takes 1 << fieldSize bytes; with a writer, references is cleared
        // first so values from an earlier read do not remain.
        if (writer == null) {
            hasReferences = false;
            reader.skipBytes((1 << fieldSize) * fieldCount);
        } else {
            hasReferences = true;
            references.clear();
            writer.writeCount(this, fieldCount);
            for (int i = 0; i < fieldCount ; i++) {
                long field = context.readId(fieldSize, false);
                references.add(field);
                writer.writeValue(this, field, false, -1);
            }
        }
        context.registerClass(objectId, className, stackTraceSerial, superClassId);
    }
}
