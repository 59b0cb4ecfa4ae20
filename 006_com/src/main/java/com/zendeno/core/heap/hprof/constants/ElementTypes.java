package com.zendeno.core.heap.hprof.constants;

import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;

/**
 * Element types of the primitive array records of an HPROF file.
 */
public class ElementTypes {

    private ElementTypes() {
    }

    /**
     * The array kind for an HPROF basic type code (the HeapFieldDescriptor type codes).
     */
    public static HeapItemType fromCode(int basicType) {
        switch (basicType) {
            case HeapFieldDescriptor.TYPE_OBJECT:
                return HeapItemType.OBJECT_ARRAY;
            case HeapFieldDescriptor.TYPE_BOOLEAN:
                return HeapItemType.BOOLEAN_ARRAY;
            case HeapFieldDescriptor.TYPE_CHAR:
                return HeapItemType.CHAR_ARRAY;
            case HeapFieldDescriptor.TYPE_FLOAT:
                return HeapItemType.FLOAT_ARRAY;
            case HeapFieldDescriptor.TYPE_DOUBLE:
                return HeapItemType.DOUBLE_ARRAY;
            case HeapFieldDescriptor.TYPE_BYTE:
                return HeapItemType.BYTE_ARRAY;
            case HeapFieldDescriptor.TYPE_SHORT:
                return HeapItemType.SHORT_ARRAY;
            case HeapFieldDescriptor.TYPE_INT:
                return HeapItemType.INT_ARRAY;
            case HeapFieldDescriptor.TYPE_LONG:
                return HeapItemType.LONG_ARRAY;
            default:
                throw new RuntimeException("unknown basic type " + basicType);
        }
    }
}
