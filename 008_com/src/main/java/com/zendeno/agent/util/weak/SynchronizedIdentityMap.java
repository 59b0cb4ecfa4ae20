package com.zendeno.agent.util.weak;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map with weak keys that uses object identity for
 * key comparisons.
 */
public class SynchronizedIdentityMap extends AbstractMap {
    private static final int DEFAULT_CAPACITY = 16;

    /**
     * The largest power of two an int can hold; capacity never grows past it.
     */
    private static final int MAXIMUM_CAPACITY = 1 << 30;


    private static final float DEFAULT_LOAD_FACTOR = 0.75f;


    /**
     * The length is always a power of two, because constructors round it up and resize doubles it;
     * indexFor depends on this.
     */
    private WeakEntry[] table;


    /**
     * Includes entries whose keys were collected but not yet expunged.
     */
    private int count;


    private int threshold;

    private final float loadFactor;

    /**
     * Entries whose keys are collected are enqueued here and removed by expungeStaleEntries.
     */
    private final ReferenceQueue queue = new ReferenceQueue();

    /**
     * Bumped only on inserts, removals and clear, not on value replacement; iterators compare it.
     */
    private volatile int modCount;

    /**
     * A null key is stored as this sentinel, since a weak reference to null could not be told
     * apart from a cleared one.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * An interface for visiting values.
     */
    public interface ValueVisitor {

        /**
         * Notifies the ValueVisitor of a single value.
         *
         * @param value the visited value
         */
        void visit(Object value);
    }

