/*
 * Primitive array read from HeapDumpFile's primitive reader, which loadItem positions at the
 * array's record: a four-byte element count followed by the elements. The constructor stores the
 * start position and reads the count. Later reads use the stored buffer, not the buffer argument,
 * and seek back to dataOffset first because the reader is shared. The class descriptor is looked
 * up from the heap analysis by array type.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.e.heapdump.PrimitiveArrayDump;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.data.ClassLookup;

import java.io.IOException;

public class ObjectSegment extends PrimitiveArrayDump {

    private final AbstractBuffer buffer;

    public ObjectSegment(ClassLookup snapshot, HeapEntry entry, AbstractBuffer buffer, AbstractHeapAnalysis heapAnalysis)
        throws IOException {
        this.snapshot = snapshot;

        HeapItemType type = entry.getType();
        if (!type.isPrimitiveArray()) {
            throw new IllegalArgumentException(String.valueOf(type));
        }
        setType(type);

        marked = true;

        dataOffset = buffer.getPosition();
        // Reading the count advances the shared buffer past it, which elementOffset accounts for
        // by adding 4.
        length = buffer.readInt();

        this.buffer = buffer;

        // Assumes the analysis has a descriptor for every primitive array type, since classId is
        // read from it without a null check.
        classDesc = heapAnalysis.getClassDescFor(type);
        classId = classDesc.getClassId();
    }

    @Override
    protected AbstractBuffer prepareStream(AbstractBuffer buffer) {
        // Always the buffer captured at construction; the argument is ignored.
        return this.buffer;
    }

    @Override
    protected long elementOffset(AbstractBuffer buffer, int index) {
        // skip the four-byte length at the start
        return dataOffset + 4 + index * (long) getElementSize(buffer);
    }

    @Override
    protected void readContent(AbstractBuffer buffer, int length) throws IOException {
        HeapItemType type = getType();
        marked = true;
        readElements(this.buffer, type);
    }

    @Override
    protected void seekToData(AbstractBuffer buffer) {
        // Returns the shared reader to the start of this array's record, which is the count before
        // the elements.
        this.buffer.setPosition(dataOffset);
    }

}
