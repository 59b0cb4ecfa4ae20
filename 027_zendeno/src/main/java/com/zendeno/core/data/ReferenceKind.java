package com.zendeno.core.data;

/** kind of reference: either it stops the GCs by pointing to an object from a garbage collection root set,
  * or it points to a slot in an object
*/
public enum ReferenceKind {
    INSTANCES(50),
    UNKNOWN(51),
    JNI_GLOBAL(52),
    JNI_LOCAL(53),
    JAVA_FRAME(54),
    NATIVE_STACK(55),
    STICKY_CLASS(56),
    THREAD_BLOCK(57),
    MONITOR_USED(58),
    CONSTANT(59),
    STATIC_FIELD(60),
    INSTANCE_FIELD(61),
    CLASS_ARRAY_CONTENT(62),
    CLASS_LOADER(63),
    INTERFACES(64);

    private int id;

    /**
     * Linear scan over the wire ids, which run from 50 (INSTANCES) to 64 (INTERFACES); any other
     * id is treated as a protocol error and throws rather than returning null.
     */
    public static ReferenceKind fromId(int refKindId) {
        for (ReferenceKind t : values())
            if (t.getId() == refKindId)
                return t;
        throw new AssertionError("no reference type with id " + refKindId + " found");
    }

    private ReferenceKind(int _id) {
        id = _id;
    }

    public int getId() {
        return id;
    }

    /**
     * Switches on ordinal, not id, so the case numbers must match the position of each constant;
     * reordering the constants silently changes these answers.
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
}
