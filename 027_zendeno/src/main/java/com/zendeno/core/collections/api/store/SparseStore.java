package com.zendeno.core.collections.api.store;

/**
 * An int list that starts without storage and grows its array by half as values are appended; a
 * store that only ever sees a few values stays small.
 */
public class SparseStore implements ArrayStore {
    private static final int[] EMPTY = new int[0];

    private int[] values = EMPTY;
    private int size;

    public void add(int value) {
        if (size == values.length) {
            int[] grown = new int[Math.max(8, size + (size >> 1))];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    public int get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        return values[index];
    }

    public int size() {
        return size;
    }
}
