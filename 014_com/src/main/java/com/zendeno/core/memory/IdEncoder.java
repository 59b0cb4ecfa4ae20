package com.zendeno.core.memory;

/**
 * Keeps an object size in an int: the size is stored shifted right by the given shift (the size
 * unit is 1 << shift bytes), rounded up to a whole unit, so sizes beyond 2 GB still fit.
 * convert(int, shift) turns a stored value back into a size in bytes.
 */
public final class IdEncoder {

    private IdEncoder() {
    }

    public static int encode(long size, int shift) {
        return (int) ((size + (1L << shift) - 1) >>> shift);
    }

    public static int convert(long size, int shift) {
        return encode(size, shift);
    }

    public static long convert(int stored, int shift) {
        return (stored & 0xFFFFFFFFL) << shift;
    }
}
