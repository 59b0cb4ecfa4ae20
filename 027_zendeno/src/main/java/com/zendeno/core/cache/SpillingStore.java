/*
 * Holds longs in a store from StoreFactory.createStore until it contains threshold values, then
 * copies them into a store from createSpillStore and keeps using that one. Reads, writes, size,
 * iteration, close and dispose go to whichever store is current.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.collections.Compactable;

import java.io.IOException;

import net.sf.retrotranslator.runtime.java.io.Closeable_;
import net.sf.retrotranslator.runtime.java.io._Closeable;

public class SpillingStore extends LongStore implements Compactable, Closeable_
{
    private StoreBase delegate;
    private int capacity;
    private int threshold;


    public SpillingStore(int capacity_, int threshold_)
    {
        capacity = capacity_;
        threshold = threshold_;

        delegate = StoreFactory.createStore(capacity);
    }

    public LongIterator iterator()
    {
        return delegate.iterator();
    }

    public long get(int index)
    {
        return delegate.get(index);
    }

    public long set(int index,long value)
    {
        return delegate.set(index,value);
    }

    public boolean add(long value)
    {
        // Once the threshold is reached, the contents move to a spill store.
        if (delegate.size()==threshold) {
            // The check precedes each add, so with threshold 3 the fourth add copies three values
            // and then appends; afterwards size exceeds threshold, so no second copy happens.
            try {
                StoreBase spill = StoreFactory.createSpillStore(capacity, threshold);
                spill.addAll(delegate);

                delegate = spill;
            }
            catch ( IOException ioex ) {
                throw new RuntimeException(ioex);
            }
        }

        return delegate.add(value);
    }

    public void close() throws IOException
    {
        // _Closeable does the instanceof test and cast for the backported Closeable type; a
        // delegate that is not of that type is left open.
        if (_Closeable.executeInstanceOfInstruction(delegate))
            _Closeable.close(_Closeable.executeCheckCastInstruction(delegate));
    }

    public int size()
    {
        return delegate.size();
    }

    public void dispose()
    {
        // Only a Compactable delegate is disposed; any other is left as is.
        if (delegate instanceof Compactable)
            ((Compactable)delegate).dispose();
    }
}
