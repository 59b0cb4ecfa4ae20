package com.zendeno.core.storage.model.stack;

import com.zendeno.core.collections.api.store.LongStore;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections2.LongIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A fixed copy of the values of another store, such as a stack of frame ids, shared by all events
 * with an equal stack. It equals any store with the same values in the same order.
 */
public class StoreCopy extends LongStore {

    private final long[] values;
    private final int hash;

    public StoreCopy(StoreBase source) {
        values = source.toArray();
        int h = 1;
        for (long value : values) {
            h = 31 * h + Long.hashCode(value);
        }
        hash = h;
    }

    public boolean add(long value) {
        throw new UnsupportedOperationException();
    }

    public long get(int index) {
        return values[index];
    }

    public long set(int index, long value) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return values.length;
    }

    public long[] toArray() {
        return values.clone();
    }

    public LongIterator iterator() {
        return new LongIterator() {
            private int next;

            public boolean hasNext() {
                return next < values.length;
            }

            public long next() {
                if (next >= values.length)
                    throw new NoSuchElementException();
                return values[next++];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof StoreCopy)
            return hash == ((StoreCopy) o).hash && Arrays.equals(values, ((StoreCopy) o).values);
        if (!(o instanceof StoreBase))
            return false;
        StoreBase other = (StoreBase) o;
        if (other.size() != values.length)
            return false;
        for (int i = 0; i < values.length; i++) {
            if (other.get(i) != values[i])
                return false;
        }
        return true;
    }

    public int hashCode() {
        return hash;
    }
}
