package com.zendeno.core.heap.util;

import com.zendeno.core.memory.IdEncoder;

/**
 * Object sizes kept in size units: pointerSize gives the shift for a unit of the given number of
 * bytes, align stores a size in those units, rounded up.
 */
public final class ObjectSizes {

    private ObjectSizes() {
    }

    public static int pointerSize(int unitBytes) {
        return Integer.numberOfTrailingZeros(unitBytes);
    }

    public static int align(long size, int shift) {
        return IdEncoder.encode(size, shift);
    }
}
