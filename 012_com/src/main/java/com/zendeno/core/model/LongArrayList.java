/*
 * Growable array of primitive longs: add grows the backing storage as needed, toArray copies out
 * the first size values, and clear resets size to zero without releasing storage.
 */
package com.zendeno.core.model;

/**
 * List of longs.
 */
public class LongArrayList {
    private long[] data;
    private int size;

    public LongArrayList(final int initialCapacity) {
        data = new long[initialCapacity];
    }

    public LongArrayList() {
        this(10);
    }

    /**
     * Shrinks storage to exactly size elements; it does nothing when the storage is already full.
     */
    public void trimToSize() {
        final int oldCapacity = data.length;
        if (size < oldCapacity) {
            long[] oldData = data;
            data = new long[size];
            System.arraycopy(oldData, 0, data, 0, size);
        }
    }

    public void ensureCapacity(final int minCapacity) {
        int oldCapacity = data.length;
        if (minCapacity > oldCapacity) {
            long[] oldData = data;
            // Grows by half plus one, so a capacity of 10 becomes 16; if that is still short, it
            // jumps straight to the requested capacity.
            int newCapacity = (oldCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            data = new long[newCapacity];
            System.arraycopy(oldData, 0, data, 0, size);
        }
    }

    public int size() {
        return size;
    }

    public long[] toArray() {
        long[] result = new long[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    /**
     * The index is checked only against the backing array's length, not against size.
     */
    public long get(int index) {
        return data[index];
    }

    public boolean add(long longValue) {
        ensureCapacity(size + 1);
        data[size++] = longValue;
        return true;
    }

    public void clear() {
        size = 0;
    }
}
