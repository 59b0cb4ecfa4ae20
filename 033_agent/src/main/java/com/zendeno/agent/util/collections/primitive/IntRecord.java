package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;

/**
 * A growable list of ints, read back by index.
 */
public class IntRecord {
    private int[] values;
    private int size;

    public IntRecord(int initialCapacity) {
        values = new int[Math.max(initialCapacity, 1)];
    }

    public void addValue(int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public int getSize() {
        return size;
    }

    public int getValue(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return values[index];
    }

    public void clear() {
        size = 0;
    }
}
