package com.zendeno.core.heap2;

/**
 * Heap object reference for a class loader link; it adds only constructors.
 */
public class ClassLoaderRef extends HeapObjectRef {
    public ClassLoaderRef() {
    }

    public ClassLoaderRef(long objectId) {
        super(objectId);
    }
}
