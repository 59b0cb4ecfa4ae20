/*
 * Maps primitive long keys to long values in a chained hash table, boxing only in the collection
 * views. A key is hashed by hashLong, its sign bit masked off and the remainder by table length
 * taken to pick a bucket, whose singly linked Entry chain is then scanned on cached hash and key.
 * put grows the table to 2n+1 once count reaches threshold, and structural changes bump modCount,
 * which HashIterator checks to fail fast. The keySet, values and entrySet views are built once,
 * cached, and work on the map through the static helpers near the end. A missing key reads as 0 in
 * get, put and remove.
 */
package com.zendeno.core.cache;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class LongLongMap
{
    /**
     * Chain heads; a slot is null when no entry lives there. rehash replaces the array rather than
     * resizing it.
     */
    private transient Entry[] buckets;
    private transient int count;
    /**
     * Count at which the next put of a new key rehashes: capacity times loadFactor, truncated,
     * e.g. 11*0.75 gives 8.
     */
    private int threshold;
    private float loadFactor;

    /**
     * Bumped by inserting a new key, removal, clear and rehash, not by replacing a value;
     * iterators compare it to detect changes.
     */
    private transient int modCount = 0;

    public LongLongMap(int initialCapacity,float loadFactor_)
    {
        if (initialCapacity<0)
            throw new IllegalArgumentException("Illegal Initial Capacity: "+initialCapacity);

        if (loadFactor_<=0 || Float.isNaN(loadFactor_))
            throw new IllegalArgumentException("Illegal Load factor: "+loadFactor_);

        // Capacity 0 becomes 1 so bucket selection never takes a remainder by zero.
        if (initialCapacity==0)
            initialCapacity=1;

        loadFactor = loadFactor_;
        buckets = new Entry[initialCapacity];
        // Capacity 1 with load 0.75 gives 0 here, so the first new key already rehashes to 3
        // buckets with threshold 2.
        threshold = (int)(initialCapacity*loadFactor_);
    }

    public LongLongMap(int initialCapacity)
    {
        this(initialCapacity,0.75f);
    }

    public LongLongMap()
    {
        this(11,0.75f);
    }

    // View methods
    private transient Set keySet = null;
    /**
     * Like keySet, built on first request and then reused.
     */
    private transient Set entrySet = null;
    private transient Collection values = null;



    public int size()
    {
        return count;
    }

    public boolean isEmpty()
    {
        return count==0;
    }

    public boolean containsValue(long value)
    {
        // Values are not hashed, so this visits every chain of every bucket.
        final Entry[] table = buckets;
        int index = table.length;

        while (index-- > 0) {
            for (Entry e = table[index] ; e != null ; e = e.next) {
                if (value==e.value)
                    return true;
            }
        }

        return false;
    }

    public boolean containsKey(long key)
    {
        final Entry[] table = buckets;
        final int hash = hashLong(key);

        // The mask clears the sign bit so a negative hash still picks a bucket in range; comparing
        // the cached hash first rejects most non-matches cheaply.
        for (Entry e = table[(hash&0x7FFFFFFF)%table.length]; e != null; e = e.next) {
            if (e.hash==hash && key==e.key) {
                return true;
            }
        }

        return false;
    }

    public long get(long key)
    {
        final Entry[] table = buckets;
        final int hash = hashLong(key);

        for (Entry e = table[(hash&0x7FFFFFFF)%table.length] ; e != null ; e=e.next) {
            if (e.hash==hash && key==e.key) {
                return e.value;
            }
        }

        // A missing key and a key mapped to 0 both give 0; containsKey tells them apart.
        return 0;
    }

    private void rehash()
    {
        final int oldCapacity = buckets.length;
        final Entry[] oldMap = buckets;

        // Keeps sizes odd: 11, 23, 47.
        final int newCapacity = oldCapacity*2+1;
        final Entry[] newMap = new Entry[newCapacity];

        // Live iterators hold the old array, so they must fail on their next step.
        modCount++;
        threshold = (int)(newCapacity*loadFactor);
        buckets = newMap;

        // Each entry is relinked at the head of its new chain from its cached hash, so keys are
        // not rehashed and chain order may reverse.
        for (int i=oldCapacity;i-->0;) {
            for (Entry old = oldMap[i]; old!=null;) {
                final Entry e = old;
                old=old.next;

                final int index = (e.hash&0x7FFFFFFF)%newCapacity;
                e.next = newMap[index];
                newMap[index] = e;
            }
        }
    }

    public long put(long key,long value)
    {
        Entry[] table = buckets;
        long oldValue;
        int index;

        final int hash = hashLong(key);
        index = (hash&0x7FFFFFFF)%table.length;
        // An existing key is updated in place: size and modCount stay the same and the old value
        // is returned.
        for (Entry e = table[index]; e!=null; e=e.next) {
            if (e.hash==hash && key==e.key) {
                oldValue = e.value;
                e.value = value;
                return oldValue;
            }
        }

        modCount++;
        // Checked before inserting, so with 11 buckets the ninth distinct key finds count 8 and
        // triggers the rehash.
        if (count>=threshold) {

            rehash();

            table = buckets;
            // The bucket index depends on table length, which just changed.
            index = (hash&0x7FFFFFFF)%table.length;
        }

        table[index] = new Entry(hash,key,value,table[index]);
        count++;

        // A new key returns 0, the same as replacing a stored 0.
        return 0;
    }

    public long remove(long key)
    {
        final Entry[] table = buckets;
        final int hash = hashLong(key);
        final int index = (hash&0x7FFFFFFF)%table.length;
        Entry e = table[index];

        // prev trails e so a match can be unlinked from mid-chain or from the slot itself.
        for (Entry prev = null; e != null; prev = e,e = e.next) {
            if (e.hash==hash && key==e.key) {
                modCount++;

                if (prev != null)
                    prev.next = e.next;
                else
                    table[index] = e.next;

                count--;
                long oldValue = e.value;
                // Any Entry still held from an entrySet iterator reads 0 after this.
                e.value = 0;

                return oldValue;
            }
        }

        return 0;
    }

    public void clear()
    {
        final Entry[] table = buckets;
        modCount++;

        // index only counts down the slots while pos clears them upward; capacity is kept.
        for (int index = table.length,pos=0;--index>=0;)
            table[pos++]=null;

        count=0;
    }


    /**
     * Returns a {@link Set set} view of the
     * keys contained in this map.  The set is
     * backed by the map, so changes to the map are reflected
     * in the set, and vice-versa.  If the map is modified
     * while an iteration over the set is in progress,
     * the results of the iteration are undefined.  The set
     * supports element removal, which removes the corresponding
     * entry from the map, via the <code>Iterator.remove</code>,
     * <code>Set.remove</code>,
     * <code>removeAll</code>, <code>retainAll</code>, and
     * <code>clear</code> operations.
     *
     * @return a set view of the keys contained in this map.
     */
    public Set keySet()
    {
        if (keySet==null) {
            keySet = new AbstractSet() {
                public Iterator iterator() {
                    return iteratorOf(LongLongMap.this,KEYS);
                }

                public int size() {
                    return countOf(LongLongMap.this);
                }

                // Any argument other than a Long throws rather than returning false.
                public boolean contains(Object o) {
                    if (o instanceof Long)
                        return containsKey(((Long)o).longValue());
                    else
                        throw new UnsupportedOperationException();
                }

                public boolean remove(Object o)
                {
                    if (o instanceof Long) {
                        // Map removal returns 0 both for a missing key and for a stored 0, so
                        // success is judged by a change in count.
                        int oldSize = countOf(LongLongMap.this);

                        LongLongMap.this.remove(((Long)o).longValue());

                        return countOf(LongLongMap.this)!=oldSize;
                    }
                    else
                        throw new UnsupportedOperationException();
                }

                public void clear()
                {
                    LongLongMap.this.clear();
                }
            };
        }

        return keySet;
    }


    /**
     * Returns a {@link Collection collection} view of the values
     * contained in this map.  The collection
     * is backed by the map, so changes to the map are reflected in
     * the collection, and vice-versa.  If the map is modified
     * while an iteration over the collection is in progress,
     * the results of the iteration are undefined.  The collection
     * supports element removal, which removes the corresponding
     * entry from the map, via the <code>Iterator.remove</code>,
     * <code>Collection.remove</code>,
     * <code>removeAll</code>, <code>retainAll</code> and
     * <code>clear</code> operations.
     *
     * @return a collection view of the values contained in this map.
     */
    public Collection values()
    {
        if (values==null) {
            // contains and remove fall back to AbstractCollection, which walks this iterator
            // comparing boxed values.
            values = new AbstractCollection() {
                public Iterator iterator() {
                    return iteratorOf(LongLongMap.this,VALUES);
                }

                public int size() {
                    return countOf(LongLongMap.this);
                }

                public boolean containsValue(long value)
                {
                    return LongLongMap.this.containsValue(value);
                }

                public void clear()
                {
                    LongLongMap.this.clear();
                }
            };
        }

        return values;
    }


    /**
     * Returns a {@link Set set} view of the
     * mappings contained in this map.  The set is backed by the
     * map, so changes to the map are reflected in the set, and
     * vice-versa.  If the map is modified
     * while an iteration over the set is in progress,
     * the results of the iteration are undefined.  The set
     * supports element removal, which removes the corresponding
     * entry from the map, via the <code>Iterator.remove</code>,
     * <code>Set.remove</code>,
     * <code>removeAll</code>, <code>retainAll</code> and
     * <code>clear</code> operations.
     *
     * @return a set view of the mappings contained in this map, all
     * of which are {@link Entry} instances.
     */
    public Set entrySet()
    {
        if (entrySet==null) {
            entrySet = new AbstractSet() {
                public Iterator iterator() {
                    return iteratorOf(LongLongMap.this,ENTRIES);
                }


                public boolean contains(Object o) {
                    // Only Entry objects handed out by this class can match.
                    if (!(o instanceof Entry))
                        return false;

                    Entry entry = (Entry)o;

                    long key = entry.getKey();
                    Entry[] table = tableOf(LongLongMap.this);
                    int hash = hashOf(key);

                    for (Entry e = table[(hash&0x7FFFFFFF)%table.length]; e != null; e = e.next) {
                        // Entry.equals requires both key and value to match.
                        if (e.hash==hash && e.equals(entry)) {
                            return true;
                        }
                    }

                    return false;
                }


                public boolean remove(Object o) {
                    if (!(o instanceof Entry))
                        return false;

                    final Entry entry = (Entry)o;
                    long key = entry.getKey();
                    final Entry[] table = tableOf(LongLongMap.this);
                    final int hash = hashOf(key);
                    final int index = (hash&0x7FFFFFFF)%table.length;
                    Entry e = table[index];

                    for (Entry prev = null; e != null; prev=e,e = e.next) {
                        if (e.hash==hash && e.equals(entry)) {
                            incModCount(LongLongMap.this);

                            if (prev != null)
                                prev.next = e.next;
                            else
                                table[index]= e.next;

                            decCount(LongLongMap.this);
                            // As in remove(long), the unlinked entry's value is zeroed.
                            e.value = 0;

                            return true;
                        }
                    }

                    return false;
                }


                public int size() {
                    return countOf(LongLongMap.this);
                }


                public void clear()
                {
                    LongLongMap.this.clear();
                }
            };
        }
        return entrySet;
    }



    /**
     * Returns the capacity of the hashtable.
     */
    int capacity()
    {
        return buckets.length;
    }


    /**
     * Return the current load factor.
     */
    float getLoadFactor()
    {
        return loadFactor;
    }


    private static int hashLong(long key)
    {
        // Folds the high 32 bits into the low ones: 1 and 1L<<32 both hash to 1 and share a
        // bucket, told apart by the key comparison.
        return (int)(key^(key>>32));
    }


    // ******************
    // *** Iterators ***
    // ******************



    private Iterator newIterator(int type)
    {
        // An empty map hands out the shared EmptyIterator, which stays empty even if keys are
        // added later.
        return count==0 ? EMPTY_ITERATOR : new HashIterator(type);
    }


    /**
     * Choose what HashIterator.next returns: boxed key, boxed value or the Entry itself.
     */
    private static final int KEYS = 0;
    private static final int VALUES = 1;
    private static final int ENTRIES = 2;

    /**
     * Holds no state, so one instance serves every empty map.
     */
    private static EmptyIterator EMPTY_ITERATOR = new EmptyIterator();


    private static class EmptyIterator implements Iterator
    {
        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext()
        {
            return false;
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Object next()
        {
            throw new NoSuchElementException();
        }

        /**
         * @see java.util.Iterator#remove()
         */
        public void remove()
        {
            throw new IllegalStateException();
        }
    }


    /**
     * Walks buckets from the last index down to 0 and each chain head to tail, over the array
     * captured at creation.
     */
    private class HashIterator implements Iterator
    {
        Entry[] table = tableOf(LongLongMap.this);
        /**
         * One past the next bucket to scan; it only decreases.
         */
        int index = table.length;
        Entry next = null;
        Entry lastReturned = null;
        int kind;

        // To ensure we catch modifications behind our back
        private int expectedModCount = modCountOf(LongLongMap.this);

        final LongLongMap map = LongLongMap.this;

        HashIterator(int kind_)
        {
            kind = kind_;
        }

        public boolean hasNext()
        {
            // Finds the next chain head and saves the position so next need not scan again;
            // modCount is not checked here.
            Entry e = next;
            int i = index;
            Entry[] t = table;

            while (e == null && i > 0)
                e=t[--i];

            next = e;
            index = i;

            return e != null;
        }

        public Object next()
        {
            // A new key, removal, clear or rehash since creation throws here.
            if (modCountOf(map)!=expectedModCount)
                throw new ConcurrentModificationException();

            Entry e = next;
            int i = index;
            Entry[] t = table;

            while (e == null && i > 0)
                e=t[--i];

            next = e;
            index = i;

            if (e != null) {
                Entry current = lastReturned = next;
                // Moves along the chain; when it ends, the next call resumes the bucket scan.
                next = current.next;

                // Keys and values are boxed afresh on every call.
                return kind==KEYS ? new Long(current.key) :
                       kind==VALUES ? new Long(current.value) :
                       current;
            }

            throw new NoSuchElementException();
        }

        public void remove()
        {
            if (lastReturned == null)
                throw new IllegalStateException();

            if (modCountOf(map)!=expectedModCount)
                throw new ConcurrentModificationException();

            final Entry[] t = tableOf(map);
            // The entry is sought by identity in the map's current array.
            final int slot = (lastReturned.hash&0x7FFFFFFF)%t.length;
            Entry e = t[slot];
            Entry prev = null;

            for (; e != null; prev=e,e=e.next) {
                if (e==lastReturned) {
                    incModCount(map);
                    // Bumping both counters marks this removal as expected so iteration can go on;
                    // clearing lastReturned makes a second remove throw. The value is not zeroed
                    // here.
                    expectedModCount++;

                    if (prev == null)
                        t[slot] = e.next;
                    else
                        prev.next = e.next;

                    decCount(map);
                    lastReturned = null;

                    return;
                }
            }

            // Reached when lastReturned is no longer in its chain, i.e. it was removed some other
            // way.
            throw new ConcurrentModificationException();
        }
    }


    /**
     * Static helpers through which the views and HashIterator read and change the map's private
     * fields.
     */
    static Iterator iteratorOf(LongLongMap map,int kind)
    {
        return map.newIterator(kind);
    }


    static int countOf(LongLongMap map)
    {
        return map.count;
    }


    static Entry[] tableOf(LongLongMap map)
    {
        return map.buckets;
    }


    static int hashOf(long key)
    {
        return hashLong(key);
    }


    /**
     * Both return the value before the change; callers ignore it.
     */
    static int incModCount(LongLongMap map)
    {
        return map.modCount++;
    }


    static int decCount(LongLongMap map)
    {
        return map.count--;
    }


    static int modCountOf(LongLongMap map)
    {
        return map.modCount;
    }


    /**
     * Chain node; hash caches hashLong(key) so scans and rehash never recompute it.
     */
    private static class Entry
    {
        int hash;
        long key;
        long value;
        Entry next;

        Entry(int hash_,long key_,long value_, Entry next_)
        {
            hash = hash_;
            key = key_;
            value = value_;
            next = next_;
        }

        protected Object clone()
        {
            // Copies the rest of the chain recursively.
            return new Entry(hash, key,value, (next==null ? null : (Entry)next.clone()));
        }

        public long getKey()
        {
            return key;
        }

        public long getValue()
        {
            return value;
        }

        public long setValue(long newValue)
        {
            long oldValue = value;
            value = newValue;
            return oldValue;
        }

        public boolean equals(Object o)
        {
        	if (!(o instanceof Entry))
        		return false;
        	
            Entry e = (Entry)o;

            // Only key and value count; chain link and cached hash are ignored.
            return key==e.getKey() && value==e.getValue();
        }

        public int hashCode()
        {
            // Combines the key's cached hash with the value's hash, so entries equal by key and
            // value get equal codes.
            return hash^hashOf(value);
        }

        public String toString()
        {
            return key+"="+value;
        }
    }
}
