/*
 * Response holding a list given at construction, whose first element can be read as a
 * HeapItemDump. It is neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.model.HeapItemDump;

import java.util.List;

public class ListResultMessage extends ProfilingData {
    private List items;

    public ListResultMessage(List items) {
        this.items = items;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public HeapItemDump getFirst() {
        // Needs a non-empty list whose first element is a HeapItemDump.
        return (HeapItemDump)items.get(0);
    }

    public List getItems() {
        return items;
    }
}
