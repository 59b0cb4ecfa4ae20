/*
 * Represents a zero-length primitive array built from an index entry rather than from dump bytes.
 * Element reads return zero or empty arrays, while read and readValues throw
 * UnsupportedOperationException. PrimitiveHeapDump creates it when a primitive array has no stored
 * data.
 */
package com.zendeno.core.heap.primitive;

import com.zendeno.agent.data.DataCursor;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.heap.ObjectEntry;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;
import java.util.ArrayList;

public class EmptyPrimitiveArray extends ArrayElement {

    public EmptyPrimitiveArray(ClassDescLookup lookup, ObjectEntry entry) {
        super(lookup);
        recorded = true;
        // A data offset of -1 and an empty reference list mark that there is nothing to read.
        dataOffset = -1L;
        elementCount = 0;
        hasReferences = true;
        references = new ArrayList<>(0);
        setEntry(entry);
    }

    /**
     * Copies type, class, sizes, flags and id from the entry; a non-primitive array type is
     * rejected with an IllegalArgumentException carrying the type, and classId is left unchanged
     * when the entry has no object reference.
     */
    public void setEntry(ObjectEntry entry) {
        HeapObjectType arrayType = entry.getType();
        if (!arrayType.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(arrayType));
        }
        setType(arrayType);
        objectRef = entry.getObjectRef();
        if (objectRef != null) {
            classId = objectRef.getClassId();
        }
        shallowSize = entry.getShallowSize();
        retainedSize = entry.getRetainedSize();
        flags = entry.getFlags();
        objectId = entry.getId();
    }

    @Override
    public long readElement(DataCursor cursor, int idx, long skip) throws IOException {
        return 0L;
    }

    @Override
    public char[] readChars(int count, int offset) {
        return new char[0];
    }

    @Override
    public byte[] readBytes(int count, int offset) {
        return new byte[0];
    }

    @Override
    protected void readValues(DumpReader input, int elemSize) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(HeapAnalysis analysis, HeapAnalysis.ScanMode scanMode, FieldWriter writer, boolean shallow,
                     AbstractObjectReader.Header header) throws IOException {
        throw new UnsupportedOperationException();
    }
}
