/*
 * Reads class static values with a size check. From flags 21 on, the static block is prefixed by
 * its byte length, and loadFields compares it with the size the static fields should take given
 * marked. On a match the inherited parsing runs; otherwise the block is skipped whole and
 * placeholders are stored. skipFieldValues uses the same prefix to jump over the block.
 */
package com.zendeno.core.e.instance;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.e.heapdump.InstanceDump;
import com.zendeno.core.heap2.FieldInfo;

import java.io.IOException;

public class ClassDump extends InstanceDump {

    @Override
    protected void loadFields(AbstractBuffer reader) throws IOException {
        if (reader.getContext().getAnalysisFlags() >= 21) {
            int staticSize = reader.readInt();

            // Only fields present in the stream are counted; for example, an unmarked record with
            // [long, Object] and id size 8 expects 8.
            int expectedSize = 0;
            for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                FieldInfo fi = getClassDesc().getStaticFields().get(i);
                if (marked || fi.isObjectType()) {
                    expectedSize += fi.sizeInBytes(reader.getIdSize());
                }
            }
            if (expectedSize == staticSize) {
                super.loadFields(reader);
            }
            else {
                if (AbstractHeapAnalysis.DEBUG_HEAP_DUMP) {
                    System.err.println("Skipping static data of " + getClassDesc().getClassName());
                }
                reader.skipBytes(staticSize);
                for (int i = 0; i < getClassDesc().getStaticFields().size(); i++) {
                    FieldInfo fi = getClassDesc().getStaticFields().get(i);
                    if (fi.isObjectType()) {
                        // Placeholders keep values aligned with getStaticFields: NO_ID_LONG for
                        // object fields and null for primitives.
                        values.add(AbstractHeapAnalysis.NO_ID_LONG);
                    }
                    else {
                        values.add(null);
                    }
                }
            }
        }
        else {
            super.loadFields(reader);
        }
    }

    @Override
    protected void skipFieldValues(AbstractBuffer reader) throws IOException {
        if (reader.getContext().getAnalysisFlags() >= 21) {
            reader.skipBytes(reader.readInt());
        }
        else {
            super.skipFieldValues(reader);
        }
    }
}
