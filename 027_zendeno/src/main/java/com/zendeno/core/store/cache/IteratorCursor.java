package com.zendeno.core.store.cache;

import com.zendeno.core.util.collections2.LongIterator;

import java.util.Iterator;

/**
 * Walks a list of boxed ids, such as the references of a heap object, as a cursor of longs.
 */
public class IteratorCursor implements LongIterator
{
    private final Iterator<?> ids;

    public IteratorCursor(Iterator<?> ids)
    {
        this.ids = ids;
    }

    public boolean hasNext()
    {
        return ids.hasNext();
    }

    public long next()
    {
        return ((Number) ids.next()).longValue();
    }

    public void remove()
    {
        ids.remove();
    }
}
