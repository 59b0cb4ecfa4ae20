/*
 * Maps the nine Java array kinds to heap object types and back by numeric code. getById searches
 * all constants in declaration order.
 */
package com.zendeno.api.platform.parameters;

import com.zendeno.core.model.HeapObjectType;

public enum ArrayType {
    OBJECT_ARRAY(HeapObjectType.OBJECT_ARRAY),
    BOOLEAN_ARRAY(HeapObjectType.BOOLEAN_ARRAY),
    BYTE_ARRAY(HeapObjectType.BYTE_ARRAY),
    CHAR_ARRAY(HeapObjectType.CHAR_ARRAY),
    SHORT_ARRAY(HeapObjectType.SHORT_ARRAY),
    INT_ARRAY(HeapObjectType.INT_ARRAY),
    LONG_ARRAY(HeapObjectType.LONG_ARRAY),
    FLOAT_ARRAY(HeapObjectType.FLOAT_ARRAY),
    DOUBLE_ARRAY(HeapObjectType.DOUBLE_ARRAY);

    private final HeapObjectType heapItemType;

    /**
     * If no constant matches, an AssertionError is thrown directly, so this happens even with
     * assertions disabled. If two constants share a code, the first declared one is returned.
     */
    public static ArrayType getById(int id) {
        for (ArrayType arrayType: values()) {
            if (arrayType.getId() == id) {
                return arrayType;
            }
        }
        throw new AssertionError("no array type with id " + id + " found");
    }

    ArrayType(HeapObjectType heapItemType) {
        this.heapItemType = heapItemType;
    }

    public int getId() {
        return heapItemType.getCode();
    }
}
