package com.zendeno.core.util.collections.index;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.Collection;

/**
 * A heap index held in memory, in a hash map from id to object.
 */
public class DefaultHeapIndex<T> implements HeapIndex<T> {

    private final Long2ObjectOpenHashMap<T> map = new Long2ObjectOpenHashMap<>();

    @Override
    public T get(long id) {
        return map.get(id);
    }

    @Override
    public T put(long id, T value) {
        return map.put(id, value);
    }

    @Override
    public boolean contains(long id) {
        return map.containsKey(id);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<T> values() {
        return map.values();
    }

    @Override
    public ObjectCursor<T> cursor() {
        final ObjectIterator<Long2ObjectMap.Entry<T>> entries = map.long2ObjectEntrySet().fastIterator();
        return new ObjectCursor<T>() {
            private Long2ObjectMap.Entry<T> current;

            @Override
            public boolean hasNext() {
                return entries.hasNext();
            }

            @Override
            public void next() {
                current = entries.next();
            }

            @Override
            public long key() {
                return current.getLongKey();
            }

            @Override
            public T value() {
                return current.getValue();
            }
        };
    }
}
