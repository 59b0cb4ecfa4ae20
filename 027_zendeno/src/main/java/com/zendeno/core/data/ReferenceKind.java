package com.zendeno.core.data;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

/** kind of reference: either it stops the GCs by pointing to an object from a garbage collection root set,
  * or it points to a slot in an object
*/
public final class ReferenceKind extends Enum_<ReferenceKind> {
    private int id;

    /**
     * Returns a copy so callers cannot reorder or overwrite the shared table that fromId and the
     * switch methods depend on.
     */
    public static ReferenceKind[] values() {
        return allConstants.clone();
    }

    public static ReferenceKind valueOf(String s) {
        return Enum_.valueOf(ReferenceKind.class, s);
    }

    /**
     * Linear scan over the wire ids, which run from 50 (INSTANCES) to 64 (INTERFACES); any other
     * id is treated as a protocol error and throws rather than returning null.
     */
    public static ReferenceKind fromId(int refKindId) {
        for (ReferenceKind t : allConstants)
            if (t.getId() == refKindId)
                return t;
        throw new AssertionError("no reference type with id " + refKindId + " found");
    }

    private ReferenceKind(String s, int i, int _id) {
        super(s, i);
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * Switches on ordinal, not id, so the case numbers must match the second constructor argument
     * of each constant; reordering the constants silently changes these answers.
     */
    public boolean isRootType() {
        switch (ordinal()) {
            case 0: // INSTANCES
            case 1: // UNKNOWN
            case 2: // JNI_GLOBAL
            case 3: // JNI_LOCAL
            case 4: // JAVA_FRAME
            case 5: // NATIVE_STACK
            case 6: // STICKY_CLASS
            case 7: // THREAD_BLOCK
            case 8: // MONITOR_USED
                return true;
            default:
                return false;
        }
    }

    /**
     * Kinds whose target is reached through an object slot or an instance set rather than a root.
     */
    public boolean isObjectReference() {
        switch (ordinal()) {
            case 0: // INSTANCES
            case 13: // CLASS_LOADER
            case 11: // INSTANCE_FIELD
            case 10: // STATIC_FIELD
            case 9: // CONSTANT
            case 12: // CLASS_ARRAY_CONTENT
            case 14: // INTERFACES
                return true;
            default:
                return false;
        }
    }

    /**
     * Subset of the object references that hang off class-level data, so one target may be reached
     * from many referrers.
     */
    public boolean isSharedReference() {
        switch (ordinal()) {
            case 9: // CONSTANT
            case 10: // STATIC_FIELD
            case 13: // CLASS_LOADER
            case 14: // INTERFACES
                return true;
            default:
                return false;
        }
    }

    /**
     * Excludes CLASS_ARRAY_CONTENT even though it is an object reference; adding it here would
     * change callers that treat the index as a field or array slot.
     */
    public boolean isFieldOrArrayReference() {
        switch (ordinal()) {
            case 9: // CONSTANT
            case 10: // STATIC_FIELD
            case 11: // INSTANCE_FIELD
            case 13: // CLASS_LOADER
            case 14: // INTERFACES
                return true;
            default:
                return false;
        }
    }

    /**
     * Roots that live in a thread's stack, a subset of isRootType.
     */
    public boolean isStackRoot() {
        switch (ordinal()) {
            case 3: // JNI_LOCAL
            case 4: // JAVA_FRAME
            case 5: // NATIVE_STACK
                return true;
            default:
                return false;
        }        
    }

    public final static ReferenceKind
            INSTANCES = new ReferenceKind("INSTANCES", 0, 50),
            UNKNOWN = new ReferenceKind("UNKNOWN", 1, 51),
            JNI_GLOBAL = new ReferenceKind("JNI_GLOBAL", 2, 52),
            JNI_LOCAL = new ReferenceKind("JNI_LOCAL", 3, 53),
            JAVA_FRAME = new ReferenceKind("JAVA_FRAME", 4, 54),
            NATIVE_STACK = new ReferenceKind("NATIVE_STACK", 5, 55),
            STICKY_CLASS = new ReferenceKind("STICKY_CLASS", 6, 56),
            THREAD_BLOCK = new ReferenceKind("THREAD_BLOCK", 7, 57),
            MONITOR_USED = new ReferenceKind("MONITOR_USED", 8, 58),
            CONSTANT = new ReferenceKind("CONSTANT", 9, 59),
            STATIC_FIELD = new ReferenceKind("STATIC_FIELD", 10, 60),
            INSTANCE_FIELD = new ReferenceKind("INSTANCE_FIELD", 11, 61),
            CLASS_ARRAY_CONTENT = new ReferenceKind("CLASS_ARRAY_CONTENT", 12, 62),
            CLASS_LOADER = new ReferenceKind("CLASS_LOADER", 13, 63),
            INTERFACES = new ReferenceKind("INTERFACES", 14, 64);
    /**
     * Must list every constant in ordinal order; values(), fromId and the enum registration all
     * read from this array.
     */
    private static final ReferenceKind[] allConstants =  {
            INSTANCES, UNKNOWN, JNI_GLOBAL, JNI_LOCAL, JAVA_FRAME, NATIVE_STACK, STICKY_CLASS, THREAD_BLOCK,
            MONITOR_USED, CONSTANT, STATIC_FIELD, INSTANCE_FIELD, CLASS_ARRAY_CONTENT, CLASS_LOADER, INTERFACES,
    };

    static {
        // Runs after allConstants is built, because static initializers execute in textual order
        // and values() would otherwise clone null.
        Enum_.setEnumConstants(ReferenceKind.class, values());
    }
}
