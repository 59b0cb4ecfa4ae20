package com.zendeno.core.heap2;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Groups heap objects under a primary member, and every HeapObject2 query except writeTo is
 * answered by that primary. addMember keeps the member with the lowest order as primary and keeps
 * all the others, former primaries included, in others. equals and hashCode compare type, depth
 * and the incoming references found with this group's key visitor, so those references are
 * recomputed on each call.
 */
public class ObjectGroup implements HeapObject2 {

    private HeapObject2 primary;
    private ChunkVisitor key;
    /**
     * Every member except the current primary, in the order they were added or displaced.
     */
    private List<HeapObject2> others = new ArrayList<HeapObject2>();

    public ObjectGroup(HeapObject2 primary, ChunkVisitor key) {
        this.primary = primary;
        this.key = key;
    }

    public HeapObject2 getPrimary() {
        return primary;
    }

    /**
     * On equal order the current primary stays. Example: primary order 5, adding order 3 makes it
     * primary and moves the old one into others.
     */
    public void addMember(HeapObject2 other) {
        if (other.getOrder() < primary.getOrder()) {
            others.add( primary );
            primary  = other;
        }
        else {
            others.add( other );
        }
    }

    public List<HeapObject2> getOthers() {
        return others;
    }

    @Override
    public ChunkContext getType() {
        return primary.getType();
    }

    @Override
    public long getOrder() {
        return primary.getOrder();
    }

    @Override
    public long getSize() {
        return primary.getSize();
    }

    @Override
    public long getRetainedSize() {
        return primary.getRetainedSize();
    }

    @Override
    public long getShallowSize() {
        return primary.getShallowSize();
    }

    @Override
    public String getName() {
        return primary.getName();
    }

    @Override
    public int getDepth() {
        return primary.getDepth();
    }

    @Override
    public long getCount() {
        return primary.getCount();
    }

    @Override
    public long getOffset() {
        return primary.getOffset();
    }

    @Override
    public long getIndex() {
        return primary.getIndex();
    }

    @Override
    public boolean isArray() {
        return primary.isArray();
    }

    @Override
    public List<HeapReference> getIncoming(ChunkVisitor visitor) {
        return primary.getIncoming( visitor );
    }

    @Override
    public List<HeapReference> getOutgoing(ChunkVisitor visitor) {
        return primary.getOutgoing( visitor );
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        // Groups cannot be serialized; this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public long getAddressAt(long offset) {
        return primary.getSize();
    }

    @Override
    public boolean isRoot() {
        return primary.isRoot();
    }

    @Override
    public boolean isLeaf() {
        return primary.isLeaf();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        ObjectGroup that = (ObjectGroup) other;
        // The key used is always this group's own key, for both sides, so equality depends on the
        // visitor that the receiving group holds.
        return that.getType() == getType() && that.getDepth() == getDepth() && that.getIncoming(key).equals(getIncoming(key));
    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals, so equal groups get the same hash.
        return Objects.hash( getType(), getDepth(), getIncoming(key) );
    }
}
