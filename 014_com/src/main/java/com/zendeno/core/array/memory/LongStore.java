/*
 * Array of 64-bit longs in native memory, built on NativeArray, with one or more interleaved
 * dimensions per index. Reads and writes go through NativeMemory at the base address plus a
 * computed offset. The nested subclass closes its memory on finalization.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;

public class LongStore extends NativeArray {
    private static final int ELEMENT_BYTES = 8;

    public LongStore(int dimensions, long length) {
        super(dimensions, length);
    }

    public LongStore(long length) {
        this(1, length);
    }

    private LongStore(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    public long getElement(int dimension, long index) {
        // With 2 dimensions, index 5 and dimension 1, the offset is 2*8*5 + 1*8 = 88 bytes.
        long offset = (dimensions * ELEMENT_BYTES * index) + (dimension * ELEMENT_BYTES);

        // Bounds are checked only when the CHECK_BOUNDS flag from NativeArray is set.
        if (CHECK_BOUNDS) {
            checkOffset(dimension, index, offset, ELEMENT_BYTES);
        }

        return NativeMemory.getLong(this.address + offset);
    }

    public void setElement(int dimension, long index, long value) {
        long offset = (dimensions * ELEMENT_BYTES * index) + (dimension * ELEMENT_BYTES);

        if (CHECK_BOUNDS) {
            checkOffset(dimension, index, offset, ELEMENT_BYTES);
        }

        NativeMemory.putLong(this.address + offset, value);
    }

    /**
     * get and set always use dimension 0.
     */
    public long get(long index) {
        return getElement(0, index);
    }

    public void set(long index, long value) {
        setElement(0, index, value);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_BYTES;
    }

    protected LongStore newArrayOfLength(long length) {
        return new LongStore(dimensions, length);
    }

    protected LongStore newArrayAt(long length, long address) {
        return new LongStore(dimensions, length, address);
    }

    /**
     * Views and allocations go through the factory methods, so the finalizing subclass can change
     * the class of views it creates.
     */
    @Override
    protected NativeArray createView(long length, long address) {
        return newArrayAt(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newArrayOfLength(length);
    }

    public static class FinalizingLongArray extends LongStore {
        public FinalizingLongArray(int dimensions, long length) {
            super(dimensions, length);
        }

        public FinalizingLongArray(long length) {
            super(length);
        }

        private FinalizingLongArray(int dimensions, long length, long address) {
            super(dimensions, length, address);
        }

        /**
         * Closes the native memory after the superclass finalizer has run.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }

        @Override
        protected LongStore newArrayAt(long length, long address) {
            return new FinalizingLongArray(getDimensions(), length, address);
        }

        @Override
        protected NativeArray createView(long length, long address) {
            return newArrayAt(length, address);
        }

        /**
         * Uses the base factory, so new allocations are plain LongStore while views are
         * finalizing.
         */
        @Override
        protected NativeArray allocate(long length) {
            return super.newArrayOfLength(length);
        }
    }
}
