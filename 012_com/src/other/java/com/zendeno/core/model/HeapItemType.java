/*
 * Fixed set of heap item kinds: a class object, an instance, an object array and one array kind
 * per primitive type. Each constant carries a numeric type id, one more than its ordinal, and a
 * display name such as "int[]". It is built on the retrotranslator Enum_ base class; the static
 * block hands the VALUES array to Enum_ so valueOf can find a constant by name. fromId maps a
 * numeric id back to its constant, for example 5 to BYTE_ARRAY.
 */
package com.zendeno.core.model;

/**
 * Heap item types.
 */

public final class HeapItemType extends net.sf.retrotranslator.runtime.java.lang.Enum_<HeapItemType> {

    public static final HeapItemType CONCRETE_CLASS = new HeapItemType("CONCRETE_CLASS", 0, 1, "java.lang.Class");
    public static final HeapItemType INSTANCE_OF_CLASS = new HeapItemType("INSTANCE_OF_CLASS", 1, 2, "instance");
    public static final HeapItemType OBJECT_ARRAY = new HeapItemType("OBJECT_ARRAY", 2, 3, "<class>[]");
    public static final HeapItemType BOOLEAN_ARRAY = new HeapItemType("BOOLEAN_ARRAY", 3, 4, "boolean[]");
    public static final HeapItemType BYTE_ARRAY = new HeapItemType("BYTE_ARRAY", 4, 5, "byte[]");
    public static final HeapItemType CHAR_ARRAY = new HeapItemType("CHAR_ARRAY", 5, 6, "char[]");
    public static final HeapItemType SHORT_ARRAY = new HeapItemType("SHORT_ARRAY", 6, 7, "short[]");
    public static final HeapItemType INT_ARRAY = new HeapItemType("INT_ARRAY", 7, 8, "int[]");
    public static final HeapItemType LONG_ARRAY = new HeapItemType("LONG_ARRAY", 8, 9, "long[]");
    public static final HeapItemType FLOAT_ARRAY = new HeapItemType("FLOAT_ARRAY", 9, 10, "float[]");
    public static final HeapItemType DOUBLE_ARRAY = new HeapItemType("DOUBLE_ARRAY", 10, 11, "double[]");
    /**
     * Linear scan over a fresh copy of the constants on each call; an id outside 1 to 11 throws
     * AssertionError instead of returning null.
     */
    public static HeapItemType fromId(int typeId) {
        for (HeapItemType type : HeapItemType.values()) {
            if (type.getTypeId() == typeId) {
                return type;
            }
        }
        throw new AssertionError("no heap item type with id " + typeId + " found");
    }



    private int typeId;
    private String typeName;

    /**
     * Must stay after the constants and before the static block, because static initializers run
     * in source order and values() reads this array.
     */
    private static final HeapItemType[] VALUES = {CONCRETE_CLASS, INSTANCE_OF_CLASS, OBJECT_ARRAY, BOOLEAN_ARRAY,
            BYTE_ARRAY, CHAR_ARRAY, SHORT_ARRAY, INT_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY};

    private HeapItemType(String name, int ordinal, int typeId, String typeName) {
        super(name, ordinal);
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }


    static Class enumClass;

    static {
        // Resolves this class once into enumClass, which valueOf reuses.
        Class enumType;
        if ((enumType = enumClass) == null) {
            enumType = enumClass = new HeapItemType[0].getClass().getComponentType();
        }
        net.sf.retrotranslator.runtime.java.lang.Enum_.setEnumConstants(enumType, values());
    }

    public static final HeapItemType[] values() {
        try {
            // Returns a copy so callers cannot change the shared array.
            return (HeapItemType[]) VALUES.clone();
        }
        catch (java.lang.Throwable t) {
            throw rethrow(t);
        }
    }

    public static HeapItemType valueOf(String name) {
        Class enumType;
        if ((enumType = enumClass) == null) {
            enumType = enumClass = new HeapItemType[0].getClass().getComponentType();
        }
        // An unknown name is handled by Enum_.valueOf, not here.
        return (HeapItemType) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(enumType, name);
    }


    /**
     * Throws any Throwable unchecked by casting it to a type parameter.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }

}
