// Stand-in for retrotranslator-runtime's EnumMap_: the served jar (class version 48) hides its generic signatures from javac; same members, with generics.
package net.sf.retrotranslator.runtime.java.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/**
 * A map whose keys are the constants of one {@link Enum_} class, kept in tables indexed by the
 * keys' ordinals; it iterates in ordinal order, takes no null key and takes null values.
 */
public class EnumMap_<K extends Enum_<K>, V> extends AbstractMap<K, V> implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<K> keyType;
    /** keys[i] is the key whose ordinal is i, or null when there is none; values[i] is its value. */
    private Enum_<?>[] keys;
    private Object[] values;
    private int size;
    private transient int modCount;
    private transient Set<Map.Entry<K, V>> entrySet;

    public EnumMap_(Class<K> keyType) {
        if (keyType == null) {
            throw new NullPointerException("keyType");
        }
        this.keyType = keyType;
        this.keys = new Enum_<?>[8];
        this.values = new Object[8];
    }

    public EnumMap_(EnumMap_<K, ? extends V> other) {
        this.keyType = other.keyType;
        this.keys = other.keys.clone();
        this.values = other.values.clone();
        this.size = other.size;
    }

    /** A copy; a map that is no EnumMap_ must hold at least one key (it names the key type). */
    public EnumMap_(Map<K, ? extends V> other) {
        this(keyTypeOf(other));
        putAll(other);
    }

    private static <K extends Enum_<K>> Class<K> keyTypeOf(Map<K, ?> map) {
        if (map instanceof EnumMap_) {
            return ((EnumMap_<K, ?>) map).keyType;
        }
        Iterator<K> keys = map.keySet().iterator();
        if (!keys.hasNext()) {
            throw new IllegalArgumentException("Specified map is empty");
        }
        return keys.next().getDeclaringClass();
    }

    /** The slot of a key of this map's enum class, or -1 for anything else. */
    private int slotOf(Object key) {
        if (!(key instanceof Enum_)) {
            return -1;
        }
        Enum_<?> e = (Enum_<?>) key;
        if (e.getDeclaringClass() != keyType || e.ordinal() >= keys.length || keys[e.ordinal()] != e) {
            return -1;
        }
        return e.ordinal();
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean containsKey(Object key) {
        return slotOf(key) >= 0;
    }

    public boolean containsValue(Object value) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && Objects.equals(values[i], value)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        int i = slotOf(key);
        return i < 0 ? null : (V) values[i];
    }

    @SuppressWarnings("unchecked")
    public V put(K key, V value) {
        if (key == null) {
            throw new NullPointerException();
        }
        if (key.getDeclaringClass() != keyType) {
            throw new ClassCastException(key.getDeclaringClass().getName() + " != " + keyType.getName());
        }
        int i = key.ordinal();
        if (i < 0) {
            throw new IllegalArgumentException("Negative ordinal: " + key);
        }
        if (i >= keys.length) {
            int length = Math.max(i + 1, keys.length * 2);
            keys = Arrays.copyOf(keys, length);
            values = Arrays.copyOf(values, length);
        }
        V old = null;
        if (keys[i] == null) {
            size++;
            modCount++;
        } else {
            old = (V) values[i];
        }
        keys[i] = key;
        values[i] = value;
        return old;
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    public V remove(Object key) {
        int i = slotOf(key);
        if (i < 0) {
            return null;
        }
        V old = (V) values[i];
        removeSlot(i);
        return old;
    }

    private void removeSlot(int i) {
        keys[i] = null;
        values[i] = null;
        size--;
        modCount++;
    }

    public void clear() {
        if (size > 0) {
            Arrays.fill(keys, null);
            Arrays.fill(values, null);
            size = 0;
            modCount++;
        }
    }

    /** The entries in ordinal order of their keys; setValue writes through. */
    public Set<Map.Entry<K, V>> entrySet() {
        if (entrySet == null) {
            entrySet = new AbstractSet<Map.Entry<K, V>>() {
                public int size() {
                    return size;
                }

                public boolean contains(Object o) {
                    if (!(o instanceof Map.Entry)) {
                        return false;
                    }
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
                    int i = slotOf(entry.getKey());
                    return i >= 0 && Objects.equals(values[i], entry.getValue());
                }

                public boolean remove(Object o) {
                    if (!contains(o)) {
                        return false;
                    }
                    removeSlot(slotOf(((Map.Entry<?, ?>) o).getKey()));
                    return true;
                }

                public void clear() {
                    EnumMap_.this.clear();
                }

                public Iterator<Map.Entry<K, V>> iterator() {
                    return new EntryIterator();
                }
            };
        }
        return entrySet;
    }

    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private int next = seek(0);
        private int last = -1;
        private int expectedModCount = modCount;

        private int seek(int from) {
            int i = from;
            while (i < keys.length && keys[i] == null) {
                i++;
            }
            return i;
        }

        public boolean hasNext() {
            return next < keys.length;
        }

        public Map.Entry<K, V> next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (next >= keys.length) {
                throw new NoSuchElementException();
            }
            last = next;
            next = seek(next + 1);
            return new Entry(last);
        }

        public void remove() {
            if (last < 0) {
                throw new IllegalStateException();
            }
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            removeSlot(last);
            last = -1;
            expectedModCount = modCount;
        }
    }

    /** A live entry: it reads and writes the map's slot for its key. */
    private final class Entry implements Map.Entry<K, V> {
        private final K key;

        Entry(int slot) {
            this.key = keyType.cast(keys[slot]);
        }

        public K getKey() {
            return key;
        }

        @SuppressWarnings("unchecked")
        public V getValue() {
            int i = slotOf(key);
            if (i < 0) {
                throw new IllegalStateException("Entry was removed");
            }
            return (V) values[i];
        }

        @SuppressWarnings("unchecked")
        public V setValue(V value) {
            int i = slotOf(key);
            if (i < 0) {
                throw new IllegalStateException("Entry was removed");
            }
            V old = (V) values[i];
            values[i] = value;
            return old;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
            return key == that.getKey() && Objects.equals(getValue(), that.getValue());
        }

        public int hashCode() {
            return key.hashCode() ^ Objects.hashCode(getValue());
        }

        public String toString() {
            return key + "=" + getValue();
        }
    }

    @SuppressWarnings("unchecked")
    public EnumMap_<K, V> clone() {
        try {
            EnumMap_<K, V> copy = (EnumMap_<K, V>) super.clone();
            copy.keys = keys.clone();
            copy.values = values.clone();
            copy.modCount = 0;
            copy.entrySet = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
