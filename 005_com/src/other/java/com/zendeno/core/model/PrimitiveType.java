/*
 * Maps each Java primitive type to its wrapper class name, its keyword and the heap object type of
 * its arrays, along with an int size that getSize returns unchanged.
 */
package com.zendeno.core.model;

/**
 * Java primitive types with their wrapper name, keyword and heap array type.
 */
public enum PrimitiveType
{
    BOOLEAN("Boolean", "boolean", 4, HeapObjectType.BOOLEAN_ARRAY),
    BYTE("Byte", "byte", 8, HeapObjectType.BYTE_ARRAY),
    CHAR("Character", "char", 5, HeapObjectType.CHAR_ARRAY),
    DOUBLE("Double", "double", 7, HeapObjectType.DOUBLE_ARRAY),
    FLOAT("Float", "float", 6, HeapObjectType.FLOAT_ARRAY),
    INT("Integer", "int", 10, HeapObjectType.INT_ARRAY),
    LONG("Long", "long", 11, HeapObjectType.LONG_ARRAY),
    SHORT("Short", "short", 9, HeapObjectType.SHORT_ARRAY);

    private final String displayName;
    private final String typeName;
    /**
     * Each constant pairs with the array type of the same kind, for example LONG with LONG_ARRAY.
     */
    private final HeapObjectType arrayType;
    private final int size;

    PrimitiveType(String displayName, String typeName, int size, HeapObjectType arrayType)
    {
        this.displayName = displayName;
        this.typeName = typeName;
        this.size = size;
        this.arrayType = arrayType;
    }

    public String getDisplayName()  { return displayName; }

    public String getTypeName() { return typeName; }

    public int getSize() {
        return size;
    }

    public HeapObjectType getArrayType()    { return arrayType; }

    @Override
    public String toString()
    {
        // Prints the wrapper name, so INT shows as Integer rather than int.
        return getDisplayName();
    }
}
