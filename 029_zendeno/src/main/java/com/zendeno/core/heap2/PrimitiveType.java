/*
 * Lists the Java primitive types, each with a display name used by toString, its keyword, an int
 * code and the heap item type for arrays of that primitive. The codes are not in declaration
 * order, so lookups must use getCode rather than the ordinal.
 */
package com.zendeno.core.heap2;

public enum PrimitiveType {
    BOOLEAN("Boolean", "boolean", 4, HeapItemType.BOOLEAN_ARRAY),
    BYTE("Byte", "byte", 8, HeapItemType.BYTE_ARRAY),
    CHAR("Character", "char", 5, HeapItemType.CHAR_ARRAY),
    DOUBLE("Double", "double", 7, HeapItemType.DOUBLE_ARRAY),
    FLOAT("Float", "float", 6, HeapItemType.FLOAT_ARRAY),
    INT("Integer", "int", 10, HeapItemType.INT_ARRAY),
    LONG("Long", "long", 11, HeapItemType.LONG_ARRAY),
    SHORT("Short", "short", 9, HeapItemType.SHORT_ARRAY);

    private final String displayName;
    private final String javaName;
    private final int code;
    private final HeapItemType arrayType;

    PrimitiveType(String displayName, String javaName, int code, HeapItemType arrayType) {
        this.displayName = displayName;
        this.javaName = javaName;
        this.code = code;
        this.arrayType = arrayType;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getJavaName() {
        return this.javaName;
    }

    public int getCode() {
        return this.code;
    }

    public HeapItemType getArrayType() {
        return this.arrayType;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
