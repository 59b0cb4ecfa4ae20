package com.zendeno.core.analysis;

import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.comm.internal.SnapshotWriter;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapItem;

import java.io.IOException;

/**
 * The compact record of one object in the outgoing-reference file of a heap analysis: what the
 * walkers and inspections need to know about an object without reading it from the dump. The
 * analysis reuses one instance for every read; the copy constructor keeps one.
 */
public class HeapEntry implements HeapObject {
    private int index = -1;
    private long id;
    private FieldType type;
    private ClassInfo classDesc;
    private long allocationTime;
    private int instanceCount;
    private int staticCount;
    private long shallowSize;
    private boolean partial;

    public HeapEntry() {
    }

    public HeapEntry(HeapEntry source) {
        index = source.index;
        id = source.id;
        type = source.type;
        classDesc = source.classDesc;
        allocationTime = source.allocationTime;
        instanceCount = source.instanceCount;
        staticCount = source.staticCount;
        shallowSize = source.shallowSize;
        partial = source.partial;
    }

    /**
     * Layout: type id, class id (0 without class), object id, allocation marker, instance count,
     * static count, shallow size, and whether the object holds non-null references. The allocation
     * marker is the last marker that came before the object in the dump.
     */
    public static void write(HeapItem item, SnapshotWriter out, HeapAnalysis analysis, long marker) throws IOException {
        out.writeByte(item.getType().getId());
        ClassInfo classDesc = item.getClassDesc();
        out.writeLong(classDesc == null ? 0 : classDesc.getId());
        out.writeLong(item.getId());
        out.writeLong(marker);
        out.writeInt(item.getInstanceCount());
        out.writeInt(item.getStaticCount());
        out.writeLong(item.getShallowSize());
        out.writeBoolean(item.hasNonNullReferences());
    }

    /**
     * Reads the entry that write wrote for the object with the given index, at the reader's
     * position.
     */
    public void read(HeapAnalysis analysis, HeapDataReader in, int index) throws IOException {
        this.index = index;
        type = FieldType.fromId(in.readUnsignedByte());
        long classId = in.readLong();
        classDesc = classId == 0 ? null : analysis.getAllClasses().get(classId);
        id = in.readLong();
        allocationTime = in.readLong();
        instanceCount = in.readInt();
        staticCount = in.readInt();
        shallowSize = in.readLong();
        partial = in.readBoolean();
    }

    /**
     * The index of the object in the analysis, which createObject and readOutgoing take.
     */
    public int getObjectId() {
        return index;
    }

    public long getId() {
        return id;
    }

    public FieldType getType() {
        return type;
    }

    public ClassInfo getClassDesc() {
        return classDesc;
    }

    public long getAllocationTime() {
        return allocationTime;
    }

    public int getInstanceCount() {
        return instanceCount;
    }

    /**
     * The element count, but at most limit; for showing the first elements of an array.
     */
    public int getLimitedCount(int limit) {
        return Math.min(instanceCount, limit);
    }

    public int getStaticCount() {
        return staticCount;
    }

    public long getShallowSize() {
        return shallowSize;
    }

    /**
     * True when the object held non-null references when it was written.
     */
    public boolean isPartial() {
        return partial;
    }

    public String toString() {
        return "HeapEntry{index=" + index + ", type=" + type + ", id=" + id + "}";
    }
}
