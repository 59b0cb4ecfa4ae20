/*
 * Decodes one root record: a kind byte, an id kept as offset, then a tail that depends on kind and
 * version.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.ReferenceKind;

import java.io.IOException;

public class RootReference extends HeapRecord {

    @Override
    public void process(HeapAnalysis analysis) throws IOException {

        HeapDataReader stream = analysis.getObjectStore();

        type = ReferenceKind.fromId(stream.readUnsignedByte());
        offset = stream.readId();

        // From version 36, JNI_LOCAL and JAVA_FRAME roots carry an id in start and a long in end;
        // other records carry one id that is dropped.
        if(analysis.getVersion() >= 36 && (type == ReferenceKind.JNI_LOCAL || type == ReferenceKind.JAVA_FRAME)) {
            start = stream.readId();
            end = stream.readLong();
        }
        else
            stream.readId();
    }
}
