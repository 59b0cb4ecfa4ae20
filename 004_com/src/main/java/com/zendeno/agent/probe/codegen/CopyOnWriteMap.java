/*
 * Map whose writes copy the current contents into a new IdentityHashMap and then swap the volatile
 * reference, so reads use whichever snapshot is current without locking. Entries can only be
 * added, through getOrCompute or put, because remove, putAll and clear throw. After the first
 * write, keys compare by identity rather than equals.
 */
package com.zendeno.agent.probe.codegen;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class CopyOnWriteMap<K, C, V> implements Map<K,V> {
    private volatile Map<K, V> map = Collections.emptyMap();

    /**
     * Returns the stored value, or builds one from the factory and the context and installs a copy
     * that holds it. A null result is stored but still looks absent, so the factory runs again on
     * the next call.
     */
    public V getOrCompute(K key, C context, com.zendeno.agent.util.a.a.a.b_2<C, V> factory) {
        Map<K, V> m = map;
        V value = m.get(key);
        if (value == null) {
            value = factory.a(context);
            m = copyOf(m);
            m.put(key, value);
            map = m;
        }
        return value;
    }

    public V put(K key, V value) {
        Map<K, V> m = copyOf(map);
        V oldValue = m.put(key, value);
        map = m;
        return oldValue;
    }

    private IdentityHashMap<K, V> copyOf(Map<K, V> m) {
        return new IdentityHashMap<K, V>(m);
    }

    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public V get(Object key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<V> values() {
        return map.values();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }
}
