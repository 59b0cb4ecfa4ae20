package com.zendeno.core.data.util.longs;

import com.zendeno.core.data.util.EntryCursor;

/**
 * Base of the arrays of int or long entries: subclasses read and write entries by index, the
 * rest is built on those.
 */
public abstract class AbstractLongArray {

    public abstract long readEntry(int index);

    /**
     * Writes the entry at index and returns the earlier value where the store knows it, else -1.
     */
    public abstract long writeEntry(int index, long item);

    public abstract int size();

    /**
     * The index of the entry with the given key.
     */
    public abstract long lookup(int key);

    /**
     * Adds the value after the last entry.
     */
    public boolean append(long value) {
        putEntry(size(), value);
        return true;
    }

    public void putEntry(int index, long item) {
        writeEntry(index, item);
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Releases the room kept for growth; nothing to do by default.
     */
    public void compact() {
    }

    /**
     * Walks the entries by index; removing is not supported by default.
     */
    public EntryCursor iterator() {
        return new EntryCursor() {
            private int position;

            public boolean hasNext() {
                return position < size();
            }

            public long next() {
                return readEntry(position++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
