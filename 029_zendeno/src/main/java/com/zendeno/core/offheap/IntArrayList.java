/*
 * Keeps a growable list of ints in a native IntNativeArray, with only the first size slots holding
 * list elements. Every write path calls ensureCapacity, which allocates a larger array, copies the
 * live prefix and frees the old block. Growth is either by a factor or by a fixed chunk; the
 * public constructors always pick a factor of 1.0, so capacity doubles. close frees the native
 * memory and must be called by the owner.
 */
package com.zendeno.core.offheap;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

public class IntArrayList extends it.unimi.dsi.fastutil.ints.AbstractIntList implements AutoCloseable {
    private static final int MODE_GROWTH_FACTOR = 0;
    private static final int MODE_GROWTH_CHUNK = 1;
    public static final double DEFAULT_GROWTH_FACTOR = 1.0;
    public static final int DEFAULT_CAPACITY = 10;
    public static final int DEFAULT_GROWTH_CHUNK = 10;

    private transient IntNativeArray elements;
    private int size;
    private int growthChunkMode;
    private double growthFactor;
    private int growthChunk;


    /**
     * Rejects negative capacity, factor or chunk before any native memory is allocated.
     */
    private IntArrayList(int capacity, int growthChunkMode, double growthFactor, int growthChunk) {
        if (capacity < 0)
            throw new IllegalArgumentException("capacity: " + capacity);
        if (growthFactor < 0)
            throw new IllegalArgumentException("growthFactor: " + growthFactor);
        if (growthChunk < 0)
            throw new IllegalArgumentException("growthChunk: " + growthChunk);

        elements = new IntNativeArray(capacity);
        size = 0;

        this.growthChunkMode = growthChunkMode;
        this.growthFactor = growthFactor;
        this.growthChunk = growthChunk;
    }

    public IntArrayList() {
        this(DEFAULT_CAPACITY);
    }

    public IntArrayList(IntCollection c) {
        this(c.size());
        addAll(c);
    }

    @Override
    public int size() {
        return size;
    }

    public IntArrayList(int capacity) {
        this(capacity, MODE_GROWTH_FACTOR, DEFAULT_GROWTH_FACTOR, DEFAULT_GROWTH_CHUNK);
    }

    /**
     * In factor mode, length 10 with factor 1.0 grows to 20; a request for 25 overrides that and
     * gives 25. A zero-length array always grows to exactly the request.
     */
    private int computeNewCapacity(int capacity) {
        int newCapacity;
        if (growthChunkMode == MODE_GROWTH_FACTOR)
            newCapacity = (int) (elements.getLength() * (1.0 + growthFactor));
        else
            newCapacity = ((int) elements.getLength()) + growthChunk;
        if (newCapacity < capacity)
            newCapacity = capacity;
        return newCapacity;
    }

    /**
     * Copies only the size live elements into the new array and frees the old one through close.
     * It returns the new capacity, or the request unchanged if no growth was needed.
     */
    public int ensureCapacity(int capacity) {
        if (capacity > elements.getLength()) {
            capacity = computeNewCapacity(capacity);
            IntNativeArray newElements = new IntNativeArray(capacity);
            newElements.copyFromArray(elements, size);
            close();
            elements = newElements;
        }
        return capacity;
    }

    @Override
    public boolean addAll(IntCollection c) {
        // Grows once for the whole collection, so the per-element add calls below do not
        // reallocate.
        ensureCapacity(size + c.size());
        boolean changed = false;
        for (IntIterator iterator = c.intIterator(); iterator.hasNext(); ) {
            add(iterator.nextInt());
            changed = true;
        }
        return changed;
    }

    public int capacity() {
        return (int) elements.getLength();
    }

    @Override
    public int getInt(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException();
        return elements.getInt(index);
    }

    @Override
    public int popInt() {
        if (size <= 0)
            throw new IndexOutOfBoundsException("pop for empty list");
        // Only lowers size; the popped slot keeps its value.
        return elements.getInt(--size);
    }

    @Override
    public int set(int index, int value) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException();
        int old = elements.getInt(index);
        elements.setInt(index, value);
        return old;
    }

    @Override
    public boolean add(int value) {
        ensureCapacity(size + 1);
        elements.setInt(size, value);
        size++;
        return true;
    }

    @Override
    public void add(int index, int element) {
        ensureIndex(index);

        // Capacity is checked after the index, so a bad index fails before any reallocation. The
        // tail from index onward is then moved up one slot.
        ensureCapacity(size + 1);
        if (index != size)
            elements.copyWithin(index, index + 1, size - index);
        elements.setInt(index, element);
        size++;
    }

    @Override
    public synchronized void close() {
        elements.close();
    }

    /**
     * The returned array is replaced whenever the list grows, and only its first size slots are
     * list elements.
     */
    public IntNativeArray getArray() {
        return elements;
    }
}
