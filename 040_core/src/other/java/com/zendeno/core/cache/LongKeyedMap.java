/*
 * Presents a LongIntMap through the LongKeyedBase interface with long keys. Every key is cast to
 * int before it reaches the map, so keys that differ only in their upper 32 bits share one entry.
 * Values come back from the map as plain objects and are cast to T, unchecked.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.primitive.maps.EntryCursor;
import com.zendeno.core.util.primitive.maps.LongIntMap;
import com.zendeno.core.util.primitive.maps.LongKeyedBase;
import com.zendeno.core.util.primitive.maps.ValueCursor;
import com.zendeno.core.util.primitive.sets.AllocationIdSet;

import java.util.Collection;

public class LongKeyedMap<T> extends LongKeyedBase<T>
{
	private LongIntMap map = new LongIntMap<>();

	public void clear()
    {
		map.clear();
    }

	public boolean containsKey(long key)
    {
	    return map.containsKey((int) key);
    }

	public boolean containsValue(Object value)
    {
	    return map.containsValue(value);
    }

	public ValueCursor<T> entryCursor()
    {
		final EntryCursor cursor = map.cursor();
	    // Each method forwards to the one EntryCursor, so remove acts on that cursor's current
	    // entry.
	    return new ValueCursor<T>() {
			public boolean hasNext() {
				return cursor.hasNext();
			}

			public void advance() {
				cursor.advance();
			}

			public void remove() {
				cursor.remove();
			}

			public long key() {
				return cursor.key();
			}

			@SuppressWarnings("unchecked")
			public T value() {
				return (T) cursor.value();
			}
	    };
    }

	public T valueAt(long key)
    {
	    return (T) map.get((int) key);
    }

	public AllocationIdSet keyView()
    {
	    // The map's key set is wrapped in a LongHashSet to give a long-based view.
	    return new LongHashSet(map.keySet());
    }

	public T storeAt(long key, T value)
    {
	    return (T) map.put((int) key, value);
    }

	public T removeAt(long key)
    {
	    return (T) map.remove((int) key);
    }

	public int count()
    {
		return map.size();
    }

	public Collection<T> valueList()
    {
		return map.values();
    }
}
