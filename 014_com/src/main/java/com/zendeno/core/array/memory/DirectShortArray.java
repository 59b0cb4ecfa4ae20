/*
 * Array of 16-bit shorts in native memory, built on NativeArray, with one or more interleaved
 * dimensions per index. Values are read and written through NativeMemory at the array's base
 * address plus a computed offset. The nested subclass also closes its memory when finalized.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;

public class DirectShortArray extends NativeArray {
    private static final int ELEMENT_BYTES = 2;

    public DirectShortArray(int dimensions, long length) {
        super(dimensions, length);
    }

    public DirectShortArray(long length) {
        this(1, length);
    }

    private DirectShortArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    public short getElement(int dimension, long index) {
        // All dimensions of one index lie side by side. With 3 dimensions, index 4 and dimension
        // 1, the offset is 3*2*4 + 1*2 = 26 bytes.
        long offset = (dimensions * ELEMENT_BYTES * index) + (dimension * ELEMENT_BYTES);

        // Bounds are checked only when the CHECK_BOUNDS flag from NativeArray is set.
        if (CHECK_BOUNDS) {
            checkOffset(dimension, index, offset, ELEMENT_BYTES);
        }

        return NativeMemory.getShort(this.address + offset);
    }

    public void setElement(int dimension, long index, short value) {
        long offset = (dimensions * ELEMENT_BYTES * index) + (dimension * ELEMENT_BYTES);

        if (CHECK_BOUNDS) {
            checkOffset(dimension, index, offset, ELEMENT_BYTES);
        }

        NativeMemory.putShort(this.address + offset, value);
    }

    /**
     * get and set use dimension 0 only, which covers the whole array in the one-dimensional case.
     */
    public short get(long index) {
        return getElement(0, index);
    }

    public void set(long index, short value) {
        setElement(0, index, value);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_BYTES;
    }

    protected DirectShortArray newArrayOfLength(long length) {
        return new DirectShortArray(dimensions, length);
    }

    protected DirectShortArray newArrayAt(long length, long address) {
        return new DirectShortArray(dimensions, length, address);
    }

    /**
     * createView and allocate go through the two factory methods, so a subclass can choose the
     * class of the new arrays.
     */
    @Override
    protected NativeArray createView(long length, long address) {
        return newArrayAt(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newArrayOfLength(length);
    }

    public static class FinalizingShortArray extends DirectShortArray {
        public FinalizingShortArray(int dimensions, long length) {
            super(dimensions, length);
        }

        public FinalizingShortArray(long length) {
            super(length);
        }

        private FinalizingShortArray(int dimensions, long length, long address) {
            super(dimensions, length, address);
        }

        /**
         * Closes the native memory after the superclass finalizer has run, when the object is
         * finalized.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }

        @Override
        protected DirectShortArray newArrayAt(long length, long address) {
            return new FinalizingShortArray(getDimensions(), length, address);
        }

        @Override
        protected NativeArray createView(long length, long address) {
            return newArrayAt(length, address);
        }

        /**
         * Uses the base factory, so newly allocated arrays are plain DirectShortArray while views
         * made through newArrayAt are finalizing.
         */
        @Override
        protected NativeArray allocate(long length) {
            return super.newArrayOfLength(length);
        }
    }
}
