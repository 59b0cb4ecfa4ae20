/*
 * Base for heap statistics that wraps one ClassRecord and answers identity, kind and naming from
 * it, with equality and hashing delegated to that record.
 */
package com.zendeno.core.heap2;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.core.data.ClassLookup;

public class HeapItem2 {
    protected ClassRecord heap;

    public HeapItem2(ClassRecord heap) {
        this.heap = heap;
    }

    public ClassRecord getHeap() {
        return heap;
    }

    public long getObjectId() {
        return heap.getClassId();
    }

    public HeapItemType getKind() {
        return heap.getInstanceType();
    }

    public Descriptor getDescriptor(Connection connection) {
        return heap;
    }

    /**
     * Arrays use the record's array-style name and other kinds use its display name; the lookup
     * argument is not used.
     */
    public String getName(ClassLookup classLookup) {
        if (heap.getInstanceType().isArray())
            return heap.getArrayJavaName();
        else
            return heap.getDisplayName();
    }

    public boolean equals(Object obj) {
        if (obj instanceof HeapItem2) {
            return ((HeapItem2) obj).heap.equals(heap);
        } else {
            return false;
        }
    }

    public int hashCode() {
        return heap.hashCode();
    }

    /**
     * && binds tighter than ||, so two kinds are included: instances not named java.lang.Class,
     * and object arrays whose id the lookup knows.
     */
    public boolean isIncluded(ClassLookup classLookup) {
        return getKind() == HeapItemType.INSTANCE && !getName(classLookup).equals("java.lang.Class") ||
               getKind() == HeapItemType.OBJECT_ARRAY && classLookup.getClassDesc(getObjectId()) != null;
    }
}
