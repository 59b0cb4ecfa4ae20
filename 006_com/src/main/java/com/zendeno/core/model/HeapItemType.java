package com.zendeno.core.model;

/**
 * The type of a class instance in the heap dump snapshot.
 */
public enum HeapItemType {
    /**
     * Codes must stay 1-based and in declaration order, since fromCode indexes values() by code -
     * 1.
     */
    CONCRETE_CLASS(0x01, "java.lang.Class", true, 0),
    INSTANCE_OF_CLASS(0x02, "instance", false, 0),
    OBJECT_ARRAY(0x03, "<class>[]", false, 0),
    BOOLEAN_ARRAY(0x04, "boolean[]", true, 1),
    BYTE_ARRAY(0x05, "byte[]", true, 1),
    CHAR_ARRAY(0x06, "char[]", true, 2),
    SHORT_ARRAY(0x07, "short[]", true, 2),
    INT_ARRAY(0x08, "int[]", true, 4),
    LONG_ARRAY(0x09, "long[]", true, 8),
    FLOAT_ARRAY(0x0a, "float[]", true, 4),
    DOUBLE_ARRAY(0x0b, "double[]", true, 8);

    private static HeapItemType[] ALL_TYPES = values();

    /**
     * Returns the constant by its code.
     *
     * @param code The code.
     * @return The Type.
     */
    public static HeapItemType fromCode(int code) {
        // Codes outside 1..11, including 0 from writeNull, throw ArrayIndexOutOfBoundsException.
        return ALL_TYPES[code - 1];
    }

    /**
     * The code.
     */
    private int code;

    /**
     * The type name (may be "&lt;class>[]").
     */
    private String typeName;

    /**
     * Whether it's a primitive.
     */
    private boolean primitive;

    /**
     * The size of an element of this type.
     */
    private int elementSize;

    /**
     * @param code        The code.
     * @param typeName    The type name.
     * @param primitive   Whether it's a primitive.
     * @param elementSize The size of an element.
     */
    private HeapItemType(int code, String typeName, boolean primitive, int elementSize) {
        this.code = code;
        this.typeName = typeName;
        this.primitive = primitive;
        this.elementSize = elementSize;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the type name.
     *
     * @return the type name; "&lt;class>[]" for object arrays.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Whether the type is a primitive.
     *
     * @return whether the type is a primitive.
     */
    public boolean isPrimitive() {
        return primitive;
    }

    /**
     * Whether the type is an array type.
     *
     * @return whether the type is an array type.
     */
    public boolean isArrayType() {
        // Relies on all primitive array codes following OBJECT_ARRAY; OBJECT_ARRAY itself, at code
        // 3, is therefore not counted as an array type.
        return code >= BOOLEAN_ARRAY.getCode();
    }

    /**
     * Gets the size of elements of the corresponding array type, in bytes.
     *
     * @return the element size for primitive arrays, 0 otherwise.
     */
    public int getElementSize() {
        return elementSize;
    }
}
