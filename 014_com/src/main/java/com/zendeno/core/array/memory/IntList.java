/*
 * Implements a growable int list on a one-dimensional IntArray in native memory, where size counts
 * the used slots and the array's length is the capacity. Each add first calls ensureCapacity. When
 * more room is needed, it takes a larger length from grownCapacity, copies the used prefix into a
 * new array and frees the old one. Growth is either multiplicative by a factor or additive by a
 * fixed chunk, and the constructor used sets the mode for that instance. The native storage is
 * released only by close.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.collections.exceptions.Checks;
import it.unimi.dsi.fastutil.ints.AbstractIntList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;

public class IntList extends AbstractIntList
        implements AutoCloseable {

    // growing multiplicative (multiply grow factor by current size)
    private static final int GROWTH_MULTIPLICATIVE = 0;
    // growing additive (add a fixed grow factor to the old size)
    private static final int GROWTH_ADDITIVE = 1;

    /**
     * Default growth factor. This growth factor makes the list double in
     * size.
     */
    public static final double DEFAULT_GROWTH_FACTOR = 1.0;
    public static final int DEFAULT_CAPACITY = 10;

    /**
     * The default growth chunk.
     */
    public static final int DEFAULT_GROWTH_CHUNK = 10;

    /**
     * The native backing array: its length is the capacity, and only the first size entries hold
     * list contents.
     */
    private transient IntArray storage;
    private int size;
    private int growthMode;
    private double growthFactor;
    private int growthChunk;

    private IntList(int capacity, int growthMode, double growthFactor,
                    int growthChunk) {
        if (capacity < 0) {
            Checks.requireNonNegative("capacity", String.valueOf(capacity));
        }
        if (growthFactor < 0d) {
            Checks.requireNonNegative("growthFactor", String.valueOf(growthFactor));
        }
        if (growthChunk < 0) {
            Checks.requireNonNegative("growthChunk", String.valueOf(growthChunk));
        }
        // A capacity of 0 allocates no native memory, and the first add then grows the storage to
        // at least one slot.
        storage = new IntArray(capacity);
        size = 0;
        this.growthMode = growthMode;
        this.growthFactor = growthFactor;
        this.growthChunk = growthChunk;
    }

    public IntList() {
        this(DEFAULT_CAPACITY);
    }

    public IntList(IntCollection list) {
        this(list.size());
        addAll(list);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean addAll(IntCollection c) {
        // Reserving room for the whole collection first lets the per-element adds below run
        // without reallocating.
        ensureCapacity(size + c.size());
        boolean changed = false;
        for (IntIterator iterator = c.iterator(); iterator.hasNext(); ) {
            add(iterator.nextInt());
            changed = true;
        }
        return changed;
    }

    public IntList(int capacity) {
        this(capacity, DEFAULT_GROWTH_FACTOR);
    }

    public IntList(int capacity, double growthFactor) {
        this(capacity, GROWTH_MULTIPLICATIVE, growthFactor,
                DEFAULT_GROWTH_CHUNK);
    }

    public IntList(int capacity, int growthChunk) {
        this(capacity, GROWTH_ADDITIVE, DEFAULT_GROWTH_FACTOR, growthChunk);
    }

    /**
     * Multiplicative mode multiplies the length by (1 + factor), so the default factor of 1.0
     * takes 10 slots to 20; additive mode adds the chunk, taking 10 to 20 by default. A result
     * below the requested size, such as 0 from an empty array, is raised to that size.
     */
    private int grownCapacity(int newSize) {
        int grownCap;
        if (growthMode == GROWTH_MULTIPLICATIVE) {
            grownCap = (int) (storage.getLength() * (1d + growthFactor));
        } else {
            grownCap = (int) storage.getLength() + growthChunk;
        }
        if (grownCap < newSize) {
            grownCap = newSize;
        }
        return grownCap;
    }

    /**
     * The used prefix is copied into the new array before the old one is closed, because close
     * frees the memory being copied. Returns the new capacity, or the requested value unchanged
     * when no growth was needed.
     */
    public int ensureCapacity(int cap) {
        if (cap > storage.getLength()) {
            cap = grownCapacity(cap);
            IntArray newStore = new IntArray(cap);
            newStore.copyPrefix(storage, size);
            close();
            storage = newStore;
        }
        return cap;
    }

    public int getCapacity() {
        return (int) storage.getLength();
    }

    @Override
    public int getInt(int index) {
        if (index < 0 || index >= size) {
            Checks.checkIndex(index, 0, size - 1);
        }
        return storage.getInt(index);
    }


    /**
     * Returns the last element and removes it; the storage capacity is not reduced.
     */
    public final int popInt() {
        if (size <= 0) {
            throw new IndexOutOfBoundsException("pop for empty list");
        }
        return storage.getInt(--size);
    }

    @Override
    public int set(int index, int element) {
        if (index < 0 || index >= size) {
            Checks.checkIndex(index, 0, size - 1);
        }
        final int oldValue = storage.getInt(index);
        storage.setInt(index, element);
        return oldValue;
    }

    @Override
    public boolean add(int element) {
        ensureCapacity(size + 1);
        storage.setInt(size++, element);
        return true;
    }

    /**
     * Frees the native storage, after which the list must not be read or written.
     */
    @Override
    public synchronized void close() {
        storage.close();
    }
}
