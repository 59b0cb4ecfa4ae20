package com.zendeno.agent.util.collections.primitive;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

/**
 * LongKeyedMap on an open hash table. Not synchronized.
 */
public class DefaultLongKeyedMap<V> implements LongKeyedMap<V> {
    private final Long2ObjectOpenHashMap<V> map;

    public DefaultLongKeyedMap() {
        map = new Long2ObjectOpenHashMap<V>();
    }

    /**
     * A copy holding the entries of the given map.
     */
    public DefaultLongKeyedMap(LongKeyedMap<? extends V> other) {
        this();
        LongMapEntryIterator it = other.entryIterator();
        while (it.hasNext()) {
            it.advance();
            map.put(it.key(), (V)it.value());
        }
    }

    public V get(long key) {
        return map.get(key);
    }

    public V put(long key, V value) {
        return map.put(key, value);
    }

    public V remove(long key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public LongIterable keys() {
        return new LongIterable() {
            public LongIterator iterator() {
                final it.unimi.dsi.fastutil.longs.LongIterator keys = map.keySet().iterator();
                return new LongIterator() {
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    public long next() {
                        return keys.nextLong();
                    }
                };
            }
        };
    }

    public LongMapEntryIterator entryIterator() {
        final ObjectIterator<Long2ObjectMap.Entry<V>> entries = map.long2ObjectEntrySet().iterator();
        return new LongMapEntryIterator() {
            private Long2ObjectMap.Entry<V> current;

            public boolean hasNext() {
                return entries.hasNext();
            }

            public void advance() {
                current = entries.next();
            }

            public long key() {
                return current.getLongKey();
            }

            public Object value() {
                return current.getValue();
            }
        };
    }
}
