/*
 * Stores four-byte ints in native memory as rows with a fixed number of columns. It offers typed
 * get and set by (column, row), plus column-0 shortcuts for one-dimensional use. The bulk helpers
 * fill the array, copy from a list, or copy leading rows from another array directly through
 * NativeMemory, stepping by the row width in bytes. The allocate and view hooks give the base
 * class copies and resized arrays of the same type. The cleanable subclass overrides these hooks
 * so their results are cleanable too, and it frees its memory on finalization.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;
import com.zendeno.core.util.collections2.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;

public class IntArray extends NativeArray {
    private static final int ELEMENT_BYTES = 4;


    public IntArray(int dimensions, long length) {
        super(dimensions, length);
    }

    public IntArray(int dimensions, long length, File file) throws IOException {
        super(dimensions, length, file);
    }

    public IntArray(long length) {
        this(1, length);
    }

    private IntArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }


    public int getIntAt(int idx, long row) {
        // Byte offset of column idx in a row: with 2 dimensions, row 3 and idx 1 give 2*4*3 + 1*4
        // = 28.
        final long off = dimensions * ELEMENT_BYTES * row + idx * ELEMENT_BYTES;
        if (CHECK_BOUNDS) {
            checkOffset(idx, row, off, ELEMENT_BYTES);
        }
        return NativeMemory.getInt(address + off);
    }

    public void setIntAt(int idx, long row, int val) {
        final long off = dimensions * ELEMENT_BYTES * row + idx * ELEMENT_BYTES;
        if (CHECK_BOUNDS) {
            checkOffset(idx, row, off, ELEMENT_BYTES);
        }
        NativeMemory.putInt(address + off, val);
    }

    public int getInt(long row) {
        return getIntAt(0, row);
    }

    public void setInt(long row, int val) {
        setIntAt(0, row, val);
    }

    /**
     * Yields column 0 of every row from 0 to length-1; removing elements is not supported.
     */
    public IntIterator iterator() {
        return new IntIterator() {
            long cur = 0, end = length;

            @Override
            public boolean hasNext() {
                return cur < end;
            }

            @Override
            public int next() {
                return getInt(cur++);
            }

            @Override public void remove() { throw new UnsupportedOperationException(); }
        };
    }

    @Override
    protected int elementSize() {
        return ELEMENT_BYTES;
    }

    protected IntArray newBuffer(long length) {
        return new IntArray(dimensions, length);
    }

    protected IntArray newView(long length, long address) {
        return new IntArray(dimensions, length, address);
    }

    @Override
    protected NativeArray createView(long length, long address) {
        return newView(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newBuffer(length);
    }

    /**
     * Overrides both newBuffer and newView, so copies from copyRange and arrays from resize are
     * also freed when they are collected.
     */
    public static class CleanableIntArray extends IntArray {
        public CleanableIntArray(int dimensions, long length) {
            super(dimensions, length);
        }

        public CleanableIntArray(long length) {
            super(length);
        }

        public CleanableIntArray(int dimensions, long length, long address) {
            super(dimensions, length, address);
        }

        @Override
        protected IntArray newBuffer(long length) {
            return new CleanableIntArray(getDimensions(), length);
        }

        @Override
        protected IntArray newView(long length, long address) {
            return new CleanableIntArray(getDimensions(), length, address);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }

        @Override
        protected NativeArray createView(long length, long address) {
            return newView(length, address);
        }

        @Override
        protected NativeArray allocate(long length) {
            return newBuffer(length);
        }
    }

    /**
     * Only column 0 of each row is written, because the stride is a whole row: with 2 dimensions
     * the writes land at byte offsets 0, 8, 16 and so on, and the other columns keep their values.
     */
    public void fill(int value) {
        final long limit = length;
        long addr = this.address;
        final int off = dimensions * ELEMENT_BYTES;
        for (long i = 0; i < limit; i++) {
            NativeMemory.putInt(addr + off * i, value);
        }
    }
    /**
     * Puts list element i into column 0 of row i. Rows past the list's size keep their values, and
     * a list longer than the array is rejected before any write.
     */
    public void copyFrom(IntList list) {
        final int limit = list.size();
        if (limit > length) {
            throw new IllegalArgumentException("array list too large");
        }
        long addr = this.address;
        final int off = dimensions * ELEMENT_BYTES;
        for (int i = 0; i < limit; i++) {
            NativeMemory.putInt(addr + off * i, list.getInt(i));
        }
    }

    /**
     * Copies the first size whole rows of src to the start of this array in one memory copy.
     * Before copying it checks that the dimensions match and that size fits both arrays.
     */
    public void copyPrefix(IntArray src, long size) {
        if (src.getDimensions() != dimensions) {
            throw new IllegalArgumentException("dimensions must match");
        }
        if (size > length) {
            throw new IllegalArgumentException("array list too large");
        }
        if (size > src.getLength()) {
            throw new IllegalArgumentException("size larger than initial array");
        }
        final long addr = this.address;
        final long off = dimensions * ELEMENT_BYTES;
        // The byte count is rows times row width: 5 rows of 2 ints copy 5*8 = 40 bytes.
        NativeMemory.copyMemory(src.address, addr, size * off);
    }


}
