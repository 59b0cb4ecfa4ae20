/*
 * At id size 21 or more, static data carries an int byte-length prefix. That prefix is checked
 * against the summed sizes of the class's static fields, and the base reader decodes the data only
 * if the two agree; otherwise the block is skipped and placeholders are filled in. Below 21, both
 * reading and skipping are left to the base class.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.base.AbstractStaticReader;
import com.zendeno.core.model.FieldDescriptor;

import java.io.IOException;

public class StaticFieldsReader extends AbstractStaticReader {

    @Override
    protected void readStaticData() throws IOException {
        if(cursor.getContext().getIdSize() >= 21) {
            final int bytes = cursor.readInt();
            int byteCount = 0;
            for(int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
                FieldDescriptor field = getClassInfo().getStaticFields().get(i);
                // All fields count when includeAll is set, and only object fields otherwise. An
                // int (4) and a long (8) sum to 12, so a prefix of 12 lets the base reader run.
                if(includeAll || field.isObjectType()) byteCount += field.getValueSize(cursor.getIdSize());
            }
            if(byteCount == bytes) super.readStaticData();
            else {
                if(HeapAnalysis.DEBUG_HEAP_DUMP) {
                    System.err.println("Skipping static data of " + getClassInfo().getClassName());
                }
                // After the skip, each static field gets one placeholder: NULL_LONG for object
                // fields and null for the rest.
                cursor.skipBytes(bytes);
                for(int i = 0; i < getClassInfo().getStaticFields().size(); i++) {
                    if(getClassInfo().getStaticFields().get(i).isObjectType()) {
                        values.add(HeapAnalysis.NULL_LONG);
                    }
                    else values.add(null);
                }
            }
        }
        else super.readStaticData();
    }

    @Override
    protected void skipStaticData() throws IOException {
        if(cursor.getContext().getIdSize() >= 21) {
            int count = cursor.readInt();
            // The length prefix lets the whole block be skipped without looking at any field.
            cursor.skipBytes(count);
        }
        else super.skipStaticData();
    }

}
