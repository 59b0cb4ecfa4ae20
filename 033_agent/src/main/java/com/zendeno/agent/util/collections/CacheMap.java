package com.zendeno.agent.util.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Map that holds its keys weakly and compares them by identity, so a key object (a class loader,
 * a statement) can be collected while it is still in the map. Entries whose key was collected are
 * dropped on the next access; a removal listener, if set, is told the value of each dropped entry.
 * Not synchronized.
 */
public class CacheMap<K, V> extends AbstractMap<K, V> {

    /**
     * Told of the value of every entry that is dropped because its key was collected.
     */
    public interface RemovalListener<V> {
        void entryRemoved(V value);
    }

    private final HashMap<Key, V> map = new HashMap<Key, V>();
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    private RemovalListener listener;

    public CacheMap() {
    }

    public CacheMap(Map<? extends K, ? extends V> m) {
        putAll(m);
    }

    public CacheMap<K, V> withRemovalListener(RemovalListener listener) {
        this.listener = listener;
        return this;
    }

    private void expunge() {
        Key key;
        while ((key = (Key) queue.poll()) != null) {
            V value = map.remove(key);
            if (value != null && listener != null) {
                listener.entryRemoved(value);
            }
        }
    }

    public V get(Object key) {
        expunge();
        return map.get(new Key(key, null));
    }

    public boolean containsKey(Object key) {
        expunge();
        return map.containsKey(new Key(key, null));
    }

    public V put(K key, V value) {
        expunge();
        return map.put(new Key(key, queue), value);
    }

    public V remove(Object key) {
        expunge();
        return map.remove(new Key(key, null));
    }

    public int size() {
        expunge();
        return map.size();
    }

    public void clear() {
        map.clear();
        while (queue.poll() != null) {
            // drain
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        expunge();
        return new AbstractSet<Map.Entry<K, V>>() {
            public Iterator<Map.Entry<K, V>> iterator() {
                final Iterator<Map.Entry<Key, V>> it = map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    private Map.Entry<K, V> next;

                    public boolean hasNext() {
                        while (next == null && it.hasNext()) {
                            Map.Entry<Key, V> e = it.next();
                            K k = (K) e.getKey().get();
                            if (k != null) {
                                next = new SimpleEntry<K, V>(k, e.getValue());
                            }
                        }
                        return next != null;
                    }

                    public Map.Entry<K, V> next() {
                        if (!hasNext()) {
                            throw new java.util.NoSuchElementException();
                        }
                        Map.Entry<K, V> e = next;
                        next = null;
                        return e;
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            public int size() {
                return map.size();
            }
        };
    }

    /**
     * Weak reference to a key, equal to another for the same referent; the hash is fixed at
     * creation so a collected key can still be found and removed.
     */
    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Object referent = get();
            return referent != null && referent == ((Key) o).get();
        }
    }
}
