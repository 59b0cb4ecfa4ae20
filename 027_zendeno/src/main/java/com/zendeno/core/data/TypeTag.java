/*
 * Kinds of heap dump entries, each with a numeric code, a display description and a primitive
 * flag. fromCode maps a code back to its constant by array index.
 */
package com.zendeno.core.data;

/**
 * Types of heap dump entries.
 */
public enum TypeTag {
    CONCRETE_CLASS(1, "java.lang.Class", true),
    INSTANCE_OF_CLASS(2, "instance", false),
    OBJECT_ARRAY(3, "<class>[]", false),
    BOOLEAN_ARRAY(4, "boolean[]", true),
    BYTE_ARRAY(5, "byte[]", true),
    CHAR_ARRAY(6, "char[]", true),
    SHORT_ARRAY(7, "short[]", true),
    INT_ARRAY(8, "int[]", true),
    LONG_ARRAY(9, "long[]", true),
    FLOAT_ARRAY(10, "float[]", true),
    DOUBLE_ARRAY(11, "double[]", true);

    /**
     * Index is code - 1, so the order of the constants must follow the codes 1 to 11 without gaps.
     */
    private static TypeTag[] BY_CODE = values();

    private int code;
    private String description;
    private boolean primitive;

    public static TypeTag fromCode(int code) {
        // Code 1 gives CONCRETE_CLASS and 11 gives DOUBLE_ARRAY; 0 or 12 throws
        // ArrayIndexOutOfBoundsException.
        return BY_CODE[code - 1];
    }

    private TypeTag(int code, String description, boolean primitive) {
        this.code = code;
        this.description = description;
        this.primitive = primitive;
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }
    public boolean isPrimitive() { return primitive; }

}
