/*
 * Builds an in-memory instance view from a HeapRecord. The short constructor copies only the
 * header and leaves the object without data. The long constructor also fills values: one entry per
 * declared field, where each object field starts as a no-id marker and is then overwritten with
 * the referenced object index found by scanRecord. Because the content is held in values, the
 * buffer-reading overrides throw instead of reading. isPlaceholder reports whether the record had,
 * or was found to have, references.
 */
package com.zendeno.core.e.store;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.InstanceDump;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.data.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class EagerObjectArray extends InstanceDump {
    private boolean populated;

    public EagerObjectArray(ClassLookup classLookup, HeapRecord heapRecord) {
        super(classLookup);

        initFrom(heapRecord);

        // The header-only variant decides populated from the record's slot value without scanning
        // it.
        populated = heapRecord.getSlot() > 0;
    }

    private void initFrom(HeapRecord heapRecord) {
        classId = heapRecord.getClassDesc().getClassId();
        type = heapRecord.getType();
        size = heapRecord.getSize();
        slotCount = heapRecord.getSlotCount();
        pointerCount = heapRecord.getPointerCount();

        setWeak(heapRecord.isWeak());

        id = heapRecord.getIndex();

        // Starts as no-data; the full constructor clears this only after values is filled.
        setNoData(true);
    }

    public EagerObjectArray(final ClassLookup classLookup, HeapRecord heapRecord, AbstractHeapAnalysis heap, HeapItem heapItem) throws IOException {
        super(classLookup);

        initFrom(heapRecord);

        final ArrayList<FieldInfo> fields = heapRecord.getClassDesc().getAllFields();

        if (fields != null) {
            int size = fields.size();
            values.ensureCapacity(size);

            AbstractBuffer buffer = heap.getHeapReader();

            // Primitive fields take their value from heapItem at the same position, or null
            // without it. This keeps every field index valid before the scan writes reference
            // indices by position.
            for (int i = 0; i < size; i++) {
                if (fields.get(i).isObjectType()) {
                    values.add(AbstractHeapAnalysis.NO_ID_LONG);
                } else if (heapItem != null) {
                    values.add(heapItem.getValues(buffer).get(i));
                } else {
                    values.add(null);
                }
            }
        }

        populated = false;

        heap.scanRecord(heapRecord.getPosition(), new RecordVisitor() {
            @Override
            public boolean visitReference(int objectIndex, int index, boolean z) throws IOException {
                // Without a field list, references are appended in visit order. With one, each
                // goes to its slot index, which must be below the field count.
                if (fields == null) {
                    values.add((long) objectIndex);
                } else {
                    values.set(index, (long) objectIndex);
                }

                populated = true;

                return true;
            }
        });

        if (heapItem != null) {
            marked = true;
        }

        loaded = true;
        setNoData(false);
    }

    @Override
    protected void visitFields(ObjectVisitor recordBuffer, AbstractBuffer abstractBuffer) throws IOException {
        // Throws because contents are filled in the constructor, not read from a buffer.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void readContent(AbstractBuffer abstractBuffer, int i) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPlaceholder() {
        return populated;
    }
}
