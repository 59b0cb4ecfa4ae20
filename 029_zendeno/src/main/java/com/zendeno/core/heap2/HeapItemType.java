package com.zendeno.core.heap2;

public enum HeapItemType {
    CLASS(1, "java.lang.Class", true, 0, '\u0000'),
    INSTANCE(2, "instance", false, 0, '\u0000'),
    OBJECT_ARRAY(3, "<class>[]", false, 0, '\u0000'),
    BOOLEAN_ARRAY(4, "boolean[]", true, 1, 'Z'),
    BYTE_ARRAY(5, "byte[]", true, 1, 'B'),
    CHAR_ARRAY(6, "char[]", true, 2, 'C'),
    SHORT_ARRAY(7, "short[]", true, 2, 'S'),
    INT_ARRAY(8, "int[]", true, 4, 'I'),
    LONG_ARRAY(9, "long[]", true, 8, 'J'),
    FLOAT_ARRAY(10, "float[]", true, 4, 'F'),
    DOUBLE_ARRAY(11, "double[]", true, 8, 'D');

    private static final HeapItemType[] VALUES = values();
    private final int code;
    private final String typeName;
    private final boolean named;
    private final int elementSize;
    private final char signature;

    public static HeapItemType fromCode(int code) {
        return VALUES[code - 1];
    }

    public static HeapItemType fromSignature(char signature) {
        for (HeapItemType t : VALUES) {
            if (t.getSignature() == signature) {
                return t;
            }
        }

        return null;
    }

    private HeapItemType(int code, String typeName, boolean named, int elementSize, char signature) {
        this.code = code;
        this.typeName = typeName;
        this.named = named;
        this.elementSize = elementSize;
        this.signature = signature;
    }

    public int getCode() {
        return this.code;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public boolean isNamed() {
        return this.named;
    }

    public boolean isPrimitiveArray() {
        return this.code >= BOOLEAN_ARRAY.getCode();
    }

    public boolean isArray() {
        return this.code >= OBJECT_ARRAY.getCode();
    }

    public int getElementSize() {
        return this.elementSize;
    }

    public char getSignature() {
        return this.signature;
    }

    public static boolean isArrayType(HeapItemType type) {
        return type != null && type.isArray();
    }

    public boolean isByteOrChar() {
        return this == BYTE_ARRAY || this == CHAR_ARRAY;
    }
}
