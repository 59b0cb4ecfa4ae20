package com.zendeno.core.util.collections.store;

import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections2.LongIterator;

import java.util.NoSuchElementException;

/**
 * A reusable in-memory store that values are read into before they are looked up: it equals any
 * store with the same values in the same order, so it can serve as the key of a lookup among
 * stored copies.
 */
public class StoreTemplate extends LongStore {

    private long[] values = new long[16];
    private int size;

    public boolean add(long value) {
        if (size == values.length) {
            long[] grown = new long[size * 2];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
        return true;
    }

    public long get(int index) {
        checkIndex(index);
        return values[index];
    }

    /**
     * Returns the value that was replaced.
     */
    public long set(int index, long value) {
        checkIndex(index);
        long old = values[index];
        values[index] = value;
        return old;
    }

    public int size() {
        return size;
    }

    public long removeAt(int index) {
        checkIndex(index);
        long value = values[index];
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return value;
    }

    public void clear() {
        size = 0;
    }

    public LongIterator iterator() {
        return new LongIterator() {
            private int next;

            public boolean hasNext() {
                return next < size;
            }

            public long next() {
                if (next >= size)
                    throw new NoSuchElementException();
                return values[next++];
            }

            public void remove() {
                removeAt(--next);
            }
        };
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
    }

    /**
     * Equal to every store that holds the same values in the same order.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof StoreBase))
            return false;
        StoreBase other = (StoreBase) o;
        if (other.size() != size)
            return false;
        for (int i = 0; i < size; i++) {
            if (other.get(i) != values[i])
                return false;
        }
        return true;
    }

    /**
     * The same hash as a StoreCopy of the same values.
     */
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < size; i++) {
            h = 31 * h + Long.hashCode(values[i]);
        }
        return h;
    }
}
