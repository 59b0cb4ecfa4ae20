/*
 * Enumerates kinds of heap references, each with a numeric id, a description and a Label built
 * from that description. fromId and fromName search values() in a loop and throw AssertionError
 * when nothing matches, so callers must pass a known id or description. The is... predicates group
 * kinds with switch statements, and any kind not named in a switch returns false.
 */
package com.zendeno.core.model;

public enum ReferenceKind {
    INSTANCES(50, "live instances"),
    UNKNOWN(51, "unspecified root"),
    JNI_GLOBAL(52, "JNI global reference"),
    JNI_LOCAL(53, "JNI local reference"),
    JAVA_FRAME(54, "java stack"),
    NATIVE_STACK(55, "native stack"),
    STICKY_CLASS(56, "sticky class"),
    THREAD_BLOCK(57, "thread block"),
    MONITOR_USED(58, "monitor used"),

    CONSTANT(59, "constant"),
    STATIC_FIELD(60, "static field"),
    INSTANCE_FIELD(61, "field"),
    CLASS_ARRAY_CONTENT(62, "array content"),
    CLASS_LOADER(63, "class loader"),
    INTERFACES(64, "implemented interface"),
    THREAD_OBJECT(65, "thread object"),
    SUPERCLASS(100, "superclass"),

    COLLECTION_CONTENT(200, "collection content"),
    MAP_KEY(201, "map key"),
    MAP_VALUE(202, "map value");


    private int id;
    private String description;
    /**
     * Created once per constant in the constructor, so getInfo returns the same Label on every
     * call.
     */
    private Label info;

    /**
     * fromId(60) returns STATIC_FIELD; fromId(66) throws, because the ids jump from 65 to 100 and
     * then to 200.
     */
    public static ReferenceKind fromId(int id) {
        for (ReferenceKind kind : values())
            if (kind.getId() == id) return kind;
        throw new AssertionError("no reference type with id " + id + " found");
    }

    /**
     * Matches on the description with a case-sensitive equals, not on the constant name:
     * fromName("field") gives INSTANCE_FIELD, while fromName("INSTANCE_FIELD") throws.
     */
    public static ReferenceKind fromName(String name) {
        for (ReferenceKind kind : values())
            if (kind.description.equals(name)) return kind;
        throw new AssertionError("no reference type with name " + name + " found");
    }

    private ReferenceKind(int id, String description) {
        this.id = id;
        this.description = description;
        this.info = new Label(description);
    }


    public int getId() {
        return id;
    }

    public Label getInfo() {
        return info;
    }

    /**
     * THREAD_OBJECT counts as a root even though its id lies among the class and field kinds;
     * INSTANCES is both a root and a heap object type.
     */
    public boolean isGcRoot() {
        switch (this) {
        case INSTANCES:
        case UNKNOWN:
        case JNI_GLOBAL:
        case JNI_LOCAL:
        case JAVA_FRAME:
        case NATIVE_STACK:
        case STICKY_CLASS:
        case THREAD_BLOCK:
        case MONITOR_USED:
        case THREAD_OBJECT:
            return true;
        default:
            return false;
        }
    }


    /**
     * Returns false for exactly the GC roots other than INSTANCES; every other kind, including the
     * three collection kinds, returns true.
     */
    public boolean isHeapObjectType() {
        switch (this) {
        case INSTANCES:
        case CONSTANT:
        case STATIC_FIELD:
        case INSTANCE_FIELD:
        case CLASS_ARRAY_CONTENT:
        case CLASS_LOADER:
        case SUPERCLASS:
        case INTERFACES:

        case COLLECTION_CONTENT:
        case MAP_KEY:
        case MAP_VALUE:
            return true;
        default:
            return false;
        }
    }

    public boolean isCollectionEntry() {
        switch (this) {
        case COLLECTION_CONTENT:
        case MAP_KEY:
        case MAP_VALUE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Lists the same five kinds as isClassLink; INSTANCE_FIELD is not among them.
     */
    public boolean isStaticClassLink() {
        switch (this) {
        case CONSTANT:
        case STATIC_FIELD:
        case CLASS_LOADER:
        case SUPERCLASS:
        case INTERFACES:
            return true;
        default:
            return false;
        }
    }

    /**
     * Covers the five kinds of isClassLink plus INSTANCE_FIELD.
     */
    public boolean isClassOrFieldReference() {
        switch (this) {
        case CONSTANT:
        case STATIC_FIELD:
        case INSTANCE_FIELD:
        case CLASS_LOADER:
        case SUPERCLASS:
        case INTERFACES:
            return true;
        default:
            return false;
        }
    }

    public boolean isClassLink() {
        switch (this) {
        case CONSTANT:
        case STATIC_FIELD:
        case CLASS_LOADER:
        case SUPERCLASS:
        case INTERFACES:
            return true;
        default:
            return false;
        }
    }

    /**
     * Covers a subset of the GC roots: JNI_LOCAL, JAVA_FRAME and NATIVE_STACK. JNI_GLOBAL is a
     * root but not a stack root.
     */
    public boolean isStackRoot() {
        switch (this) {
        case JNI_LOCAL:
        case JAVA_FRAME:
        case NATIVE_STACK:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the same description that fromName matches, so fromName(kind.toString()) gives back
     * kind.
     */
    @Override
    public String toString() {
        return description;
    }

    /**
     * Covers both field kinds, static and instance, a subset of isClassOrFieldReference.
     */
    public boolean isFieldValue() {
        switch (this) {
        case STATIC_FIELD:
        case INSTANCE_FIELD:
            return true;
        default:
            return false;
        }
    }


}
