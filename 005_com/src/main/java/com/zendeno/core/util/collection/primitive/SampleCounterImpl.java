package com.zendeno.core.util.collection.primitive;

import java.util.Arrays;

/**
 * Sample values stored as longs. The array grows by the growth factor when it is full.
 */
public class SampleCounterImpl implements SampleCounter {
    private static final int DEFAULT_CAPACITY = 10;
    private static final double DEFAULT_GROWTH_FACTOR = 1.5;

    private long[] values;
    private int size;
    private final double growthFactor;

    public SampleCounterImpl() {
        this(DEFAULT_CAPACITY, DEFAULT_GROWTH_FACTOR);
    }

    public SampleCounterImpl(int capacity, double growthFactor) {
        this.values = new long[Math.max(capacity, 1)];
        this.growthFactor = growthFactor;
    }

    /**
     * Holds the given values; the array is used as it is, without a copy.
     */
    public SampleCounterImpl(long[] values) {
        this.values = values;
        this.size = values.length;
        this.growthFactor = DEFAULT_GROWTH_FACTOR;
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
        values[size++] = value;
    }
}
