package com.zendeno.core.util.intset;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.AbstractLongList;

/**
 * List of long values kept as ints, for series whose values fit into an int; DataSeries writes
 * such a list with four bytes per value.
 */
public class IntLongSet extends AbstractLongList {
    private final IntArrayList values;

    public IntLongSet(int capacity) {
        values = new IntArrayList(capacity);
    }

    public IntLongSet(int[] values) {
        this.values = new IntArrayList(values);
    }

    @Override
    public long getLong(int index) {
        return values.getInt(index);
    }

    @Override
    public void add(int index, long value) {
        values.add(index, (int) value);
    }

    @Override
    public int size() {
        return values.size();
    }
}
