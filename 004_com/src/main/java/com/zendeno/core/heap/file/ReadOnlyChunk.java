/*
 * Builds a HeapInstance that is fixed as resolved, read-only, item-less, with id -1 and count 0,
 * and takes its type and links from a HeapObjectInfo. Only primitive-array types are accepted.
 * Writing throws UnsupportedOperationException, and reads return 0 or empty arrays.
 */
package com.zendeno.core.heap.file;

import com.zendeno.agent.heap.HeapVisitor;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.FieldVisitor;
import com.zendeno.core.analysis.HeapObjectInfo;
import com.zendeno.core.analysis.RecordHeaderReader;
import com.zendeno.core.heap.io.PrimitiveReader;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.util.collections.primitive.LongKeyMap;

import java.io.IOException;
import java.util.ArrayList;

public class ReadOnlyChunk extends HeapInstance {

    /**
     * The fixed state is set before applyOptions, so a non-primitive-array type makes construction
     * fail with IllegalArgumentException.
     */
    public ReadOnlyChunk(LongKeyMap<ClassRecord> classMap, HeapObjectInfo heapObjectInfo) {
        super(classMap);
        resolved = true;
        id = -1L;
        count = 0;
        readOnly = true;
        items = new ArrayList<>(0);
        applyOptions(heapObjectInfo);
    }

    /**
     * The type check comes before any assignment, so a rejected call leaves the object unchanged.
     * size is copied only when a parent exists; otherwise it keeps its earlier value.
     */
    public void applyOptions(HeapObjectInfo heapObjectInfo) {
        ItemType type = heapObjectInfo.getType();
        if (!type.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        setType(type);
        parent = heapObjectInfo.getParent();
        if (parent != null) {
            size = parent.getSize();
        }
        addresses = heapObjectInfo.getAddresses();
        objectIndex = heapObjectInfo.getIndex();
        outgoing = heapObjectInfo.getOutgoing();
        walker = heapObjectInfo.getWalker();
    }

    @Override
    protected void writeChunk(PrimitiveReader stream, int numElements) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AbstractHeapAnalysis dest, AbstractHeapAnalysis.ScanMode scanMode, FieldVisitor fieldVisitor, boolean isOutgoingReference, RecordHeaderReader.RecordHeader recordHeader) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long readLong(HeapVisitor f, int offset, long descriptor) throws IOException {
        // Ignores its arguments; likewise readChars and readBytes return zero-length arrays
        // whatever len is.
        return 0;
    }

    @Override
    public char[] readChars(int i, int len) {
        return new char[0];
    }

    @Override
    public byte[] readBytes(int i, int len) {
        return new byte[0];
    }
}
