/*
 * Maps probe value types to JVM descriptors, with a reverse lookup from descriptor to constant.
 */
package com.zendeno.agent.probe.define;

public enum TypeDescriptor {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    BOOLEAN("Z"),
    CHAR("C"),
    BYTE("B"),
    SHORT("S"),
    INT("I"),
    FLOAT("F"),
    LONG("J"),
    DOUBLE("D"),
    VOID("V"),
    UNKNOWN("");

    private final String descriptor;

    private TypeDescriptor(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return this.descriptor;
    }

    /**
     * Scans the constants in declaration order and returns the exact match, so "J" gives LONG. Any
     * descriptor not listed, such as an array or another object type, throws
     * IllegalArgumentException.
     */
    public static TypeDescriptor fromDescriptor(String descriptor) {
        TypeDescriptor[] types = values();
        int count = types.length;

        for(int i = 0; i < count; ++i) {
            TypeDescriptor type = types[i];
            if (type.getDescriptor().equals(descriptor)) {
                return type;
            }
        }

        throw new IllegalArgumentException("unknown descriptor " + descriptor);
    }
}
