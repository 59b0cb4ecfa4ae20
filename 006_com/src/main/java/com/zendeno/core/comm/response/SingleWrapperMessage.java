/*
 * Response that holds one heap item given at construction. It is neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapItemDump;

public class SingleWrapperMessage extends ProfilingData {
    private HeapItemDump wrapped;

    public SingleWrapperMessage(HeapItemDump wrapped) {
        this.wrapped = wrapped;
    }

    public HeapItemDump getWrapped() {
        return wrapped;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
