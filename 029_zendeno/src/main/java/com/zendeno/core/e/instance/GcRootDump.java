/*
 * Reads one GC root record: the root type, the object id, and a trailing pointer that is kept only
 * for some root types.
 */
package com.zendeno.core.e.instance;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ReferenceType;

import java.io.IOException;

public class GcRootDump extends HeapItemRef {

    @Override
    public void readRoot(AbstractHeapAnalysis heapAnalysis) throws IOException {
        AbstractBuffer reader = heapAnalysis.getHeapReader();
        type = ReferenceType.fromId(reader.readUnsignedByte());
        id = reader.readId();
        // From flags 36 on, JNI local and Java frame roots carry a source pointer and a long
        // detail; for other roots the pointer is still read so the stream stays aligned.
        if (heapAnalysis.getAnalysisFlags() >= 36 && (type == ReferenceType.JNI_LOCAL || type == ReferenceType.JAVA_FRAME)) {
            sourceId = reader.readPointer();
            detail = reader.readLong();
        }
        else reader.readPointer(); // ignore
    }

}
