/*
 * Adapts an ObjectMapCore, whose keys are ints, to the long-keyed LongObjectMapBase API by casting
 * each key to int. Values pass through unchanged and come back with an unchecked cast to T. Entry
 * iteration forwards every call to the core's entry cursor.
 */
package com.zendeno.core.cache;

import com.zendeno.core.collections.api.map.LongObjectMapBase;
import com.zendeno.core.collections.api.map.ObjectCursor;
import com.zendeno.core.collections.api.map.ObjectEntryCursor;
import com.zendeno.core.collections.api.map.ObjectMapCore;
import com.zendeno.core.collections.api.set.LongSetView;

import java.util.Collection;

public class LongObjectMap<T> extends LongObjectMapBase<T>
{
    private ObjectMapCore map = new ObjectMapCore();


    public LongObjectMap()
    {
    }


    public void clear()
    {
        map.clear();
    }


    public boolean containsKey(long key)
    {
        // The cast keeps only the low 32 bits, so keys 1 and 0x100000001L address the same entry.
        return map.containsKey((int)key);
    }


    public boolean containsValue(Object value)
    {
        return map.containsValue(value);
    }


    public ObjectCursor<T> entrySet()
    {
        final ObjectEntryCursor cursor = map.entryCursor();

        return new ObjectCursor<T>()
        {
            public boolean hasNext()
            {
                return cursor.hasNext();
            }


            public void next()
            {
                cursor.next();
            }


            public void remove()
            {
                cursor.remove();
            }


            public long key()
            {
                return cursor.key();
            }


            public T value()
            {
                return (T)cursor.value();
            }
        };
    }


    public T get(long key)
    {
        return (T)map.get((int)key);
    }


    public  LongSetView keySet()
    {
        // The core's key set is wrapped, not copied, in a LongSet.
        return new LongSet(map.keySet());
    }


    public T put(long key, T value)
    {
        return (T)map.put((int)key,value);
    }


    public T remove(long key)
    {
        return (T)map.remove((int)key);
    }


    public int size()
    {
        return map.size();
    }


    public Collection<T> values()
    {
        return map.values();
    }
}
