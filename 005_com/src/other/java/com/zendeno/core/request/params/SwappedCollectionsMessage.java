/*
 * Holds two HeapItem collections under a Query type. getSecond is declared before getFirst, but
 * each returns the field of its own name.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.HeapItem;

import java.util.Collection;

public class SwappedCollectionsMessage extends Query
{

    private final Collection<HeapItem> first;
    private final Collection<HeapItem> second;

    public SwappedCollectionsMessage(int type, Collection<HeapItem> first, Collection<HeapItem> second)
    {
        super(type);
        this.first = first;
        this.second = second;
    }

    public Collection<HeapItem> getSecond()
    {
        return second;
    }

    public Collection<HeapItem> getFirst()
    {
        return first;
    }
}
