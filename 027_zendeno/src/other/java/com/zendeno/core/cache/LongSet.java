/*
 * Long-valued set over a LongSetCore that holds ints: each value is cast to int, so only its low
 * 32 bits are kept and values differing only above them are one element. The constructors either
 * build a LongHashSet or wrap a given core, and the iterator adapts the core's cursor to
 * LongIterator.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.LongCursorCore;
import com.zendeno.core.collections.api.LongSource;
import com.zendeno.core.collections.api.hash.HashConstants;
import com.zendeno.core.collections.api.set.LongHashSet;
import com.zendeno.core.collections.api.set.LongSetBase;
import com.zendeno.core.collections.api.set.LongSetCore;

import java.util.Collection;

public class LongSet extends LongSetBase
{
    private final LongSetCore set;


    public LongSet()
    {
        this.set = new LongHashSet();
    }


    public LongSet(LongSetCore set_)
    {
        // Keeps the given core itself, so changes made through either object show in both.
        set = set_;
    }


    public LongSet(Collection<Long> collection)
    {
        this();

        // Each Long is unboxed, so a null element throws NullPointerException.
        for (Long value : collection)
            add(value);
    }


    public LongSet(LongSource source)
    {
        this();

        addAll(source);
    }


    public LongSet(int size,int limit)
    {
        set = new LongHashSet(HashConstants.DEFAULT,size,0.75,limit);
    }


    public boolean add(long value)
    {
        // Adding 5 and then 0x100000005L stores the single element 5.
        return set.add((int)value);
    }


    public void clear()
    {
        set.clear();
    }


    public boolean contains(long value)
    {
        return set.contains((int)value);
    }


    public LongIterator iterator()
    {
        final LongCursorCore cursor = set.iterator();

        return new LongIterator()
        {
            public boolean hasNext()
            {
                return cursor.hasNext();
            }


            public long next()
            {
                return cursor.next();
            }


            public void remove()
            {
                cursor.remove();
            }
        };
    }


    public boolean remove(long value)
    {
        return set.remove((int)value);
    }


    public int size()
    {
        return set.size();
    }

    public void trim()
    {
    	set.trim();
    }
}
