/*
 * Stores 32-bit ints in native memory through NativeArray, with each element's dimensions
 * components kept together. Besides indexed access, it offers bulk operations that work on raw
 * byte ranges through NativeMemory: fill, copying from a list or another array, and moving a range
 * within itself. The nested AutoFreeIntArray variant ties freeing to garbage collection, and its
 * overrides keep that behaviour for the copies and views the base class creates.
 */
package com.zendeno.core.offheap;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import com.zendeno.core.memory.NativeMemory;

import java.io.File;
import java.io.IOException;

public class IntNativeArray extends NativeArray {
    private static final int ELEMENT_SIZE = Integer.BYTES;

    public IntNativeArray(int dimensions, long length) {
        super(dimensions, length);
    }

    /**
     * Allocates length * dimensions * 4 bytes and loads them from the file through the base class.
     */
    public IntNativeArray(int dimensions, long length, File file) throws IOException {
        super(dimensions, length, file);
    }

    public IntNativeArray(long length) {
        this(1, length);
    }

    private IntNativeArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    /**
     * With 2 dimensions, element 3 and component 1, the offset is 2 * 4 * 3 + 4 = 28 bytes.
     */
    public int getInt(int index, long element) {
        long offset = dimensions * ELEMENT_SIZE * element + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        return NativeMemory.readInt(address + offset);
    }

    public void setInt(int index, long element, int value) {
        long offset = dimensions * ELEMENT_SIZE * element + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        NativeMemory.putInt(address + offset, value);
    }

    public int getInt(long element) {
        return getInt(0, element);
    }

    public void setInt(long element, int value) {
        setInt(0, element, value);
    }

    public int get(long element) {
        return getInt(element);
    }

    public void set(long element, int value) {
        setInt(element, value);
    }

    /**
     * Cast to int, so lengths beyond Integer.MAX_VALUE do not fit.
     */
    public int size() {
        return (int) length;
    }

    /**
     * The iterator captures the length when created and reads component 0 of each element in turn.
     */
    public IntIterator iterator() {
        return new IntIterator() {
            long index = 0;
            long size = length;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public int nextInt() {
                return getInt(index++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected IntNativeArray newArray(long length) {
        return new IntNativeArray(dimensions, length);
    }

    protected IntNativeArray newView(long length, long address) {
        return new IntNativeArray(dimensions, length, address);
    }

    /**
     * Steps one whole element at a time and writes only component 0 of each; the other components
     * keep their values.
     */
    public void fill(int value) {
        long length = this.length;
        long address = this.address;
        long offset = dimensions * (long) ELEMENT_SIZE;
        for (long i = 0; i < length; i++) {
            NativeMemory.putInt(address + offset * i, value);
        }
    }

    /**
     * Writes list item i into component 0 of element i; elements past the list's size are left as
     * they were.
     */
    public void copyFrom(IntList list) {
        int n = list.size();
        if (n > length)
            throw new IllegalArgumentException("array list too large");

        long address = this.address;
        long offset = dimensions * (long) ELEMENT_SIZE;
        for (int i = 0; i < n; i++) {
            NativeMemory.putInt(address + offset * i, list.getInt(i));
        }
    }

    /**
     * Copies size whole elements, all components included, as one block of size * dimensions * 4
     * bytes. Dimensions must match and both arrays must hold at least size elements.
     */
    public void copyFromArray(IntNativeArray arr, long size) {
        if (arr.getDimensions() != dimensions)
            throw new IllegalArgumentException("dimensions must match");

        if (size > length)
            throw new IllegalArgumentException("array list too large");

        if (size > arr.getLength())
            throw new IllegalArgumentException("size larger than initial array");

        long address = this.address;
        long offset = dimensions * (long) ELEMENT_SIZE;
        NativeMemory.copyMemory(arr.address, address, size * offset);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_SIZE;
    }

    /**
     * Moves length whole elements from srcIndex to dstIndex with a single NativeMemory.copyMemory
     * call and no bounds check.
     */
    public void copyWithin(int srcIndex, int dstIndex, int length) {
        long offset = dimensions * (long) ELEMENT_SIZE;
        NativeMemory.copyMemory(address + offset * srcIndex, address + offset * dstIndex, length * offset);
    }

    @Override
    protected NativeArray allocateView(long length, long address) {
        return newView(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newArray(length);
    }

    // frees its native memory when garbage collected
    public static class AutoFreeIntArray extends IntNativeArray {

        public AutoFreeIntArray(int dimensions, long length) {
            super(dimensions, length);
        }

        public AutoFreeIntArray(long length) {
            super(length);
        }

        public AutoFreeIntArray(int dimensions, long length, long address) {
            super(dimensions, length, address);
        }

        /**
         * Keeps the auto-free type, so slices and resized views of this array are also freed on
         * collection.
         */
        @Override
        protected IntNativeArray newArray(long length) {
            return new AutoFreeIntArray(getDimensions(), length);
        }

        @Override
        protected IntNativeArray newView(long length, long address) {
            return new AutoFreeIntArray(getDimensions(), length, address);
        }

        /**
         * close does nothing once the address is 0, so an array whose memory was handed on by
         * resize frees nothing here.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }
    }
}
