/*
 * Holds two collections of HeapItem under a Query type, both final and kept by reference; getFirst
 * and getSecond return them in constructor order.
 */
package com.zendeno.core.request.params;

import com.zendeno.core.model.HeapItem;

import java.util.Collection;

public class ItemCollectionsMessage extends Query
{

    private final Collection<HeapItem> first;
    private final Collection<HeapItem> second;

    public ItemCollectionsMessage(int type, Collection<HeapItem> first, Collection<HeapItem> second)
    {
        super(type);
        this.first = first;
        this.second = second;
    }

    public Collection<HeapItem> getFirst()
    {
        return first;
    }

    public Collection<HeapItem> getSecond()
    {
        return second;
    }

}
