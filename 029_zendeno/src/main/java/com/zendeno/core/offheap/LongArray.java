package com.zendeno.core.offheap;

import com.zendeno.core.memory.NativeMemory;

/**
 * Long-sized native array. Slot `index` of element `element` sits at (dimensions * element +
 * index) * 8 bytes.
 */
public class LongArray extends NativeArray {
    private static final int ELEMENT_SIZE = Long.BYTES;

    public LongArray(int dimensions, long length) {
        super(dimensions, length);
    }

    public LongArray(long length) {
        this(1, length);
    }

    private LongArray(int dimensions, long length, long address) {
        super(dimensions, length, address);
    }

    public long getLong(int index, long element) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        return NativeMemory.getLong(address + offset);
    }

    public void setLong(int index, long element, long value) {
        long offset = ((long) dimensions * ELEMENT_SIZE * element) + index * ((long) ELEMENT_SIZE);
        if (checkBounds) {
            checkAccess(index, element, offset, ELEMENT_SIZE);
        }
        NativeMemory.putLong(address + offset, value);
    }

    public long getLong(long element) {
        return getLong(0, element);
    }

    public void setLong(long element, long value) {
        setLong(0, element, value);
    }

    @Override
    protected int elementSize() {
        return ELEMENT_SIZE;
    }

    @Override
    protected NativeArray allocateView(long length, long address) {
        return new LongArray(dimensions, length, address);
    }

    @Override
    protected NativeArray allocate(long length) {
        return new LongArray(dimensions, length);
    }
}