    /**
     * Constructs a new, empty map with the given capacity and the given
     * load factor.
     *
     * @param initialCapacity The initial capacity of the map
     * @param loadFactor      The load factor of the map
     * @throws IllegalArgumentException if the initial capacity is negative, or if the load factor is nonpositive.
     */
    public SynchronizedIdentityMap(int initialCapacity, float loadFactor) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Initial Capacity: " +
                    initialCapacity);
        if (initialCapacity > MAXIMUM_CAPACITY)
            initialCapacity = MAXIMUM_CAPACITY;
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal Load factor: " +
                    loadFactor);

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        // For example, 20 becomes 32.
        while (capacity < initialCapacity)
            capacity <<= 1;

        table = new WeakEntry[capacity];
        this.loadFactor = loadFactor;
        // For example, 32 * 0.75 gives a threshold of 24.
        threshold = (int) (capacity * loadFactor);
    }

    /**
     * Constructs a new, empty map with the given capacity and the
     * default load factor (0.75).
     *
     * @param initialCapacity the initial capacity of the map.
     * @throws IllegalArgumentException if the initial capacity is negative.
     */
    public SynchronizedIdentityMap(int initialCapacity) {
        this(initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructs a new, empty map with the default capacity and the
     * default load factor, which is 0.75.
     */
    public SynchronizedIdentityMap() {
        loadFactor = DEFAULT_LOAD_FACTOR;
        // Unlike the other constructors, the threshold equals the capacity here (16, not 12), so
        // the first resize happens when count reaches 16.
        threshold = DEFAULT_CAPACITY;
        table = new WeakEntry[DEFAULT_CAPACITY];
    }

    /**
     * Constructs a new map with the same mappings as the given map. The
     * map is created with the default load factor, which is 0.75, and
     * an initial capacity sufficient to hold the mappings in the specified
     * Map.
     *
     * @param t the mappings whose keys and values will be used to initialize
     *          this map.
     * @throws NullPointerException if the specified map is null.
     */
    public SynchronizedIdentityMap(Map t) {
        // For example, 12 mappings give 12 / 0.75 + 1 = 17, which rounds up to a capacity of 32.
        this(Math.max((int) (t.size() / DEFAULT_LOAD_FACTOR) + 1,
                DEFAULT_CAPACITY),
                DEFAULT_LOAD_FACTOR);
        putAll(t);
    }

    private static Object maskNull(Object key) {
        return (key == null ? NULL_KEY : key);
    }

    static private Object unmaskNull(Object key) {
        return (key == NULL_KEY ? null : key);
    }

    /**
     * Keys are compared by identity only, never with equals.
     */
    static boolean sameReference(Object x, Object y) {
        return x == y;
    }

    /**
     * Masks the hash to the table length: h = 37 with length 16 gives 5.
     */
    static int indexFor(int h, int length) {
        return h & (length - 1);
    }

    private void expungeStaleEntries() {
        // The key is already gone, so the bucket is found from the hash stored in the entry. An
        // entry no longer in the chain is skipped without changing count.
        for (Object x; (x = queue.poll()) != null; ) {
            WeakEntry e = (WeakEntry) x;
            int i = indexFor(e.hash, table.length);

            WeakEntry prev = table[i];
            WeakEntry p = prev;
            while (p != null) {
                WeakEntry next = p.next;
                if (p == e) {
                    if (prev == e)
                        table[i] = next;
                    else
                        prev.next = next;
                    // The value is cleared so it is released even while the queue or an iterator
                    // still holds the entry.
                    e.next = null; // Help GC
                    e.value = null;
                    --count;
                    break;
                }
                prev = p;
                p = next;
            }
        }
    }

    /**
     * Return the table after first expunging stale entries
     */
    private WeakEntry[] getTable() {
        expungeStaleEntries();
        return table;
    }

    /**
     * Returns the number of key-value mappings in this map.
     */
    public int size() {
        // Skips draining the queue when the map is empty.
        if (count == 0) return 0;
        expungeStaleEntries();
        return count;
    }

    /**
     * Returns <tt>true</tt> if this map contains no key-value mappings.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns the value to which this map maps the specified key.
     * If this map does not contain a value for this key, then return null.
     *
     * @param key key whose associated value is to be returned.
     * @return the value to which this map maps the specified key, or null
     *         if the map contains no mapping for this key.
     * @see #put(Object, Object)
     */
    public Object get(Object key) {
        Object k = maskNull(key);
        int h = hash(k);

        WeakEntry[] tab = getTable();
        int index = indexFor(h, tab.length);
        WeakEntry e = tab[index];
        while (e != null) {
            // The masked key is never null, so entries with collected keys, whose get returns
            // null, never match.
            if (e.hash == h && sameReference(k, e.get()))
                return e.value;
            e = e.next;
        }
        return null;
    }

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * key.
     *
     * @param key The key whose presence in this map is to be tested
     * @see #findEntry(Object)
     */
    public boolean containsKey(Object key) {
        return findEntry(key) != null;
    }

    /**
     * Returns the entry associated with the specified key in this map.
     * Returns null if the map contains no mapping for this key.
     *
     * @see #containsKey(Object)
     */
    WeakEntry findEntry(Object key) {
        Object k = maskNull(key);
        int h = hash(k);

        WeakEntry[] tab = getTable();
        int index = indexFor(h, tab.length);
        WeakEntry e = tab[index];
        while (e != null && !(e.hash == h && sameReference(k, e.get())))
            e = e.next;
        return e;
    }

    /**
     * Associates the specified value with the specified key in this map.
     * <p/>
     * <p>If this map already contains a mapping for this key, then the old
     * value is replaced.</p>
     *
     * @param key   key with which the specified value is to be associated.
     * @param value value to be associated with the specified key.
     * @return Previous value associated with specified key, or null if there was no mapping for key.
     */
    public Object put(Object key, Object value) {
        Object k = maskNull(key);
        int h = hash(k);

        WeakEntry[] tab = getTable();
        int i = indexFor(h, tab.length);

        for (WeakEntry e = tab[i]; e != null; e = e.next) {
            if (h == e.hash && sameReference(k, e.get())) {
                Object oldValue = e.value;
                // Replacing a value does not change modCount.
                if (value != oldValue)
                    e.value = value;
                return oldValue;
            }
        }
        modCount++;
        // New entries go at the head of the chain.
        tab[i] = (new WeakEntry(k, value, queue, h, tab[i]));
        if (++count >= threshold)
            resize(tab.length * 2);
        return null;
    }

    /**
     * Mixes the identity hash so that the low bits used by indexFor also depend on the high bits.
     */
    static int hash(Object x) {
        int h = System.identityHashCode(x);
        h += ~(h << 9);
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);
        return h;
    }

    /**
     * Rehashes the contents of this map into a new table with a
     * larger capacity. This method is called automatically when the
     * number of keys in this map reaches its threshold.
     * <p/>
     * If current capacity is MAXIMUM_CAPACITY, this method does not
     * resize the map, but sets threshold to Integer.MAX_VALUE.
     * This has the effect of preventing future calls.
     *
     * @param newCapacity the new capacity, MUST be a power of two;
     *                    must be greater than current capacity unless current
     *                    capacity is MAXIMUM_CAPACITY (in which case value
     *                    is irrelevant).
     */
    void resize(int newCapacity) {
        // getTable expunges first, so count holds only live entries.
        WeakEntry[] oldTable = getTable();
        int oldCapacity = oldTable.length;
        // At maximum capacity the table stops growing and no further resize is triggered.
        if (oldCapacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        WeakEntry[] newTable = new WeakEntry[newCapacity];
        transfer(oldTable, newTable);
        table = newTable;

        /*
        * If ignoring null elements and processing ref queue caused massive
        * shrinkage, then restore old table.  This should be rare, but avoids
        * unbounded expansion of garbage-filled tables.
        */
        if (count >= threshold / 2) {
            // threshold / 2 here is the old threshold halved, because threshold is updated only
            // after the check.
            threshold = (int) (newCapacity * loadFactor);
        } else {
            expungeStaleEntries();
            // table now points at newTable, so expunging cleans newTable before its entries move
            // back.
            transfer(newTable, oldTable);
            table = oldTable;
        }
    }

    /**
     * Transfer all entries from src to dest tables
     */
    private void transfer(WeakEntry[] src, WeakEntry[] dest) {
        for (int j = 0; j < src.length; ++j) {
            WeakEntry e = src[j];
            // Source slots are cleared as entries move, leaving src empty.
            src[j] = null;
            while (e != null) {
                WeakEntry next = e.next;
                Object key = e.get();
                // Entries with collected keys are dropped here; if they are later polled from the
                // queue, expunge does not find them and count is not reduced twice.
                if (key == null) {
                    e.next = null;  // Help GC
                    e.value = null;
                    --count;
                } else {
                    int i = indexFor(e.hash, dest.length);
                    e.next = dest[i];
                    dest[i] = e;
                }
                e = next;
            }
        }
    }

    /**
     * Copies all of the mappings from the specified map to this map.
     * These mappings will replace any mappings that this map had for any of the
     * keys currently in the specified map.
     *
     * @param t Mappings to be stored in this map.
     * @throws NullPointerException if the specified map is null.
     */
    public void putAll(Map t) {

        // Expand enough to hold t's elements without resizing.
        int n = t.size();
        if (n == 0)
            return;
        // Grows ahead of time when the new mappings exceed the threshold: 100 mappings at 0.75
        // give 134, so 16 doubles to 256.
        if (n > threshold) {
            int capacity = (int) (n / loadFactor + 1);
            if (capacity > MAXIMUM_CAPACITY)
                capacity = MAXIMUM_CAPACITY;
            int currentCapacity = table.length;
            while (currentCapacity < capacity)
                currentCapacity <<= 1;
            if (currentCapacity > table.length)
                resize(currentCapacity);
        }

        for (Iterator i = t.entrySet().iterator(); i.hasNext(); ) {
            Entry e = (Entry) i.next();
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Removes the mapping for this key from this map if present.
     *
     * @param key key whose mapping is to be removed from the map.
     * @return previous value associated with specified key, or null
     *         if there was no mapping for key.  A <tt>null</tt> return can
     *         also indicate that the map previously associated <tt>null</tt>
     *         with the specified key.
     */
    public Object remove(Object key) {
        Object k = maskNull(key);
        int h = hash(k);

        WeakEntry[] tab = getTable();
        int i = indexFor(h, tab.length);
        WeakEntry prev = tab[i];
        WeakEntry e = prev;

        while (e != null) {
            WeakEntry next = e.next;
            if (h == e.hash && sameReference(k, e.get())) {
                modCount++;
                // The removed entry keeps its next link, so an iterator holding it can still move
                // on.
                --count;
                if (prev == e)
                    tab[i] = next;
                else
                    prev.next = next;
                return e.value;
            }
            prev = e;
            e = next;
        }

        return null;
    }

    /**
     * Removes all mappings from this map.
     */
    public void clear() {
        // The queue is drained both before and after the table is emptied, since entries it refers
        // to no longer belong to the table.
        while (queue.poll() != null) {
        }

        modCount++;
        WeakEntry[] tab = table;
        for (int i = 0; i < tab.length; ++i)
            tab[i] = null;
        count = 0;

        while (queue.poll() != null) {
        }
    }

    public Set entrySet() {
        // AbstractMap methods that go through entrySet, such as toString, equals and hashCode,
        // throw as well.
        throw new UnsupportedOperationException();
    }

    public boolean containsValue(Object value) {
        // Values are compared by identity; null values are searched for separately.
        if (value == null) return containsNullValue();

        WeakEntry tab[] = getTable();
        for (int i = tab.length; i-- > 0;)
            for (WeakEntry e = tab[i]; e != null; e = e.next)
                if (value == e.value)
                    return true;
        return false;
    }

    private boolean containsNullValue() {
        WeakEntry tab[] = getTable();
        for (int i = tab.length; i-- > 0;)
            for (WeakEntry e = tab[i]; e != null; e = e.next)
                if (e.value == null)
                    return true;
        return false;
    }

    /**
     * Walks the buckets from the highest index down, holding the next key strongly so it cannot be
     * collected between hasNext and next.
     */
    private abstract class WeakIterator implements Iterator {
        int index;
        WeakEntry nextEntry = null;
        WeakEntry lastReturned = null;
        int expectedModCount = modCount;
        Object nextKey = null;
        Object currentKey = null;

        WeakIterator() {
            // An empty map starts at index 0, so hasNext returns false at once.
            index = (size() != 0 ? table.length : 0);
        }

        public boolean hasNext() {
            WeakEntry[] t = table;

            while (nextKey == null) {
                WeakEntry e = nextEntry;
                int i = index;
                while (e == null && i > 0)
                    e = t[--i];
                nextEntry = e;
                index = i;
                if (e == null) {
                    currentKey = null;
                    return false;
                }
                nextKey = e.get();
                // Entries whose keys were collected are skipped.
                if (nextKey == null)
                    nextEntry = nextEntry.next;
            }
            return true;
        }

        protected WeakEntry advance() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            if (nextKey == null && !hasNext())
                throw new NoSuchElementException();

            lastReturned = nextEntry;
            nextEntry = nextEntry.next;
            currentKey = nextKey;
            nextKey = null;
            return lastReturned;

        }

        public void remove() {
            if (lastReturned == null)
                throw new IllegalStateException();
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();

            // Removes the mapping by the key the iterator still holds strongly.
            SynchronizedIdentityMap.this.remove(currentKey);
            expectedModCount = modCount;

            lastReturned = null;
            currentKey = null;
        }
    }

    /**
     * The entry itself is the weak reference to the key; the hash is stored because the key may
     * disappear.
     */
    private static class WeakEntry extends WeakReference implements Entry {
        private Object value;
        private final int hash;
        private WeakEntry next;

        /**
         * Creates new entry.
         */
        WeakEntry(Object key, Object value,
                       ReferenceQueue queue,
                       int hash, WeakEntry next) {
            super(key, queue);
            this.value = value;
            this.hash = hash;
            this.next = next;
        }

        public Object getKey() {
            // Turns the null-key sentinel back into null.
            return SynchronizedIdentityMap.unmaskNull(get());
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object newValue) {
            Object oldValue = value;
            value = newValue;
            return oldValue;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry e = (Entry) o;
            Object k1 = getKey();
            Object k2 = e.getKey();
            // Keys are compared by identity, values with equals.
            if (sameReference(k1, k2) || (k1 != null && k1 == k2)) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (sameReference(v1, v2) || (v1 != null && v1.equals(v2)))
                    return true;
            }
            return false;
        }

        public int hashCode() {
            Object k = getKey();
            Object v = getValue();
            return ((k == null) ? 0 : k.hashCode()) ^
                    ((v == null) ? 0 : v.hashCode());
        }

        public String toString() {
            return getKey() + "=" + getValue();
        }
    }
}
