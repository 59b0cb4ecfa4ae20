/*
 * Stores bytes in native memory through NativeArray, laid out element by element so that the
 * dimensions components of one element sit side by side. Each read or write turns an element and
 * component index into a byte offset and checks it only when bounds checking is switched on. It
 * then goes straight to NativeMemory. The allocate and allocateView hooks let the base class build
 * fresh copies and address-sharing views of this same type.
 */
package com.zendeno.core.offheap;

import com.zendeno.core.memory.NativeMemory;

public class ByteNativeArray extends NativeArray {
    private static final int ELEMENT_SIZE = Byte.BYTES;

    public ByteNativeArray(int dimensions, long length) {
        super(dimensions, length);
    }

    public ByteNativeArray(long length) {
        this(1, length);
    }

    private ByteNativeArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    /**
     * The offset is dimensions * element + index because each byte is one unit wide; with 3
     * dimensions, element 2 and component 1 it is 3 * 2 + 1 = 7.
     */
    public byte getByte(int index, long element) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        return NativeMemory.getByte(address + offset);
    }

    public void setByte(int index, long element, byte value) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        NativeMemory.putByte(address + offset, value);
    }

    /**
     * Uses component 0, so for a one-dimensional array the element number is the plain byte
     * offset.
     */
    public byte getByte(long element) {
        return getByte(0, element);
    }

    public void setByte(long element, byte value) {
        setByte(0, element, value);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_SIZE;
    }

    protected ByteNativeArray newArray(long length) {
        return new ByteNativeArray(dimensions, length);
    }

    /**
     * Wraps memory that is already allocated instead of allocating, which is how resize hands its
     * block over without copying.
     */
    protected ByteNativeArray newView(long length, long address) {
        return new ByteNativeArray(dimensions, length, address);
    }

    @Override
    protected NativeArray allocateView(long length, long address) {
        return newView(length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return newArray(length);
    }
}
