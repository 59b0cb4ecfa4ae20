package com.zendeno.core.collections.api.store;

import com.zendeno.core.util.collections2.LongIterator;

/**
 * Base of the long stores: a subclass keeps the values; the bulk operations work through its
 * iterator and add.
 */
public abstract class LongStore implements StoreBase {

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Supported only by stores that keep their values in memory.
     */
    public long removeAt(int index) {
        throw new UnsupportedOperationException();
    }

    /**
     * Supported only by stores that keep their values in memory.
     */
    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(StoreBase values) {
        boolean changed = false;
        for (LongIterator it = values.iterator(); it.hasNext(); ) {
            changed |= add(it.next());
        }
        return changed;
    }

    public long[] toArray() {
        long[] result = new long[size()];
        int i = 0;
        for (LongIterator it = iterator(); it.hasNext() && i < result.length; ) {
            result[i++] = it.next();
        }
        return result;
    }
}
