/*
 * Base for a record with a reference type, a start, an end and a file offset, which a subclass
 * applies to a HeapAnalysis. write and read serialize these four values, converting the offset
 * between physical and virtual form through the analysis.
 */
package com.zendeno.core.engine;

import com.zendeno.core.model.ReferenceType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class TelemetryRecord {
    protected ReferenceType type;
    protected long start;
    protected long end;
    protected long offset;

    public abstract void apply(HeapAnalysis analysis) throws IOException;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public ReferenceType getType() {
        return type;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void write(DataOutput output, HeapAnalysis analysis) throws IOException {
        // The layout is int type id, long start, long end, long virtual offset, and read takes
        // them in the same order. read returns this so calls can be chained.
        output.writeInt(type.getId());
        output.writeLong(start);
        output.writeLong(end);
        // The offset is written in virtual form and turned back with toPhysical on read, so both
        // sides need analyses with the same mapping.
        output.writeLong(analysis.toVirtual(offset));
    }

    public TelemetryRecord read(DataInput input, HeapAnalysis analysis) throws IOException {
        type = ReferenceType.forId(input.readInt());
        start = input.readLong();
        end = input.readLong();
        offset = analysis.toPhysical(input.readLong());
        return this;
    }
}
