/*
 * Stores one-byte elements in native memory as rows with a fixed number of columns, and finds
 * element (idx, row) by its byte offset from the array's start address. The allocate and view
 * hooks let the base class build copies and resized arrays of the same kind. The cleanable
 * subclass frees its memory when it is garbage collected.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.memory.NativeMemory;

public class ByteArray extends NativeArray {
    private static final int ELEMENT_BYTES = 1;

    public ByteArray(int dimension, long length) {
        super(dimension, length);
    }

    public ByteArray(long length) {
        this(1, length);
    }

    private ByteArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    public byte getByteAt(int idx, long row) {
        // Row-major offset with one byte per element: with 3 dimensions, row 2 and idx 1 give
        // 3*2+1 = 7.
        final long off = dimensions * 1 * row + idx * 1;
        if (CHECK_BOUNDS) {
            checkOffset(idx, row, off, 1);
        }
        return NativeMemory.getByte(address + off);
    }

    public void setByteAt(int idx, long row, byte val) {
        final long off = dimensions * 1 * row + idx * 1;
        if (CHECK_BOUNDS) {
            checkOffset(idx, row, off, 1);
        }
        NativeMemory.putByte(address + off, val);
    }

    public byte getByte(long row) {
        return getByteAt(0, row);
    }

    public void setByte(long row, byte val) {
        setByteAt(0, row, val);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_BYTES;
    }

    protected ByteArray newBuffer(long length) {
        return new ByteArray(dimensions, length);
    }

    protected ByteArray newView(long length, long address) {
        return new ByteArray(dimensions, length, address);
    }

    @Override
    protected NativeArray createView(long length, long address) {
        return newView(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newBuffer(length);
    }

    public static class CleanableByteArray extends ByteArray {
        public CleanableByteArray(int dimension, long length) {
            super(dimension, length);
        }

        public CleanableByteArray(long length) {
            super(length);
        }

        private CleanableByteArray(int dimensions, long length, long address) {
            super(dimensions, length, address);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Freeing goes through close, which zeroes the address, so an array that was already
            // closed is not freed a second time here.
            close();
        }

        @Override
        protected ByteArray newView(long length, long address) {
            // Views built by resize stay cleanable, so memory handed over to them is still freed
            // when they are collected.
            return new CleanableByteArray(getDimensions(), length, address);
        }


        @Override
        protected NativeArray createView(long length, long address) {
            return newView(length, address);
        }

        @Override
        protected NativeArray allocate(long length) {
            // Copies made by copyRange come from ByteArray.newBuffer, so they are plain,
            // non-cleanable arrays.
            return super.newBuffer(length);
        }
    }
}
