/*
 * Builds an array view from a HeapRecord in one of two ways. The scanning constructor copies every
 * referenced object index into a list capped at 10000 entries. The flag constructor copies only
 * the header, sets length from the record's slot value for object arrays, and marks the content
 * either loaded or without data. Every buffer-based read and write override throws, so callers
 * must rely on the values and length set here. isPlaceholder is true whenever length is positive.
 */
package com.zendeno.core.e.store;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.util.collections.BoundedList;

import java.io.IOException;

public class LazyObjectArray extends ArrayElement {
    protected LazyObjectArray(ClassLookup lookup, HeapRecord heapRecord) {
        super(lookup);

        // A record without a class descriptor gets class id 0 rather than failing.
        classId = heapRecord.getClassDesc() == null ? 0L : heapRecord.getClassDesc().getClassId();
        type = heapRecord.getType();
        size = heapRecord.getSize();
        slotCount = heapRecord.getSlotCount();
        pointerCount = heapRecord.getPointerCount();
        id = heapRecord.getIndex();

        setWeak(heapRecord.isWeak());
    }

    public LazyObjectArray(ClassLookup lookup, HeapRecord heapRecord, AbstractHeapAnalysis heap) throws IOException {
        this(lookup, heapRecord);

        this.values = new BoundedList<>(10000);

        try {
            heap.scanRecord(heapRecord.getPosition(), new RecordVisitor() {
                @Override
                public boolean visitReference(int i, int i2, boolean z) throws IOException {
                    // Only references reported by the scan are added, so length counts visited
                    // references, not array slots.
                    values.add((long) i);
                    return true;
                }
            });
        } catch (BoundedList.OverflowException e) {
            this.values.clear();
            this.values.add("more elements");
        }

        length = this.values.size();

        loaded = true;
        setNoData(false);
    }

    public LazyObjectArray(ClassLookup lookup, HeapRecord heapRecord, boolean z) {
        this(lookup, heapRecord);

        // Only object arrays take length from the slot value; other types keep the default.
        if (type == HeapItemType.OBJECT_ARRAY) {
            length = heapRecord.getSlot();
        }

        // A primitive array with z false counts as loaded with no element data. Any other
        // combination is marked as having no data.
        if (!z && type.isPrimitiveArray()) {
            loaded = true;
        } else {
            setNoData(true);
        }
    }

    @Override
    protected void readContent(AbstractBuffer abstractBuffer, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long writeElements(AbstractBuffer abstractBuffer, AgentDataOutput agentDataOutput, int i, long j) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] readBytes(AbstractBuffer abstractBuffer, int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public char[] readChars(AbstractBuffer abstractBuffer, int i, int i2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readRecord(AbstractHeapAnalysis abstractHeapAnalysis, AbstractHeapAnalysis.VisitMode scope, ObjectVisitor recordBuffer, boolean z, ObjectDispatcher.TypeHeader listener) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPlaceholder() {
        // True for any array with at least one counted element or slot, including the overflow
        // case where length is 1.
        return length > 0;
    }
}
