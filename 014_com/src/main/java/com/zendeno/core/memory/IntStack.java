/*
 * Growable stack of primitive ints, backed by an array that doubles in length when full. pop and
 * peek do not check for emptiness, so callers test isEmpty first.
 */
package com.zendeno.core.memory;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;

import java.util.Arrays;

public class IntStack {

    private int[] values;
    private int size;

    public IntStack() {
        this(16);
    }

    public IntStack(int capacity) {
        this.values = new int[capacity];
    }

    /**
     * Pushes the sequence in iteration order, so its last element ends up on top.
     */
    public IntStack(IntSequence seq) {
        this(seq.size());
        for (IntIterator iterator = seq.iterator(); iterator.hasNext();)
            push(iterator.next());
    }

    public final int pop() {
        return values[--size];
    }

    public final void push(int node) {
        if(size == values.length) {
            values = Arrays.copyOf(values, values.length << 1);
        }
        values[size++] = node;
    }

    public final int peek() {
        return values[size-1];
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int capacity() {
        return values.length;
    }

    /**
     * Keeps the array and its capacity; the old values are overwritten by later pushes.
     */
    public void clear() {
        size = 0;
    }
}
