/*
 * Defines a fixed set of heap reference kinds as an enum built on the Enum_ runtime class, each
 * constant holding a numeric ID and a root flag. fromId maps an ID back to its constant, values
 * hands out copies of the constant array, and valueOf looks constants up by name through Enum_.
 */
package com.zendeno.core.model;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class HeapObjectType extends Enum_<HeapObjectType> {
    /**
     * Ordinals run 0 to 14 and IDs 50 to 64, so each ID equals the ordinal plus 50; the first nine
     * constants, IDs 50 to 58, are roots and the rest are not.
     */
    public static final HeapObjectType INSTANCES    = new HeapObjectType("INSTANCES", 0, 50, true);
    public static final HeapObjectType UNKNOWN    = new HeapObjectType("UNKNOWN", 1, 51, true);
    public static final HeapObjectType JNI_GLOBAL    = new HeapObjectType("JNI_GLOBAL", 2, 52, true);
    public static final HeapObjectType JNI_LOCAL    = new HeapObjectType("JNI_LOCAL", 3, 53, true);
    public static final HeapObjectType JAVA_FRAME    = new HeapObjectType("JAVA_FRAME", 4, 54, true);
    public static final HeapObjectType NATIVE_STACK    = new HeapObjectType("NATIVE_STACK", 5, 55, true);
    public static final HeapObjectType STICKY_CLASS    = new HeapObjectType("STICKY_CLASS", 6, 56, true);
    public static final HeapObjectType THREAD_BLOCK    = new HeapObjectType("THREAD_BLOCK", 7, 57, true);
    public static final HeapObjectType MONITOR_USED    = new HeapObjectType("MONITOR_USED", 8, 58, true);
    public static final HeapObjectType CONSTANT    = new HeapObjectType("CONSTANT", 9, 59, false);
    public static final HeapObjectType STATIC_FIELD    = new HeapObjectType("STATIC_FIELD", 10, 60, false);
    public static final HeapObjectType INSTANCE_FIELD    = new HeapObjectType("INSTANCE_FIELD", 11, 61, false);
    public static final HeapObjectType CLASS_ARRAY_CONTENT    = new HeapObjectType("CLASS_ARRAY_CONTENT", 12, 62, false);
    public static final HeapObjectType CLASS_LOADER    = new HeapObjectType("CLASS_LOADER", 13, 63, false);
    public static final HeapObjectType INTERFACES    = new HeapObjectType("INTERFACES", 14, 64, false);
    private static final HeapObjectType[] VALUES = {
        INSTANCES, UNKNOWN, JNI_GLOBAL, JNI_LOCAL, JAVA_FRAME, NATIVE_STACK, 
        STICKY_CLASS, THREAD_BLOCK, MONITOR_USED, CONSTANT, STATIC_FIELD, INSTANCE_FIELD, 
        CLASS_ARRAY_CONTENT, CLASS_LOADER, INTERFACES
    };

    static {
        // This runs after VALUES is set, since static initializers run in text order, so Enum_
        // receives the full constant array that valueOf searches.
        Enum_.setEnumConstants(HeapObjectType.class, values());
    }

    private int id;
    private boolean root;

    public static final HeapObjectType[] values() {
        // A clone is returned so callers cannot change the shared array.
        return (HeapObjectType[]) VALUES.clone();
    }

    public static HeapObjectType valueOf(String name) {
        return (HeapObjectType) Enum_.valueOf(HeapObjectType.class, name);
    }

    public static HeapObjectType fromId(int id) {
        // Linear scan over a fresh copy; for example fromId(60) returns STATIC_FIELD, while an ID
        // outside 50 to 64 throws AssertionError.
        HeapObjectType values[] = values();
        for(int i = 0; i < values.length; i++) {
            if(values[i].getId() == id)
                return values[i];
        }

        throw new AssertionError((new StringBuffer()).append("no reference type with id ").append(id).append(" found").toString());
    }

    private HeapObjectType(String name, int number, int id, boolean root) {
        super(name, number);
        this.id = id;
        this.root = root;
    }

    public int getId() {
        return id;
    }

    public boolean isRoot() {
        return root;
    }
}
