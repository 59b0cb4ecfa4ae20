package com.zendeno.core.data.util.longs;

import java.util.Arrays;

/**
 * A {@link LongStorage} held in an int array in memory.
 */
public class MemoryLongStorage implements LongStorage {
    private int[] values = new int[16];
    private int size;

    public int get(int index) {
        checkIndex(index);
        return values[index];
    }

    public int set(int index, int value) {
        checkIndex(index);
        int old = values[index];
        values[index] = value;
        return old;
    }

    public void put(int index, int value) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        if (index >= values.length) {
            values = Arrays.copyOf(values, Math.max(index + 1, values.length * 2));
        }
        values[index] = value;
        if (index >= size) {
            size = index + 1;
        }
    }

    public long find(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return size;
    }

    public void clear() {
        Arrays.fill(values, 0, size, 0);
        size = 0;
    }

    public void compact() {
        values = Arrays.copyOf(values, Math.max(size, 1));
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
    }
}
