/*
 * Pairs a heap item with the type, id, size and depth held in an ObjectInfo that the entry owns,
 * and answers the Describable renderer, size and depth queries from that info. Instances come from
 * the constructors or are refilled in place through update, which returns the same object for
 * chaining. Equality and hash depend on both the target and the info.
 */
package com.zendeno.core.model;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.response.failure.Describable;
import java.io.IOException;

public class HeapEntry
        implements ObjectReadable, Describable, Duplicable {

    private HeapItem target;

    /**
     * Created eagerly so every constructor, including the empty one, can write into it with set or
     * copyFrom.
     */
    private ObjectInfo info = new ObjectInfo();

    public HeapEntry() {
    }

    public HeapEntry(HeapItem target, ReferenceType type, int depth) {
        this.target = target;
        // The id comes from the target's class descriptor and stays 0 when the target or its
        // descriptor is null; size always starts at 0 here.
        long id = 0L;
        if ((target != null) && (target.getClassDesc() != null)) {
            id = target.getClassDesc().getId();
        }
        info.set(type, id, 0L, depth);
    }

    public HeapEntry(ReferenceType type, long id, long size, int depth, HeapItem target) {
        info.set(type, id, size, depth);
        this.target = target;
    }

    /**
     * Overwrites the existing info rather than allocating a new one, so anyone holding the result
     * of getInfo sees the new values.
     */
    public HeapEntry update(ReferenceType type, long id, long size, int depth, HeapItem target) {
        info.set(type, id, size, depth);
        this.target = target;
        return this;
    }

    public HeapEntry update(ObjectInfo other, HeapItem target) {
        info.copyFrom(other);
        this.target = target;
        return this;
    }

    public HeapItem getTarget() {
        return target;
    }

    public ObjectInfo getInfo() {
        return info;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares this info and target; an update
        // on either one changes the info the other sees.
        return super.clone();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        HeapEntry heapEntry = (HeapEntry) o;

        if (target != null ? !target.equals(heapEntry.target) : heapEntry.target != null) {
            return false;
        }
        if (info != null ? !info.equals(heapEntry.info) : heapEntry.info != null) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        // Because info is mutable, calling update on an entry held in a hash-based collection
        // changes its hash.
        int result = target != null ? target.hashCode() : 0;
        result = 31 * result + (info != null ? info.hashCode() : 0);
        return result;
    }


    @Override
    public String toString() {
        // Appends ", hi: ", then the class name and a comma if the target has a descriptor, then
        // the target description; with no target only the info text is returned.
        return info.toString() + (target == null ? "" : new StringBuilder().append(", hi: ").append(target.getClassDesc() == null ? "" : new StringBuilder().append(target.getClassDesc().getName()).append(", ").toString()).append(target.getDescription()).toString());
    }

    @Override
    public ReferenceType getRenderer() {
        return info.getRenderer();
    }

    @Override
    public long getEstimatedSize() {
        return info.getEstimatedSize();
    }

    @Override
    public long getRetainedSize() {
        return info.getRetainedSize();
    }

    @Override
    public int getDepth() {
        return info.getDepth();
    }


    @Override
    public void readFrom(AgentEvent event, int idSize) throws IOException {
        // Entries are never populated from an agent stream; both read methods throw.
        throw new UnsupportedOperationException();
    }


    @Override
    public void readFrom(DataCursor dataCursor, int idSize)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean hasDetail() {
        return info.hasDetail();
    }

    public boolean isTruncated() {
        return info.isTruncated();
    }
}
