package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.model.HeapFieldDescriptor;

/**
 * Sizes of the values of an HPROF file.
 */
public class MathUtil {

    private MathUtil() {
    }

    /**
     * Bytes taken by one value of the given HPROF basic type (the HeapFieldDescriptor type codes);
     * object values take the id size of the file.
     */
    public static int valueSize(int basicType, HeapDataReader reader) {
        switch (basicType) {
            case HeapFieldDescriptor.TYPE_OBJECT:
                return reader.idSize();
            case HeapFieldDescriptor.TYPE_BOOLEAN:
            case HeapFieldDescriptor.TYPE_BYTE:
                return 1;
            case HeapFieldDescriptor.TYPE_CHAR:
            case HeapFieldDescriptor.TYPE_SHORT:
                return 2;
            case HeapFieldDescriptor.TYPE_FLOAT:
            case HeapFieldDescriptor.TYPE_INT:
                return 4;
            case HeapFieldDescriptor.TYPE_DOUBLE:
            case HeapFieldDescriptor.TYPE_LONG:
                return 8;
            default:
                throw new RuntimeException("unknown basic type " + basicType);
        }
    }
}
