package com.zendeno.core.heap.util;

import com.zendeno.core.memory.IdEncoder;

/**
 * Object sizes kept in size units: pointerSize gives the shift for a unit of the given number of
 * bytes, align rounds a size in bytes up to whole units.
 */
public final class ObjectSizes {

    private ObjectSizes() {
    }

    public static int pointerSize(int unitBytes) {
        return Integer.numberOfTrailingZeros(unitBytes);
    }

    public static long align(long size, int shift) {
        return IdEncoder.convert(IdEncoder.encode(size, shift), shift);
    }
}
