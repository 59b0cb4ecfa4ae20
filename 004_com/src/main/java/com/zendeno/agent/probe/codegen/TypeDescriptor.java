/*
 * Fixed set of JVM type descriptors used in probe annotations, each constant holding its
 * descriptor string.
 */
package com.zendeno.agent.probe.codegen;

public enum TypeDescriptor {
    OBJECT("Ljava/lang/Object;"),
    CLASS("Ljava/lang/Class;"),
    THROWABLE("Ljava/lang/Throwable;"),
    CALLABLE("Ljava/util/concurrent/Callable;"),
    RUNNABLE("Ljava/lang/Runnable;"),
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
        return descriptor;
    }

    /**
     * Linear scan with an exact string match: "I" gives INT and "Ljava/lang/Object;" gives OBJECT.
     * Any other descriptor, such as "[I" or "Ljava/lang/String;", throws IllegalArgumentException.
     */
    public static TypeDescriptor fromDescriptor(String descriptor) {
        for (TypeDescriptor td : values()) {
            if (td.getDescriptor().equals(descriptor)) {
                return td;
            }
        }
        throw new IllegalArgumentException("unknown descriptor " + descriptor);
    }
}
