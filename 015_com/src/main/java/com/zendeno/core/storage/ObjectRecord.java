/*
 * A base record holding a value type, an id and first and last reference positions, with a fixed
 * binary layout: an int type code, the long id, then the two references as longs. References are
 * converted to persistent ids through the heap when written and converted back when read, so the
 * same kind of heap mapping must be used on both sides; the id is stored as it is. Subclasses
 * supply attach.
 */
package com.zendeno.core.storage;

import com.zendeno.core.heap.ValueType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class ObjectRecord {
    protected ValueType kind;
    protected long id;
    protected long firstRef;
    protected long lastRef;

    public abstract void attach(HeapSnapshot heap) throws IOException;

    public long getLastRef() {
        return lastRef;
    }

    public void setLastRef(long lastRef) {
        this.lastRef = lastRef;
    }

    public ValueType getKind() {
        return kind;
    }

    public void setFirstRef(long firstRef) {
        this.firstRef = firstRef;
    }

    public long getFirstRef() {
        return firstRef;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void write(DataOutput out, HeapSnapshot heap) throws IOException {
        out.writeInt(kind.getCode());
        out.writeLong(id);
        out.writeLong(heap.toPersistentId(firstRef));
        out.writeLong(heap.toPersistentId(lastRef));
    }

    /**
     * Reads the fields in exactly the order write emits them and returns this, so a new record can
     * be read in one expression.
     */
    public ObjectRecord read(DataInput in, HeapSnapshot heap) throws IOException {
        kind = ValueType.forCode(in.readInt());
        id = in.readLong();
        firstRef = heap.fromPersistentId(in.readLong());
        lastRef = heap.fromPersistentId(in.readLong());
        return this;
    }
}
