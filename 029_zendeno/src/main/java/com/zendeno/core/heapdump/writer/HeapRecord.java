/*
 * Reusable holder for one fixed-layout record header. read fills it from a buffer at the current
 * position, write emits the same layout for a HeapItem, and sizeOf gives its byte count. The three
 * must agree field by field: an int when the analysis is loaded, an int when it is stored, a class
 * id for object arrays, instances and classes, and an encoded size for every type except
 * instances, which take their size from the class record.
 */
package com.zendeno.core.heapdump.writer;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.memory.IdEncoder;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.DataOutput;
import java.io.IOException;

public class HeapRecord implements HeapEntry {

    private HeapItemType type;
    private ClassRecord classDesc;
    private int instanceId;
    private int stackTraceId;
    private long size;
    private int index;
    private boolean withData;
    private AbstractBuffer input;

    public HeapRecord(HeapItemType type) {
        this.type = type;
    }

    /**
     * Reads fields in the same order that write emits them. For index -1 it returns null without
     * reading, but withData and input are already updated. When the analysis is not loaded, the
     * first field is not in the buffer and getMarkedValue supplies it.
     */
    HeapEntry read(AbstractHeapAnalysis analysis, AbstractBuffer input, int index, boolean withData) throws IOException {
        this.withData = withData;
        this.input = input;
        if (index == -1) {
            return null;
        }
        this.index = index;
        instanceId = analysis.isLoaded() ? input.readInt() : analysis.getMarkedValue();
        if (analysis.isStored()) {
            stackTraceId = input.readInt();
        }
        int classId = 0;
        // Only these three types carry a class id; other types get their class record from the
        // type itself.
        if (type == HeapItemType.OBJECT_ARRAY || type == HeapItemType.INSTANCE || type == HeapItemType.CLASS) {
            classId = input.readInt();
            classDesc = analysis.getClassRecordById(classId);
        } else {
            classDesc = analysis.getClassDescFor(type);
        }
        if (type == HeapItemType.INSTANCE) {
            if (classDesc != null) {
                size = classDesc.getInstanceSize();
            } else {
                System.err.println("ERROR: no class desc for id " + classId);
                // Fallback size when no class record matches the id. Instances have no size field
                // in the buffer, so nothing more is read.
                size = 24;
            }
        } else {
            // Non-instance sizes are stored as an int produced by IdEncoder with the pointer size,
            // and are converted back to a long here.
            size = IdEncoder.convert(input.readInt(), AbstractHeapAnalysis.pointerSize);
        }
        return this;
    }

    static void write(HeapItem item, DataOutput out, AbstractHeapAnalysis analysis) throws IOException {
        if (analysis.isLoaded()) {
            out.writeInt(item.getPointerCount());
        }
        if (analysis.isStored()) {
            out.writeInt(item.getSlotCount());
        }
        HeapItemType type = item.getType();
        if (type == HeapItemType.OBJECT_ARRAY || type == HeapItemType.INSTANCE || type == HeapItemType.CLASS) {
            out.writeInt(analysis.getIdentityId(item.getClassDesc()));
        }
        if (type != HeapItemType.INSTANCE) {
            out.writeInt(IdEncoder.convert(item.getSize(), AbstractHeapAnalysis.pointerSize));
        }
    }

    /**
     * Example: when loaded and stored, INSTANCE gives 4+4+4 = 12 bytes and OBJECT_ARRAY gives 16;
     * with neither flag, a primitive array type gives 4.
     */
    public static int sizeOf(AbstractHeapAnalysis analysis, HeapItemType type) {
        int size = 0;
        size += analysis.isLoaded() ? 4 : 0;
        size += analysis.isStored() ? 4 : 0;
        if (type == HeapItemType.OBJECT_ARRAY || type == HeapItemType.INSTANCE || type == HeapItemType.CLASS) {
            size += 4;
        }
        if (type != HeapItemType.INSTANCE) {
            size += 4;
        }
        return size;
    }

    @Override
    public HeapItemType getType() {
        return this.type;
    }

    @Override
    public ClassRecord getClassDesc() {
        return classDesc;
    }

    @Override
    public int getPointerCount() {
        return instanceId;
    }

    @Override
    public int getSlotCount() {
        return stackTraceId;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getIndex() {
        return index;
    }

    /**
     * Asks the buffer's context for the size recorded at this index; needs a prior read so that
     * input is set.
     */
    public int getSlot() {
        return input.getContext().getRecordSize(index);
    }

    public int getPosition() {
        return index;
    }

    /**
     * Returns the withData flag from the last read, which RecordFile takes from the ref table
     * entry in temp-store mode.
     */
    @Override
    public boolean isWeak() {
        return withData;
    }

}
