/*
 * Holds one record with a type, a timestamp, a flag, an index, a depth, three id-valued fields and
 * two id arrays, and can be filled from either of two wire forms. The DataReader form reads the
 * type as a byte and reads each array as ids that are each preceded by true, ending at false. It
 * collects those ids in a static buffer and copies them out. The DataInput form reads the type as
 * an int and reads each array as a length followed by longs, passing every id through
 * ReadContext.mapId. writeTo(DataOutput) writes the same layout that the DataInput reader expects,
 * with the ids left as stored.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.engine.ReadContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class HeapSnapshotRecord implements Streamable {
    private ThreadState2 type;
    private long timestamp;
    private boolean flag;
    private int index;
    private long startTime;
    private int depth;
    private long endTime;
    private long gcCount;
    private long[] refs;
    private long[] backRefs;

    /**
     * One buffer is shared by every instance; readFrom copies it into a fresh array after each
     * fill, so refs and backRefs never point at the buffer or at each other.
     */
    private static LongArrayList buffer = new LongArrayList();

    public void readFrom(DataReader r) throws IOException {
        type = ThreadState2.fromId(r.readByte());
        timestamp = r.readLong();
        flag = r.readBoolean();
        index = r.readInt();
        startTime = r.readId();
        depth = r.readInt();
        endTime = r.readId();
        gcCount = r.readId();

        // Order matters: the refs sequence comes before the backRefs sequence in the stream. For
        // example, true, id, true, id, false yields a two-element refs array.
        fillBuffer(r);
        refs = buffer.toArray();
        fillBuffer(r);
        backRefs = buffer.toArray();
    }

    // reads ids into the shared buffer while each is preceded by a true flag
    private static void fillBuffer(DataReader r) throws IOException {
        buffer.clear();
        while (r.readBoolean())
            buffer.add(r.readId());
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ThreadState2 getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getIndex() {
        return index;
    }

    public Long getStartTime() {
        return _Long.valueOf(startTime);
    }

    public Long getEndTime() {
        return _Long.valueOf(endTime);
    }

    public Long getGcCount() {
        return _Long.valueOf(gcCount);
    }

    public long[] getRefs() {
        return refs;
    }

    public long[] getBackRefs() {
        return backRefs;
    }

    /**
     * Equality looks only at timestamp and index; two records with different refs or types are
     * still equal if those two match.
     */
    public boolean equals(Object obj) {
        HeapSnapshotRecord other = (HeapSnapshotRecord) obj;
        return timestamp == other.timestamp
                && index == other.index;
    }

    public void readFrom(DataInput is, ReadContext r, int ver) throws IOException {
        // A null stream leaves every field at its current value.
        if (is == null) return;
        type = ThreadState2.fromId(is.readInt());
        timestamp = is.readLong();
        flag = is.readBoolean();
        index = is.readInt();
        startTime = r.mapId(is.readLong());
        depth = is.readInt();
        endTime = r.mapId(is.readLong());
        gcCount = r.mapId(is.readLong());
        refs = readLongArray(is, r);
        backRefs = readLongArray(is, r);
    }

    /**
     * The length comes before the elements; a length of 0 yields an empty array.
     */
    private long[] readLongArray(DataInput is, ReadContext r) throws IOException {
        final int length = is.readInt();
        final long result[] = new long[length];
        for (int i = 0; i < length; i++) {
            result[i] = r.mapId(is.readLong());
        }
        return result;
    }

    /**
     * Ids are written as stored, so a record read through the DataInput form writes back its
     * already mapped ids.
     */
    public void writeTo(DataOutput os) throws IOException {
        os.writeInt(type.getTypeId());
        os.writeLong(timestamp);
        os.writeBoolean(flag);
        os.writeInt(index);
        os.writeLong(startTime);
        os.writeInt(depth);
        os.writeLong(endTime);
        os.writeLong(gcCount);
        writeLongArray(refs, os);
        writeLongArray(backRefs, os);
    }

    private void writeLongArray(long[] refs, DataOutput os) throws IOException {
        os.writeInt(refs.length);
        for (long ref : refs) {
            os.writeLong(ref);
        }
    }
}
