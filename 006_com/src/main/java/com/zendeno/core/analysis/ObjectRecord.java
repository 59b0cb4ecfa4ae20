/*
 * Decodes the fixed header of one stored heap object, at the position the cache gives for its
 * index, and can write the same layout back out. After read, the record keeps the reader and the
 * offset just past the header. hasReferences and countReferences inspect the reference data found
 * there.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.serial.SerialWriter;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

public class ObjectRecord implements HeapObjectInfo {

    private HeapItemType kind;
    private HeapClassData classInfo;
    private long objectId;
    private int allocationTime;
    private int shallowSize;
    private int index;
    private long position;
    private HeapDataReader reader;

    public ObjectRecord(ObjectRecord src) {
        this.kind = src.kind;
        this.classInfo = src.classInfo;
        this.objectId = src.objectId;
        this.allocationTime = src.allocationTime;
        this.shallowSize = src.shallowSize;
        this.index = src.index;
        this.position = src.position;
        this.reader = src.reader;
    }

    public ObjectRecord() {
        // nothing
    }

    /**
     * The layout after the leading id is: kind byte, class id (mapped), object id only when
     * incremental, allocation time only when stacks are enabled, then shallow size. An index of -1
     * keeps the reader but returns null and leaves the other fields unchanged.
     */
    public HeapObjectInfo read(HeapAnalysis heap,
            HeapDataReader in, int index) throws IOException {
        reader = in;
        if (index == -1)
            return null;
        this.index = index;
        in.seek(heap.getCache().entryAt(index).getPosition() +
                heap.getObjectStore().getIdSize());
        kind = HeapItemType.fromCode(in.readByte());
        long rawClassId = heap.mapAddress(in.readId());
        classInfo = (HeapClassData)heap.getClassIndex().
                findClass(rawClassId);
        if (heap.isIncremental()) {
            objectId = in.readId();
        }
        if (heap.stacksEnabled()) {
            allocationTime = in.readInt();
        }
        shallowSize = in.readInt();
        position = in.getPosition();
        return this;
    }

    /**
     * Mirrors the layout that read decodes. The mapped address is written as a long for 8-byte ids
     * or as an int for 4-byte ids; any other id size writes no address.
     */
    static void write(HeapItemDump item, SerialWriter out,
            HeapAnalysis heap, long mappedAddress) throws IOException {
        if (heap.getObjectStore().getIdSize() == 8) {
            out.writeLong(mappedAddress);
        } else if (heap.getObjectStore().getIdSize() == 4) {
            out.writeInt((int)mappedAddress);
        }
        out.write(item.getKind().getCode());
        out.writeId(heap.unmapAddress(item.getClassId()));
        if (heap.isIncremental()) {
            out.writeId(item.getObjectId());
        }
        if (heap.stacksEnabled()) {
            out.writeInt(item.getAllocationTime());
        }
        out.writeInt(item.getShallowSize());
    }

    @Override
    public HeapItemType getKind() {
        return kind;
    }

    @Override
    public HeapClassData getClassInfo() {
        return classInfo;
    }

    @Override
    public long getObjectId() {
        return objectId;
    }

    @Override
    public int getAllocationTime() {
        return allocationTime;
    }

    @Override
    public int getShallowSize() {
        return shallowSize;
    }

    @Override
    public long getRetainedSize() {
        return index;
    }

    /**
     * A non-negative first int is a count. A negative one starts a list ended by -2, so the object
     * has references when the first entry is above -2.
     */
    public boolean hasReferences() {
        int size = reader.readIntAt(position);
        return size > 0 ||
                size < 0 && reader.readIntAt(position + 4) > -2;
    }

    /**
     * When the first int is negative, entries are 8 bytes apart if it is -2 and 4 bytes apart
     * otherwise. The index of the first -2 entry is returned, capped at max. Example: first int -1
     * with entries 7, 9, -2 returns 2.
     */
    public int countReferences(int max) {
        int size = reader.readIntAt(position);
        if (size >= 0) return size;
        for (int i = 0; i < max; i++) {
            if (size == -2) {
                if (reader.readIntAt(position + 4 + 8 * i) == -2) return i;
            } else {
                if (reader.readIntAt(position + 4 + 4 * i) == -2) return i;
            }
        }
        return max;
    }

    public int getIndex() {
        return index;
    }

}
