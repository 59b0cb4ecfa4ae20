package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapItemDump;

/**
 * Wraps a single heap item with its links; the item is null when the request had no object.
 */
public class HeapItemResponse extends ProfilingData {
    private HeapItemDump item;

    public HeapItemResponse(HeapItemDump item) {
        this.item = item;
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
