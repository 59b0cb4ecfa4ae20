/*
 * Stack whose entries pair an int with an object, held in two parallel arrays that grow together
 * by doubling. push stores both halves. pop and popInt each remove a whole entry but return only
 * one half, so reading both halves needs peekInt or peek before popping.
 */
package com.zendeno.core.memory;

import java.util.Arrays;

public class ObjectStack<T> {

    private int[] ints;
    private Object[] values;
    private int size;

    public ObjectStack() {
        this(16);
    }

    public ObjectStack(int capacity) {
        this.ints = new int[capacity];
        this.values = new Object[capacity];
    }

    @SuppressWarnings("unchecked")
    public final T pop() {
        return (T) values[--size];
    }

    public final int popInt() {
        return ints[--size];
    }

    public final void push(int node, T value) {
        if(size == ints.length) {
            int newLength = ints.length << 1;
            ints = Arrays.copyOf(ints, newLength);
            values = Arrays.copyOf(values, newLength);
        }
        values[size] = value;
        ints[size++] = node;
    }

    public final int peekInt() {
        return ints[size-1];
    }

    @SuppressWarnings("unchecked")
    public final T peek() {
        return (T) values[size-1];
    }

    public final int size() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final int capacity() {
        return ints.length;
    }
}
