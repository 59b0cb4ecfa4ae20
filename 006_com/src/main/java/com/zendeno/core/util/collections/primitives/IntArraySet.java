package com.zendeno.core.util.collections.primitives;

import com.zendeno.core.util.intsets.IntCollection;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Iterator;

/**
 * Small set of ints kept in insertion order in an array; adding a value that is already present
 * does nothing. Meant for a few values, such as the call sites of one call tree node.
 */
public class IntArraySet extends IntCollection {

    private final IntArrayList values = new IntArrayList();

    @Override
    public boolean contains(int value) {
        return values.contains(value);
    }

    @Override
    public void add(int value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    @Override
    public IntIterator intIterator() {
        return values.iterator();
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Iterator<Integer> iterator() {
        return values.iterator();
    }
}
