/*
 * Reads an array entry from the object store. load consumes the fixed header fields, and
 * readHeader records where the element data starts and reports object-array references to a sink.
 * readValue and toChars later seek back to that saved offset to copy or decode elements.
 */
package com.zendeno.core.dump;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.util.io.FileMover;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class ArrayDump extends ArrayElement {

    public ArrayDump() {
        super(null, null);
    }

    @Override
    public void load(HeapAnalysis heapAnalysis, ObjectSink referenceCollector, boolean withLocation, ObjectHeader oh) throws IOException {
        setKind(oh.kind);
        reader = heapAnalysis.getObjectStore();
        // The stored class address is translated through the analysis before use.
        classId = heapAnalysis.mapAddress(reader.readLong());
        dumpIndex = reader.readLong();
        objectId = reader.readLong();
        shallowSize = reader.readInt();
        allocationTime = reader.readInt();
        readHeader(referenceCollector, withLocation);
    }

    @Override
    protected void readPayload(DataReader in, int opcode) throws IOException {
        HeapItemType type = getElementType();
        withData = true;
        if (type != HeapItemType.OBJECT_ARRAY) {
            withData = in.readBoolean();
        }
        totalCount = in.readInt();
        if (withData) {
            readElements(in, elements, type, totalCount);
        }
    }

    @Override
    public long readValue(DataWriter writer, int offset, long count) throws IOException {
        if (withData) {
            // Data starts after the 4-byte count plus, for non-object arrays, the 1-byte data
            // flag.
            reader.seek(dumpOffset + 4 + ((elementType == HeapItemType.OBJECT_ARRAY) ? 0 : 1) + offset * getElementSize());
            int actualCount = totalCount;
            // Example: offset 3, count 10 and totalCount 8 copy 5 elements. An offset past the end
            // gives a negative count, which is clamped to 0. Non-object arrays expose at most
            // 10000 elements, matching what readHeader skips.
            if (actualCount > 10000 && elementType != HeapItemType.OBJECT_ARRAY) actualCount = 10000;
            long c = (offset + count > actualCount)
                    ? actualCount - offset
                    : count;
            c = Math.max(0, c);
            FileMover.copy(reader, writer, getElementSize() * c);
            return c;
        }
        return -1;
    }

    @Override
    public char[] toChars(int i, int j) {
        // j is the number of chars read, starting at element i.
        char[] array = new char[j];
        reader.seek(dumpOffset + 4 + ((elementType == HeapItemType.OBJECT_ARRAY) ? 0 : 1) + i * getElementSize());
        for (int k = 0; k < array.length; k++) {
            array[k] = reader.readChar();
        }
        return array;
    }

    protected void readHeader(ObjectSink out, boolean recordReferences) throws IOException {
        resolved = false;
        dumpOffset = reader.getPosition();
        HeapItemType elementType = getElementType();
        withData = true;
        // Object arrays always carry data and have no flag byte.
        if (elementType != HeapItemType.OBJECT_ARRAY) {
            withData = reader.readBoolean();
        }
        totalCount = reader.readInt();
        if (withData) {
            int elementCount = totalCount;
            if (elementCount > 10000 && elementType != HeapItemType.OBJECT_ARRAY) elementCount = 10000;
            // Object-array element ids are read and passed to the sink one by one. Otherwise the
            // sink is told there are no references and the element bytes are skipped, which keeps
            // the reader aligned for the next entry.
            if (out != null && elementType == HeapItemType.OBJECT_ARRAY) {
                out.onReference(this, elementCount);
                for (int k = 0; k < elementCount; k++) {
                    out.onObject(this, reader.readLong(), false, -1);
                }
            } else {
                if (out != null) out.onReference(this, 0);
                reader.skipBytes(elementCount * getElementSize());
            }
        } else {
            if (out != null) out.onReference(this, 0);
        }
    }
}
