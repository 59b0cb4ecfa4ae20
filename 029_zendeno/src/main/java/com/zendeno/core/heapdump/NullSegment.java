/*
 * Stands for a primitive array that has an index entry but no stored data; HeapDumpFile.loadItem
 * creates one when the stored one-based offset is zero. The constructor copies type, class, size
 * and counts from the HeapEntry and starts with length zero, data offset -1 and an empty value
 * list. Element reads return empty arrays or zero without touching the buffer, while readContent
 * and readRecord throw UnsupportedOperationException.
 */
package com.zendeno.core.heapdump;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.data.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Primitive array without stored data.
 */
public class NullSegment extends ArrayElement {

    public NullSegment(ClassLookup snapshot, HeapEntry entry) {
        super(snapshot);
        // marked and loaded start out true, and length 0 with dataOffset -1 records that there are
        // no elements to read.
        marked = true;
        dataOffset = -1;
        length = 0;
        loaded = true;
        values = new ArrayList<>(0);
        loadEntry(entry);
    }

    public void loadEntry(HeapEntry entry) {
        HeapItemType type = entry.getType();
        // Only primitive array types are accepted; any other type is rejected with its name as the
        // message.
        if (!type.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        setType(type);

        classDesc = entry.getClassDesc();
        // A null class descriptor leaves classId at its default.
        if (classDesc != null) {
            classId = classDesc.getClassId();
        }
        size = entry.getSize();
        slotCount = entry.getSlotCount();
        pointerCount = entry.getPointerCount();
        id = entry.getId();
    }

    @Override
    public long writeElements(AbstractBuffer buffer, AgentDataOutput collector, int offset, long id) throws IOException {
        // No elements exist, so nothing is written and zero is returned.
        return 0;
    }

    @Override
    public char[] readChars(AbstractBuffer buffer, int start, int end) {
        return new char[0];
    }

    @Override
    public byte[] readBytes(AbstractBuffer buffer, int length) {
        return new byte[0];
    }

    @Override
    protected void readContent(AbstractBuffer source, int length) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readRecord(AbstractHeapAnalysis snapshot, AbstractHeapAnalysis.VisitMode scope, ObjectVisitor dist,
        boolean initialSet, ObjectDispatcher.TypeHeader pathTree) throws IOException {
        throw new UnsupportedOperationException();
    }

}
