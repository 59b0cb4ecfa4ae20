package com.zendeno.core.store.cache;

import com.zendeno.core.util.collections2.LongIterator;

/**
 * Hands out one reusable cursor over a single id, for visitors that expand an array pseudo
 * reference into just the object they are looking at. The cursor is restarted on each call, so a
 * cursor from an earlier call is reset by the next one.
 */
public class IdCache
{
    private long id;
    private boolean pending;

    private final LongIterator cursor = new LongIterator()
    {
        public boolean hasNext()
        {
            return pending;
        }

        public long next()
        {
            if (!pending)
                throw new java.util.NoSuchElementException();
            pending = false;
            return id;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * A cursor that yields id once.
     */
    public LongIterator referrersOf(long id)
    {
        this.id = id;
        this.pending = true;
        return cursor;
    }
}
