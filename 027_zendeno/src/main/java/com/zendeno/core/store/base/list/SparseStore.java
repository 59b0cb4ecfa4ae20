package com.zendeno.core.store.base.list;

import java.util.Arrays;

/**
 * A growable list of ints, filled one by one and handed out as an array.
 */
public class SparseStore
{
    private int[] values = new int[16];
    private int size;

    public void add(int value)
    {
        if (size == values.length)
            values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int size()
    {
        return size;
    }

    /**
     * The values added, in order.
     */
    public int[] toArray()
    {
        return Arrays.copyOf(values, size);
    }
}
