package com.zendeno.core.graph;

/**
 * Growing int sample array of a series; getData returns the backing array, valid up to size().
 */
public class SampleSet {

    private int[] data = new int[16];
    private int size;

    public int size() {
        return size;
    }

    public int[] getData() {
        return data;
    }

    void add(int[] values, int count) {
        if (size + count > data.length) {
            int[] grown = new int[Math.max(data.length * 2, size + count)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(values, 0, data, size, count);
        size += count;
    }

    void clear() {
        size = 0;
    }

    void copyFrom(SampleSet other) {
        data = (int[]) other.data.clone();
        size = other.size;
    }
}
