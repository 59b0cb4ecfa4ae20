package com.zendeno.api.platform.parameters;

import com.zendeno.core.calltree.ArrayType2;

/**
 * Public wrapper over ArrayType2. Ids come from the wrapped value, so getById(t.getId()) returns t
 * as long as those ids are distinct.
 */
public enum ArrayType {
    /**
     * Array type: array of objects.
     */
    OBJECT_ARRAY(ArrayType2.OBJECT_ARRAY),
    /**
     * Array type: array of booleans.
     */
    BOOLEAN_ARRAY(ArrayType2.BOOLEAN_ARRAY),
    /**
     * Array type: array of bytes.
     */
    BYTE_ARRAY(ArrayType2.BYTE_ARRAY),
    /**
     * Array type: array of chars.
     */
    CHAR_ARRAY(ArrayType2.CHAR_ARRAY),
    /**
     * Array type: array of shorts.
     */
    SHORT_ARRAY(ArrayType2.SHORT_ARRAY),
    /**
     * Array type: array of ints.
     */
    INT_ARRAY(ArrayType2.INT_ARRAY),
    /**
     * Array type: array of longs.
     */
    LONG_ARRAY(ArrayType2.LONG_ARRAY),
    /**
     * Array type: array of floats.
     */
    FLOAT_ARRAY(ArrayType2.FLOAT_ARRAY),
    /**
     * Array type: array of doubles.
     */
    DOUBLE_ARRAY(ArrayType2.DOUBLE_ARRAY);

    private ArrayType2 heapItemType;

    /**
     * Linear scan over all constants. An unknown id throws AssertionError, which is an Error, so
     * handlers that catch Exception do not see it.
     */
    public static ArrayType getById(int id) {
        for (ArrayType type : ArrayType.values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        throw new AssertionError("no array type with id " + id + " found");
    }

    ArrayType(ArrayType2 heapItemType) {
        this.heapItemType = heapItemType;
    }

    public int getId() {
        return heapItemType.getId();
    }

}
