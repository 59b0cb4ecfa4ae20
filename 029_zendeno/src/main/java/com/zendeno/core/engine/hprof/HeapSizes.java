package com.zendeno.core.engine.hprof;

import com.zendeno.core.storage.buffer.AbstractBuffer;

/**
 * Sizes in an HPROF heap dump.
 */
public class HeapSizes {

    /**
     * Rounds up to a multiple of the alignment: align(28, 8) is 32.
     */
    public static long align(long size, long alignment) {
        return (size + alignment - 1) / alignment * alignment;
    }

    /**
     * Bytes of one value of the given HPROF basic type; an object value is one id.
     */
    public static int valueSize(int basicType, AbstractBuffer buffer) {
        switch (basicType) {
            case 2:
                return buffer.getPointerSize();
            case 4:
            case 8:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 4;
            case 7:
            case 11:
                return 8;
            default:
                throw new IllegalArgumentException("unknown hprof basic type " + basicType);
        }
    }
}
