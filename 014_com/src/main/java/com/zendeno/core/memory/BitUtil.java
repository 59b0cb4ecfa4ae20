/*
 * Unsigned 32-bit helpers for shifting longs into and out of int range and for power-of-two
 * exponents.
 */
package com.zendeno.core.memory;

public class BitUtil {

    final static long UINT_MASK = 0xFFFFFFFFL;

    public static int clampShiftRight(long value, int shift) {
        value >>= shift;
        // Any bit set above the low 32 makes the result saturate to 0xFFFFFFFF.
        if((value&~UINT_MASK) > 0)
            value = UINT_MASK;
        return (int) (value & UINT_MASK);
    }

    public static long shiftLeftUnsigned(int parentId, int shift32) {
        return ((long)parentId&UINT_MASK)<<shift32;
    }

    /**
     * Accepts only powers of two: 8 gives 3, 6 throws, and 1 or less gives 0.
     */
    public static int log2(int alignment) {
        int log2 = 0;
        while(alignment > 1) {
            if(alignment%2 > 0)
                throw new IllegalArgumentException("alignment: "+alignment);
            alignment >>>= 1;
            log2++;
        }
        return log2;
    }
}
