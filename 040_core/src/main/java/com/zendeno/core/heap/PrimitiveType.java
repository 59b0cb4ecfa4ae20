/*
 * Maps each Java primitive type to its boxed display name, its keyword, an int held in size and
 * the matching FieldType, all fixed at construction; toString yields the display name.
 */
package com.zendeno.core.heap;

public enum PrimitiveType {
    BOOLEAN("Boolean", "boolean", 4, FieldType.BOOLEAN),
    BYTE("Byte", "byte", 8, FieldType.BYTE),
    CHAR("Character", "char", 5, FieldType.CHAR),
    DOUBLE("Double", "double", 7, FieldType.DOUBLE),
    FLOAT("Float", "float", 6, FieldType.FLOAT),
    INT("Integer", "int", 10, FieldType.INT),
    LONG("Long", "long", 11, FieldType.LONG),
    SHORT("Short", "short", 9, FieldType.SHORT);
    private String displayName;
    private String primitiveName;
    /**
     * Each constant carries a distinct value from 4 to 11, and getSize returns it unchanged.
     */
    private int size;
    private FieldType kind;

    /**
     * No setters exist, so each constant's four values never change after this constructor runs.
     */
    private PrimitiveType(String displayName, String primitiveName, int size, FieldType kind) {
        this.displayName = displayName;
        this.primitiveName = primitiveName;
        this.size = size;
        this.kind = kind;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getPrimitiveName() {
        return this.primitiveName;
    }

    public int getSize() {
        return this.size;
    }

    public FieldType getKind() {
        return this.kind;
    }

    public String toString() {
        return this.displayName;
    }
}
