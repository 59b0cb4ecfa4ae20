package com.zendeno.agent.util.collections.primitive;

import java.util.Arrays;

/**
 * Growable list of int values (telemetry times and telemetry series read from the agent stream).
 */
public class IntVector {
    private static final int DEFAULT_CAPACITY = 16;

    private int[] values;
    private int size;

    public IntVector() {
        this(DEFAULT_CAPACITY);
    }

    public IntVector(int initialCapacity) {
        values = new int[Math.max(initialCapacity, 0)];
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    public void set(int index, int value) {
        checkIndex(index);
        values[index] = value;
    }

    public int size() {
        return size;
    }

    /**
     * Grows the backing array so that it holds at least minCapacity values.
     */
    public void ensureCapacity(int minCapacity) {
        if (minCapacity > values.length) {
            values = Arrays.copyOf(values, Math.max(minCapacity, values.length * 2));
        }
    }

    /**
     * A copy of the values; changing it does not change this vector.
     */
    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    /**
     * The backing array itself, first trimmed to the number of values.
     */
    public int[] getValues() {
        if (values.length != size) {
            values = Arrays.copyOf(values, size);
        }
        return values;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }

    public String toString() {
        return Arrays.toString(toArray());
    }
}
