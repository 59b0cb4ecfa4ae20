/*
 * A key built from a reference type, an object id, an address and a depth, with value equality
 * over all four fields. The assign method changes all four in place, so one instance can be
 * refilled and reused. toFilter turns the key into a NamedReference for a given analysis.
 */
package com.zendeno.core.aggregation;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.snapshot.heap.graph.AggregateKey;

public class NodeHeader implements AggregateKey {

    private ReferenceType type;

    private long objectId;
    private long address;

    private int depth;

    public NodeHeader(ReferenceType type,
                      long objectId,
                      long address,
                      int depth) {
        this.type = type;
        this.objectId = objectId;
        this.address = address;
        this.depth = depth;
    }

    /**
     * Leaves the type null and the numbers at zero until assign is called.
     */
    public NodeHeader() {
    }

    public NodeHeader(AggregateKey key) {
        this(key.getType(), key.getObjectId(), key.getAddress(), key.getDepth());
    }

    /**
     * Changes every field that equals and hashCode read, so an instance must not be changed while
     * it is held as a key in a hash-based collection.
     */
    public void assign(ReferenceType type,
                       long objectId,
                       long address,
                       int depth) {
        this.type = type;
        this.objectId = objectId;
        this.address = address;
        this.depth = depth;
    }

    @Override
    public ReferenceType getType() {
        return type;
    }

    @Override
    public long getObjectId() {
        return objectId;
    }

    @Override
    public long getAddress() {
        return address;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeHeader)) {
            return false;
        }

        NodeHeader that = (NodeHeader)o;

        if (objectId != that.objectId) {
            return false;
        }
        if (address != that.address) {
            return false;
        }
        if (depth != that.depth) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (int) (objectId ^ (objectId >>> 32));
        result = 31 * result + (int) (address ^ (address >>> 32));
        result = 31 * result + depth;
        return result;
    }

    /**
     * The address is not passed to resolve, so keys that differ only by address give the same
     * lookup.
     */
    public NamedReference toFilter(HeapAnalysis analysis) {
        return NamedReference.resolve(analysis.getItems(), type, objectId, depth);
    }
}
