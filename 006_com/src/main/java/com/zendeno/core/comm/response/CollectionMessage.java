/*
 * Response that holds a collection and two flags, ordered and reversed, all fixed at construction.
 * It is neither blocking nor cacheable.
 */
package com.zendeno.core.comm.response;

import java.util.Collection;

public class CollectionMessage extends ProfilingData {
    private Collection items;
    private boolean ordered;
    private boolean reversed;

    public CollectionMessage(Collection items, boolean ordered, boolean reversed) {
        this.items = items;
        this.ordered = ordered;
        this.reversed = reversed;
    }

    public Collection getItems() {
        return items;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public boolean getOrdered() {
        return ordered;
    }

    public boolean getReversed() {
        return reversed;
    }
}
