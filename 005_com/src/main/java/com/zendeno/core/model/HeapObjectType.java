/*
 * Lists the kinds of heap object, each with a one-based code, a display name, a primitive flag, an
 * element size in bytes and a signature character. Lookups go by code or by signature character.
 * The array tests compare codes, so the declaration order and the code values must stay in step.
 */
package com.zendeno.core.model;

public enum HeapObjectType {
    CLASS(0x01, "java.lang.Class", true, 0, (char) 0),
    INSTANCE(0x02, "instance", false, 0, (char) 0),
    OBJECT_ARRAY(0x03, "<class>[]", false, 0, (char) 0),
    BOOLEAN_ARRAY(0x04, "boolean[]", true, 1, 'Z'),
    BYTE_ARRAY(0x05, "byte[]", true, 1, 'B'),
    CHAR_ARRAY(0x06, "char[]", true, 2, 'C'),
    SHORT_ARRAY(0x07, "short[]", true, 2, 'S'),
    INT_ARRAY(0x08, "int[]", true, 4, 'I'),
    LONG_ARRAY(0x09, "long[]", true, 8, 'J'),
    FLOAT_ARRAY(0x0a, "float[]", true, 4, 'F'),
    DOUBLE_ARRAY(0x0b, "double[]", true, 8, 'D');

    /**
     * Cached so lookups don't copy values() each time. fromCode indexes it directly, which holds
     * only while codes run 1 to 11 in declaration order.
     */
    private static final HeapObjectType[] ALL = values();

    public static HeapObjectType fromCode(int code) {
        // Code 8 gives ALL[7], which is INT_ARRAY. Code 0, or any code above 11, throws
        // ArrayIndexOutOfBoundsException.
        return ALL[code - 1];
    }

    public static HeapObjectType fromSignature(char sig) {
        // CLASS, INSTANCE and OBJECT_ARRAY all carry (char) 0, so a zero character matches CLASS
        // first. A character that matches nothing gives null.
        for (HeapObjectType type : ALL) {
            if (type.getSignatureChar() == sig)
                return type;
        }
        return null;
    }

    private final int code;
    private final boolean primitive;
    private final String javaName;
    private final int elementSize;
    private final char signatureChar;

    HeapObjectType(int code, String javaName, boolean primitive, int elementSize, char signatureChar) {
        this.code = code;
        this.javaName = javaName;
        this.primitive = primitive;
        this.elementSize = elementSize;
        this.signatureChar = signatureChar;
    }

    public int getCode() {
        return code;
    }

    public String getJavaName() {
        return javaName;
    }

    /**
     * The flag is also true for CLASS, so this differs from isPrimitiveArray.
     */
    public boolean isPrimitive() {
        return primitive;
    }

    public boolean isPrimitiveArray() {
        // True for codes 4 and up, from boolean[] to double[].
        return this.code >= BOOLEAN_ARRAY.getCode();
    }

    public boolean isArray() {
        // True from code 3, so object arrays count along with primitive arrays.
        return this.code >= OBJECT_ARRAY.getCode();
    }

    /**
     * Zero for CLASS, INSTANCE and OBJECT_ARRAY; for primitive arrays it is the width of one
     * element, e.g. 8 for long[].
     */
    public int getElementSize() {
        return elementSize;
    }

    public char getSignatureChar() {
        return signatureChar;
    }

    public static boolean isArrayType(HeapObjectType type) {
        return type != null && type.isArray();
    }

    public boolean isByteOrChar() {
        return this == BYTE_ARRAY || this == CHAR_ARRAY;
    }
}
