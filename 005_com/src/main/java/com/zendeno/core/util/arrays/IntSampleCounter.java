package com.zendeno.core.util.arrays;

import com.zendeno.core.util.collection.primitive.SampleCounter;

import java.util.Arrays;

/**
 * Sample values that fit into an int, stored as ints to halve the memory of a series.
 */
public class IntSampleCounter implements SampleCounter {
    private int[] values;
    private int size;
    private final double growthFactor;

    public IntSampleCounter(int capacity, double growthFactor) {
        this.values = new int[Math.max(capacity, 1)];
        this.growthFactor = growthFactor;
    }

    /**
     * Holds the given values; the array is used as it is, without a copy.
     */
    public IntSampleCounter(int[] values) {
        this.values = values;
        this.size = values.length;
        this.growthFactor = 1.5;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public long get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    @Override
    public void add(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, Math.max(size + 1, (int)(values.length * growthFactor)));
        }
        values[size++] = (int)value;
    }
}
