package com.zendeno.agent.util.collect.cache.concurrent;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * A concurrent map built by {@link CacheBuilder}. With weak keys, entries are compared by key
 * identity and dropped once their key is collected; the removal listener then gets the dropped
 * entry (and, if so built, also entries removed explicitly).
 */
public class Cache<K, V> {
    private final ConcurrentHashMap<Object, V> map;
    private final boolean weakKeys;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private final Consumer<Map.Entry<K, V>> removalListener;
    private final boolean notifyExplicit;

    Cache(int initialCapacity, boolean weakKeys, Consumer<Map.Entry<K, V>> removalListener, boolean notifyExplicit) {
        this.map = new ConcurrentHashMap<Object, V>(initialCapacity);
        this.weakKeys = weakKeys;
        this.removalListener = removalListener;
        this.notifyExplicit = notifyExplicit;
    }

    public V get(Object key) {
        return key == null ? null : map.get(lookupKey(key));
    }

    public V put(K key, V value) {
        cleanUp();
        return map.put(weakKeys ? new WeakKey(key, queue) : key, value);
    }

    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        V value = map.remove(lookupKey(key));
        if (value != null && notifyExplicit) {
            notifyRemoval(key, value);
        }
        return value;
    }

    public void clear() {
        map.clear();
        while (queue.poll() != null) {
        }
    }

    public int size() {
        cleanUp();
        return map.size();
    }

    public Collection<V> values() {
        cleanUp();
        return new ArrayList<V>(map.values());
    }

    /**
     * A snapshot of the entries whose keys are still alive.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        cleanUp();
        Set<Map.Entry<K, V>> result = new LinkedHashSet<Map.Entry<K, V>>();
        for (Map.Entry<Object, V> e : map.entrySet()) {
            K key = realKey(e.getKey());
            if (key != null) {
                result.add(new AbstractMap.SimpleImmutableEntry<K, V>(key, e.getValue()));
            }
        }
        return result;
    }

    /**
     * Drops the entries whose keys were collected, telling the removal listener of each.
     */
    public void cleanUp() {
        if (!weakKeys) {
            return;
        }
        List<Map.Entry<K, V>> removed = null;
        Object ref;
        while ((ref = queue.poll()) != null) {
            V value = map.remove(ref);
            if (value != null && removalListener != null) {
                if (removed == null) {
                    removed = new ArrayList<Map.Entry<K, V>>();
                }
                removed.add(new AbstractMap.SimpleImmutableEntry<K, V>(null, value));
            }
        }
        if (removed != null) {
            for (Map.Entry<K, V> e : removed) {
                removalListener.accept(e);
            }
        }
    }

    private void notifyRemoval(Object key, V value) {
        if (removalListener != null) {
            removalListener.accept(new AbstractMap.SimpleImmutableEntry<K, V>((K) key, value));
        }
    }

    private Object lookupKey(Object key) {
        return weakKeys ? new WeakKey(key, null) : key;
    }

    private K realKey(Object stored) {
        return (K) (weakKeys ? ((WeakKey) stored).get() : stored);
    }

    private static final class WeakKey extends WeakReference<Object> {
        private final int hash;

        WeakKey(Object key, ReferenceQueue<Object> queue) {
            super(key, queue);
            hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof WeakKey)) {
                return false;
            }
            Object key = get();
            return key != null && key == ((WeakKey) o).get();
        }
    }
}
