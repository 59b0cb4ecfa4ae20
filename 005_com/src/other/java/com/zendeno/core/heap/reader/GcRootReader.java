/*
 * Decodes one root record: a reference type byte and a heap id, then one or two trailing values
 * depending on id size and type.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.TelemetryRecord;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ReferenceType;

import java.io.IOException;

public class GcRootReader extends TelemetryRecord {

    @Override
    public void apply(HeapAnalysis reader) throws IOException {
        DumpReader cursor = reader.getHeapReader();
        type = ReferenceType.forId(cursor.readUnsignedByte());
        start = cursor.readHeapId();
        // When the id size is at least 36 and the type is JNI local or Java frame, a pointer and a
        // long are stored; otherwise one pointer is read and dropped.
        if(reader.getIdSize() < 9 * 4 || type != ReferenceType.JNI_LOCAL && type != ReferenceType.JAVA_FRAME) {
            cursor.readPointer();
        }
        else {
            offset = cursor.readPointer();
            end = cursor.readLong();
        }
    }

}
