package com.zendeno.core.engine.hprof.types;

import com.zendeno.core.heap2.HeapItemType;

/**
 * HPROF basic types as array item types.
 */
public class HprofType {

    /**
     * The array type whose elements have the given HPROF basic type (2 object, 4 boolean, 5 char,
     * 6 float, 7 double, 8 byte, 9 short, 10 int, 11 long).
     */
    public static HeapItemType fromCode(int basicType) {
        switch (basicType) {
            case 2:
                return HeapItemType.OBJECT_ARRAY;
            case 4:
                return HeapItemType.BOOLEAN_ARRAY;
            case 5:
                return HeapItemType.CHAR_ARRAY;
            case 6:
                return HeapItemType.FLOAT_ARRAY;
            case 7:
                return HeapItemType.DOUBLE_ARRAY;
            case 8:
                return HeapItemType.BYTE_ARRAY;
            case 9:
                return HeapItemType.SHORT_ARRAY;
            case 10:
                return HeapItemType.INT_ARRAY;
            case 11:
                return HeapItemType.LONG_ARRAY;
            default:
                throw new IllegalArgumentException("unknown hprof basic type " + basicType);
        }
    }
}
