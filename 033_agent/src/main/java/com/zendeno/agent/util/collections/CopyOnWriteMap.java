package com.zendeno.agent.util.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map whose reads use an unmodifiable snapshot and whose writes copy the whole map and publish
 * the copy, so readers never lock. Writers that run at the same time must be synchronized by the
 * caller.
 */
public class CopyOnWriteMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> map;

    public CopyOnWriteMap() {
        map = Collections.emptyMap();
    }

    public CopyOnWriteMap(Map<? extends K, ? extends V> source) {
        map = Collections.unmodifiableMap(new HashMap<K, V>(source));
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public V put(K key, V value) {
        Map<K, V> copy = new HashMap<K, V>(map);
        V oldValue = copy.put(key, value);
        map = Collections.unmodifiableMap(copy);
        return oldValue;
    }

    @Override
    public V remove(Object key) {
        if (!map.containsKey(key)) {
            return null;
        }
        Map<K, V> copy = new HashMap<K, V>(map);
        V oldValue = copy.remove(key);
        map = Collections.unmodifiableMap(copy);
        return oldValue;
    }

    @Override
    public void clear() {
        map = Collections.emptyMap();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
