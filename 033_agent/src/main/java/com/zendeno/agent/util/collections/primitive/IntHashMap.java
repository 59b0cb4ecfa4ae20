package com.zendeno.agent.util.collections.primitive;

import java.util.Collection;
import java.util.HashMap;

/**
 * IntMap on a hash table.
 */
public class IntHashMap<V> implements IntMap<V> {
    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    public V get(int key) {
        return map.get(Integer.valueOf(key));
    }

    public V put(int key, V value) {
        return map.put(Integer.valueOf(key), value);
    }

    public V remove(int key) {
        return map.remove(Integer.valueOf(key));
    }

    public boolean containsKey(int key) {
        return map.containsKey(Integer.valueOf(key));
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    public Collection<V> values() {
        return map.values();
    }
}
