/*
 * Gives access to one primitive array in the primitive data stream: the constructor takes the
 * reader's current position as dataOffset and reads the 4-byte length, and elements are later
 * located from that offset.
 */
package com.zendeno.core.heap.primitive;

import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.heap.ObjectEntry;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.heap.stored.StoredArray;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

public class StoredPrimitiveArray extends StoredArray {

    public StoredPrimitiveArray(ClassDescLookup classLookup, ObjectEntry entry, DumpReader reader) throws IOException {
        this.classLookup = classLookup;
        HeapObjectType arrayType = entry.getType();
        if (!arrayType.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(arrayType));
        }
        setType(arrayType);
        this.reader = reader;
        recorded = true;
        dataOffset = reader.getPosition();
        elementCount = reader.readInt();
    }

    /**
     * Example: dataOffset 100 and index 3 with an element width of 4 give 116.
     */
    @Override
    protected long getElementOffset(int index) {
        // element data follows the 4-byte array length
        return dataOffset + 4L + (long) index * getElementWidth();
    }

    @Override
    protected void readValues(DumpReader input, int elemSize) throws IOException {
        HeapObjectType arrayType = getType();
        recorded = true;
        readPrimitiveValues(input, arrayType);
    }

    @Override
    public void reopen(DumpReader input) {}
}
