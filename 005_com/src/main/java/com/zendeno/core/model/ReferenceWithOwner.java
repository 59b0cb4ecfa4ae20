/*
 * Heap entry that also carries an owner item; the copy constructor copies renderer, sizes, depth
 * and target from another entry, while the first constructor leaves owner null until setOwner.
 */
package com.zendeno.core.model;

public class ReferenceWithOwner extends HeapEntry {
    private HeapItem owner;

    public ReferenceWithOwner(HeapItem renderer, ReferenceType referenceType, int depth) {
        super(renderer, referenceType, depth);
    }

    public ReferenceWithOwner(HeapEntry p, HeapItem owner) {
        super(p.getRenderer(), p.getEstimatedSize(), p.getRetainedSize(), p.getDepth(), p.getTarget());
        this.owner = owner;
    }

    public void setOwner(HeapItem owner) {
        this.owner = owner;
    }

    public HeapItem getOwner() {
        return owner;
    }
}
