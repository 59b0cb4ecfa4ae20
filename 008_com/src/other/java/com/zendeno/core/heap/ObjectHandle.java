/*
 * Reads one object's index record into a reusable CallRecorder and then answers questions about
 * the reference list stored right after it. read locates the record through the index table, skips
 * the leading id, reads kind, class, optional thread, optional allocation time and shallow size,
 * and remembers where references start. hasReferences and firstRefIndex read from that offset
 * through the same reader.
 */
package com.zendeno.core.heap;

import com.zendeno.core.heap.io.HprofReader;
import com.zendeno.core.comm.internal.ProtocolOutputStream;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;

import java.io.IOException;

public class ObjectHandle implements CallRecorder {
    private TypeTag kind;
    private CallNodeData classRef;
    private long thread;
    private int allocationTime;
    private int shallowSize;
    private int index;

    private long refsOffset;
    private HprofReader reader;

    public ObjectHandle(ObjectHandle other) {
        this.kind = other.kind;
        this.classRef = other.classRef;
        this.thread = other.thread;
        this.allocationTime = other.allocationTime;
        this.shallowSize = other.shallowSize;
        this.index = other.index;
        this.refsOffset = other.refsOffset;
        this.reader = other.reader;
    }

    public ObjectHandle() {
    }

    public CallRecorder read(HeapAccess context, HprofReader reader, int pos) throws IOException {
        this.reader = reader;
        // With pos -1 only the reader is kept and null is returned; the other fields keep their
        // previous values.
        if (pos == -1) return null;

        this.index = pos;
        long entryOffset = context.getIndexTable().getEntry(pos).getOffset();
        // Skipping getIdSize bytes passes the object id that opens the record; thread and
        // allocation time are present only when the context reports them.
        reader.seek(entryOffset + context.getReader().getIdSize());
        this.kind = TypeTag.fromCode(reader.readByte());
        this.classRef = context.getClassMap().get(context.fromExternalId(reader.readId()));
        if (context.hasThreads()) {
            this.thread = reader.readId();
        }
        if (context.hasAllocationTimes()) {
            this.allocationTime = reader.readInt();
        }
        this.shallowSize = reader.readInt();
        this.refsOffset = reader.getPosition();
        return this;
    }

    /**
     * Writes the layout read expects: the id as long when ids are 8 bytes, else as int, then kind
     * code, external class id, optional thread and allocation time, and shallow size.
     */
    static void writeEntry(HeapItemDump result, ProtocolOutputStream out, HeapAccess context, long id) throws IOException {
        if (context.getReader().getIdSize() == 8) {
            out.writeLong(id);
        }
        else {
            out.writeInt((int) id);
        }
        out.write(result.getKind().getCode());
        out.writeId(context.toExternalId(result.getClassId()));
        if (context.hasThreads()) {
            out.writeId(result.getThread());
        }
        if (context.hasAllocationTimes()) {
            out.writeInt(result.getAllocationTime());
        }
        out.writeInt(result.getShallowSize());
    }

    @Override
    public TypeTag getKind() {
        return kind;
    }

    @Override
    public CallNodeData getClassRef() {
        return classRef;
    }

    @Override
    public long getThread() {
        return thread;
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
    public long getIndex() {
        return index;
    }

    public boolean hasReferences() {
        int firstRef = reader.readIntAt(refsOffset);
        // True when the first int is positive, or when it is negative and the following int is
        // greater than -2.
        return firstRef > 0 || (firstRef < 0 && reader.readIntAt(refsOffset + 4) > -2);
    }

    /**
     * A non-negative first int is returned as is. Otherwise -2 selects 8-byte slots and any other
     * negative value 4-byte slots, and the index of the first slot holding -2 is returned, or
     * references if none does. Example: first int -1 with slots 5 and -2 returns 1.
     */
    public int firstRefIndex(int references) {
        int firstRef = reader.readIntAt(refsOffset);
        if (firstRef >= 0) {
            return firstRef;
        }
        for (int i = 0; i < references; i++) {
            if (firstRef == -2) {
                if (reader.readIntAt(refsOffset + 4 + 8 * i) == -2) return i;
            }
            else {
                if (reader.readIntAt(refsOffset + 4 + 4 * i) == -2) return i;
            }
        }
        return references;
    }

    public int getPosition() {
        return index;
    }
}
