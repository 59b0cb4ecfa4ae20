/*
 * Base type for a span record from a heap dump, holding a reference kind, an offset, and start and
 * end addresses. write and read use the same field order: the int kind id, the offset, then start
 * and end. Addresses go through unmapAddress on write and mapAddress on read. Subclasses supply
 * process.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.ReferenceKind;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class HeapRecord {

    protected ReferenceKind type;
    protected long start;
    protected long end;
    protected long offset;

    public abstract void process(HeapAnalysis processor) throws IOException;

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public ReferenceKind getType() {
        return type;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void write(DataOutput dos, HeapAnalysis processor) throws IOException {
        dos.writeInt(this.type.getId());
        dos.writeLong(this.offset);
        dos.writeLong(processor.unmapAddress(this.start));
        dos.writeLong(processor.unmapAddress(this.end));
    }

    /**
     * Fills this instance in place and returns it, so the call can be chained onto a new instance.
     */
    public HeapRecord read(DataInput dis, HeapAnalysis processor) throws IOException {
        this.type = ReferenceKind.fromId(dis.readInt());
        this.offset = dis.readLong();
        this.start = processor.mapAddress(dis.readLong());
        this.end = processor.mapAddress(dis.readLong());
        return this;
    }

    /**
     * The result has kind INSTANCES, and its process always throws UnsupportedOperationException.
     */
    public static HeapRecord create(long offset) {
        HeapRecord ris = new UnsupportedHeapRecord();
        ris.type = ReferenceKind.INSTANCES;
        ris.offset = offset;
        return ris;
    }

}
