/*
 * Long store kept in memory in a SparseStore of ints; every accessor delegates to it, and values
 * written through set or setAt are cast to int.
 */
package com.zendeno.core.cache;

import com.zendeno.core.collections.api.store.ArrayStore;
import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.SparseStore;

public class MemoryLongStore extends LongStore
{
    private ArrayStore store = new SparseStore();


    public long get(int index)
    {
        return store.get(index);
    }

    public long set(int index, long element)
    {
        // Only the low 32 bits survive: 0x100000002L reads back as 2.
        return store.set(index, (int)element);
    }


    public int size()
    {
        return store.size();
    }


    public void clear()
    {
        store.clear();
    }


    public long getAt(int index)
    {
        return store.getAt(index);
    }


    public void setAt(int index, long value)
    {
        store.setAt(index, (int)value);
    }


    public void trim()
    {
    	store.trim();
    }
}
