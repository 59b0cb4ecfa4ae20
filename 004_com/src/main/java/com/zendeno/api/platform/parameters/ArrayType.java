package com.zendeno.api.platform.parameters;

import com.zendeno.core.events.ItemType;

/**
 * <p>The type of a heap element that represents an array.</p>
 *
 */
public enum ArrayType {

    OBJECT_ARRAY(ItemType.OBJECT_ARRAY),
    BOOLEAN_ARRAY(ItemType.BOOLEAN_ARRAY),
    BYTE_ARRAY(ItemType.BYTE_ARRAY),
    CHAR_ARRAY(ItemType.CHAR_ARRAY),
    SHORT_ARRAY(ItemType.SHORT_ARRAY),
    INT_ARRAY(ItemType.INT_ARRAY),
    LONG_ARRAY(ItemType.LONG_ARRAY),
    FLOAT_ARRAY(ItemType.FLOAT_ARRAY),
    DOUBLE_ARRAY(ItemType.DOUBLE_ARRAY);

    /**
     * The tag of this item type serves as the public array type ID.
     */
    private ItemType heapItemType;

    /**
     * Retrieve the array type by ID.
     * @param id an array type ID
     * @return the array type for <code>id</code>.
     * @throws AssertionError if no array type for <code>id</code> could be found
     */
    public static ArrayType getById(int id) {
        // Linear scan over nine constants; IDs are assumed unique, and the first match wins.
        for (ArrayType arrayType : values()) {
            if (arrayType.getId() == id) {
                return arrayType;
            }
        }
        // An unknown ID is treated as a programming error rather than a recoverable input error.
        throw new AssertionError("no array type with id " + id + " found");
    }

    ArrayType(ItemType heapItemType) {
        this.heapItemType = heapItemType;
    }

    public int getId() {
        return this.heapItemType.getTag();
    }

}
