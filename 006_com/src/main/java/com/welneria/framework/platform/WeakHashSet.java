package com.welneria.framework.platform;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Weak-Java-Reference implementation of java.util.Set.
 * Stores objects in a weak set, so that those elements
 * can be garbage-collected when there are no strong references to it.
 * This can be useful for auxiliary information that does not have an impact
 * on the lifetime of the object.
 */
public class WeakHashSet extends AbstractSet implements Serializable, Cloneable {

    static final long SERIAL_VERSION = 3062376055928236721L;

    /**
     * Constructs a new <code>WeakHashSet</code> using 11 buckets
     * and 0.75 fill factor.
     */
    public WeakHashSet() {
        this(11, 0.75f);
    }

    /**
     * Constructs a new <code>WeakHashSet</code> using the given elements
     * and default bucket count and fill factor.
     *
     * @param objs elements to add
     */
    public WeakHashSet(Collection objs) {
        this();
        addAll(objs);
    }

    /**
     * Constructs a new <code>WeakHashSet</code> using the given number
     * of buckets and 0.75 fill factor.
     * @param buckets number of buckets to use in this hash table.
     */
    public WeakHashSet(int buckets) {
        this(buckets, 0.75f);
    }

    /**
     * Constructs a new <code>WeakHashSet</code> using the given number
     * of buckets and given fill factor.
     * @param buckets number of buckets to use in this hash table.
     * @param ff fill factor to use in this hash table.
     */
    public WeakHashSet(int buckets, float ff) {
        // A non-positive bucket count is rejected because indexOf takes a modulus by the table
        // length. The table is never resized, so the load factor is only stored.
        if (buckets <= 0 || ff <= 0.0) {
            throw new IllegalArgumentException();
        }
        size = 0;
        modCount = 0;
        loadFactor = ff;
        nullCount = 0;
        queue = new ReferenceQueue();
        table = WeakEntry.newArray(buckets);
        head = null;
    }

    public boolean add(Object o) {
        // Nulls are counted in nullCount rather than stored in entries, so adding null twice
        // raises the size twice.
        if (o == null) {
            size++;
            nullCount++;
            modCount++;
            return true;
        }
        if (findEntry(o) != null) {
            return false;
        }
        modCount++;
        size++;
        int hash = indexOf(o);
        WeakEntry ent = table[hash];
        // A new entry goes to the front of both its bucket chain and the set-wide head list that
        // the iterator walks.
        head = table[hash] = new WeakEntry(this, o, queue, ent, head);
        return true;
    }

    public void clear() {
        for (int x = 0; x < table.length; x++) {
            table[x] = null;
        }
        nullCount = 0;
        modCount++;
        size = 0;
        head = null;
    }

    public Object clone() {
        // Cleared entries are skipped bucket by bucket. The copies register with the new set's
        // queue so that the clone expunges its own entries.
        WeakHashSet h = new WeakHashSet(1, this.loadFactor);
        h.size = this.size;
        h.nullCount = this.nullCount;
        WeakEntry[] t = WeakEntry.newArray(table.length);
        h.table = t;
        for (int x = 0; x < t.length; x++) {
            if (table[x] == null || table[x].get() == null) {
                t[x] = null;
            }
            else {
                t[x] = (table[x] == null
                        ? null
                        : table[x].copyChain(h.queue));
            }
            for (WeakEntry ent = t[x]; ent != null; ent = ent.next) {
                ent.setQueueNext(h.head);
                h.head = ent;
            }
        }
        return h;
    }

    public boolean contains(Object o) {
        if (o == null) {
            return nullCount > 0;
        }
        return findEntry(o) != null;
    }

    public boolean isEmpty() {
        return nullCount == 0 && size() == 0;
    }

    public Iterator iterator() {
        return new WeakHashSetIterator(this);
    }

    public boolean remove(Object o) {
        if (o == null) {
            if (nullCount > 0) {
                nullCount--;
                modCount++;
                size--;
            }
            // Returns true for null even when no null was present.
            return true;
        }
        WeakEntry ent = findEntry(o);
        if (ent != null) {
            modCount++;
            size--;
            ent.remove();
            return true;
        }
        return false;
    }

    public int size() {
        // Cleared elements are expunged first, so the size drops as referents are collected.
        expungeStaleEntries();
        return size;
    }

    public Object[] toArray(Object[] a) {
        ArrayList l = new ArrayList(a.length);
        for (Iterator i = iterator(); i.hasNext(); ) {
            l.add(i.next());
        }
        return l.toArray(a);
    }

    public Object[] toArray() {
        ArrayList l = new ArrayList();
        for (Iterator i = iterator(); i.hasNext(); ) {
            l.add(i.next());
        }
        return l.toArray();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        Iterator it = iterator();
        buf.append("[");
        while (it.hasNext()) {
            buf.append(String.valueOf(it.next()));
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append("]");
        return buf.toString();
    }

    final void expungeStaleEntries() {
        for (; ; ) {
            // The queue only ever holds WeakEntry objects, since each entry registers itself with
            // this queue.
            WeakEntry ent = (WeakEntry)WeakEntry.class.cast(queue.poll());
            if (ent == null) {
                break;
            }
            ent.remove();
            size--;
        }
    }

    final long getModCount() {
        return modCount;
    }

    final int indexOf(Object k) {
        // The sign bit is masked off so that a negative hashCode still gives a valid bucket index.
        return ((k.hashCode() & 0x7fffffff) % table.length);
    }

    private WeakEntry findEntry(Object k) {
        expungeStaleEntries();
        int hash = indexOf(k);
        WeakEntry ent = table[hash];
        if (ent == null) {
            return null;
        }
        while (ent != null) {
            // WeakEntry.equals compares the live referent, so lookup goes by element equality.
            if (ent.equals(k)) {
                return ent;
            }
            ent = ent.next;
        }
        return null;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.defaultWriteObject();
        // Elements are written as strong references. The weak table itself is transient and is
        // rebuilt on read.
        out.writeObject(toArray());
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        Object[] oar = (Object[])in.readObject();

        // The table gets 1.5 times the stored size, with at least one bucket.
        table = new WeakEntry[Math.max(1, (int)((size * 1.5)))];
        queue = new ReferenceQueue();
        // add() counts the elements again
        size = 0;
        nullCount = 0;
        for (int x = 0; x < oar.length; x++) {
            add(oar[x]);
        }
    }

    private transient ReferenceQueue queue;
    transient WeakEntry[]    table;
    transient WeakEntry      head;

    /**
     * Amount of null objects in this Set.
     */
    long           nullCount;
    private long   modCount;
    private float  loadFactor;

    int            size;

} // WeakHashSet
