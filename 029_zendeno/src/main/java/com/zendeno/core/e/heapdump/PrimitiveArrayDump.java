/*
 * Reads array records whose section holds a marker boolean (absent for object arrays), an int
 * element count, and then the elements when marked. readRecord reads the record header, and
 * readSection records dataOffset and either reports the elements to a visitor or skips them.
 * Later, writeElements, readBytes and readChars seek back to an element via elementOffset, which
 * adds the count int and the marker byte to dataOffset. Primitive arrays are capped at 10000
 * elements, both when skipping and, through availableLength, when sizing reads.
 */
package com.zendeno.core.e.heapdump;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.util.fileio.FileUtils;

import java.io.IOException;

public class PrimitiveArrayDump extends ArrayElement {

    protected PrimitiveArrayDump() {
        super(null);
    }

    @Override
    public void readRecord(AbstractHeapAnalysis heapAnalysis,
                           AbstractHeapAnalysis.VisitMode scope, ObjectVisitor visitor, boolean useNameMap,
                           ObjectDispatcher.TypeHeader header) throws IOException {
        // The type from the dispatcher header is set first because readSection and the element
        // size depend on it.
        setType(header.type);
        AbstractBuffer reader = heapAnalysis.getHeapReader();
        classId = heapAnalysis.getAddressForId(reader.readPointer());
        id = reader.readId();
        if (heapAnalysis.getAnalysisFlags()>=41) {
            if (heapAnalysis.isLoaded()) pointerCount = heapAnalysis.getHandle(reader.readPointer());
            // From flags 41 on, the stored size is multiplied by 4 and widened to long first so a
            // large int cannot overflow; for example, 6 becomes 24.
            size = ((long)reader.readInt())<<2 ;
            if (heapAnalysis.isStored()) slotCount = reader.readInt();
        }
        else {
            pointerCount = heapAnalysis.getHandle(reader.readPointer());
            size = reader.readInt();
            slotCount = reader.readInt();
        }
        readSection(heapAnalysis, visitor, useNameMap);
    }

    @Override
    protected void readContent(AbstractBuffer reader, int id) throws IOException {
        HeapItemType type = getType();
        // Object arrays have no marker byte and are always treated as marked.
        marked = true;
        if (type != HeapItemType.OBJECT_ARRAY) {
            marked = reader.readBoolean();
        }
        readElements(reader, type);
    }

    protected void readElements(AbstractBuffer reader, HeapItemType type) throws IOException {
        // The count is present even when unmarked; only the elements depend on marked.
        length = reader.readInt();
        if (marked) {
            readElements(reader, values, type, length);
        }
    }

    /**
     * Hook for substituting a different stream; this class returns the given reader.
     */
    protected AbstractBuffer prepareStream(AbstractBuffer reader) {
        return reader;
    }

    @Override
    public long writeElements(AbstractBuffer reader, AgentDataOutput out, int range, long fetchLength) throws IOException {
        // Unmarked arrays have no elements to copy and report -1.
        if (marked) {
            reader = prepareStream(reader);
            reader.setPosition(elementOffset(reader, range));
            long availableLength = availableLength(range, fetchLength);
            // Copies the bytes for availableLength elements starting at range, then returns that
            // element count rather than the byte count.
            FileUtils.copyStream(reader, out, availableLength * getElementSize(reader));
            return availableLength;
        }
        return -1L;
    }

    public long availableLength(int range, long fetchLength) {
        int max = length;
        // primitive arrays are only read up to 10000 elements
        if (length > 10000 && type != HeapItemType.OBJECT_ARRAY) {
            max = 10000;
        }
        // For example, a 25000-element primitive array has max 10000, so range 9990 with
        // fetchLength 100 yields 10, and any range past 10000 yields 0.
        return Math.max(0L, Math.min(fetchLength, max-range));
    }

    @Override
    public byte[] readBytes(AbstractBuffer reader, int size) {
        if (!marked) return null;
        int max = (int) availableLength(0, Long.MAX_VALUE) * getElementSize(reader);
        // A size of -1 or an oversized request is clamped to the capped byte length.
        if (size == -1 || size > max) size = max;
        byte[] bytes = new byte[size];
        reader.setPosition(elementOffset(reader, 0));
        reader.readFully(bytes);
        return bytes;
    }

    protected long elementOffset(AbstractBuffer reader, int range) {
        // For example, dataOffset 100, element size 4 and range 3 on a primitive array give 100 +
        // 4 + 1 + 12 = 117.
        return dataOffset + 4 + (type == HeapItemType.OBJECT_ARRAY?0:1) + (long)range * getElementSize(reader);
    }

    @Override
    public char[] readChars(AbstractBuffer reader, int range, int size) {
        if (!marked) return null;
        // Here max counts elements, not bytes, since each readChar yields one element.
        int max = (int) availableLength(range, Long.MAX_VALUE);
        if (size == -1 || size > max) size = max;
        char[] chars = new char[size];
        reader.setPosition(elementOffset(reader, range));
        for (int i = 0; i < chars.length; i++) {
            chars[i] = reader.readChar();
        }
        return chars;
    }


    protected void readSection(AbstractHeapAnalysis heapAnalysis, ObjectVisitor visitor,
                               boolean useNameMap) throws IOException {
        loaded = false;
        AbstractBuffer reader = heapAnalysis.getHeapReader();
        // The section start is recorded before the marker is read, so that writeElements, readBytes
        // and readChars can later seek back to it.
        dataOffset = reader.getPosition();
        HeapItemType type = getType();
        marked = true;
        if (type != HeapItemType.OBJECT_ARRAY) {
            marked = reader.readBoolean();
        }
        length = reader.readInt();
        if (marked) {
            int fetchLength = length;
            // The stream holds no more than 10000 elements of a primitive array, so both the
            // visitor and the skip use the capped count.
            if (length > 10000 && type != HeapItemType.OBJECT_ARRAY) {
                fetchLength = 10000;
            }

            // Object array ids are reported one by one; primitive arrays report a count of 0 and
            // pass their total size instead.
            if (visitor != null && type == HeapItemType.OBJECT_ARRAY) {
                visitor.writeCount(this, fetchLength);
                for (int i = 0; i < fetchLength; i++) {
                    visitor.writeValue(this, reader.readId(), false, -1);
                }
            }
            else if (visitor != null)  {
                visitor.writeCount(this, 0);
                visitor.writeTotalSize(this, reader, fetchLength);
            }
            else {
                reader.skipBytes(fetchLength * getElementSize(reader));
            }
        }
        else if (visitor != null) {
            visitor.writeCount(this, 0);
        }
    }
}
