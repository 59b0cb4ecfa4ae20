/*
 * Reads a class's static field values and, from version 21, checks them against a leading int byte
 * count. readStaticFields compares that count with the size the field descriptors imply and passes
 * matching blocks to the superclass; a mismatched block is skipped whole and replaced by
 * placeholders. skipStaticFields uses the same count to jump over the block.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.common.DefaultStaticDataReader;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.io.IOException;

public class StaticDataReader extends DefaultStaticDataReader
{
    @Override
    protected void readStaticFields() throws IOException {

        if(stream.getAnalysis().getVersion() >= 21) {

            int bufferSize = stream.readInt();
            int computedSize = 0;

            // Example: two object fields with 8-byte ids plus an unmarked int field give
            // computedSize 16, so a count of 20 takes the skip path.
            for(int i = 0; i < getClassInfo().getStaticFields().size(); i++) {

                HeapFieldDescriptor fd = (HeapFieldDescriptor) getClassInfo().getStaticFields().get(i);

                // Primitive statics count toward the expected size only when marked is set;
                // object fields always count.
                if(marked || fd.isObjectType())
                    computedSize += fd.sizeOf(stream.getIdSize());
            }

            if(computedSize == bufferSize)
                super.readStaticFields();
            else {

                if(HeapAnalysis.debugHeapDump)
                    System.err.println("Skipping static data of " + getClassInfo().getClassName());

                // Skips by the stated count, not computedSize, so the stream lands on the next
                // record.
                stream.skipBytes(bufferSize);

                // Object references
                for(int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
                    // Object slots get NO_ID_BOXED and primitive slots null, so values still
                    // holds one entry per static field.
                    if(((HeapFieldDescriptor) getClassInfo().getStaticFields().get(i)).isObjectType())
                        references.add(HeapAnalysis.NO_ID_BOXED);
                    else
                        references.add(null);
                }
            }
        }
        else
            super.readStaticFields();
    }

    @Override
    protected void skipStaticFields() throws IOException {

        if(stream.getAnalysis().getVersion() >= 21) {

            int bufferSize = stream.readInt();
            stream.skipBytes(bufferSize);
        }
        else
            super.skipStaticFields();
    }
}
