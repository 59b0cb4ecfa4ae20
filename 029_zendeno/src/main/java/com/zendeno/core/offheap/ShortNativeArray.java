/*
 * Stores 16-bit shorts in native memory through NativeArray, with each element's dimensions
 * components next to each other. Accessors compute a byte offset, check it against the allocation
 * only when bounds checking is on, and then read or write through NativeMemory. The allocate and
 * allocateView hooks let the base class produce copies and address-sharing views that keep this
 * type.
 */
package com.zendeno.core.offheap;

import com.zendeno.core.memory.NativeMemory;

public class ShortNativeArray extends NativeArray {
    private static final int ELEMENT_SIZE = Short.BYTES;

    public ShortNativeArray(int dimensions, long length) {
        super(dimensions, length);
    }

    public ShortNativeArray(long length) {
        this(1, length);
    }

    private ShortNativeArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    /**
     * The offset is 2 * (dimensions * element + index); with 3 dimensions, element 2 and component
     * 1 that is 2 * 7 = 14 bytes.
     */
    public short getShort(int index, long element) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        return NativeMemory.getShort(address + offset);
    }

    public void setShort(int index, long element, short value) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        NativeMemory.putShort(address + offset, value);
    }

    /**
     * Reads component 0, which is the only component of a one-dimensional array such as the hash
     * map's value table.
     */
    public short getShort(long element) {
        return getShort(0, element);
    }

    public void setShort(long element, short value) {
        setShort(0, element, value);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_SIZE;
    }

    protected ShortNativeArray newArray(long length) {
        return new ShortNativeArray(dimensions, length);
    }

    /**
     * Takes over an existing block without allocating; the base class uses this when resize moves
     * memory to a new array.
     */
    protected ShortNativeArray newView(long length, long address) {
        return new ShortNativeArray(dimensions, length, address);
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
