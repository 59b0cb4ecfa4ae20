/*
 * Enumerates the kinds of heap references, each with a numeric wire id and a display label, and
 * sorts them into overlapping groups through switch-based predicates. fromId maps an incoming id
 * back to a constant by scanning all values. The groups overlap: INSTANCES counts as both a GC
 * root and a non-root, and isClassLevel and isStaticReference accept the same five tags.
 */
package com.zendeno.core.heap;

public enum HeapTag {

  INSTANCES(50, "live instances"),
  UNKNOWN(51, "not specified"),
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
  SUPERCLASS(100, "superclass");

  /**
   * Linear scan over the sixteen constants. The ids are not contiguous, so 100 yields SUPERCLASS
   * while 65 matches nothing and raises an AssertionError instead of returning null.
   */
  public static HeapTag fromId(int id) {
    for (HeapTag base : values()) {
      if (base.getTypeId() == id) {
        return base;
      }
    }

    throw new AssertionError("no reference type with id " + id + " found");
  }

  private int typeId;
  private String label;
  private DisplayName description;

  private HeapTag(int typeId, String label) {
    this.typeId = typeId;
    this.label = label;
    // The label is wrapped once per constant, so getDescription returns a shared DisplayName
    // instead of building one per call.
    this.description = new DisplayName(label);
  }

  public int getTypeId() {
    return typeId;
  }

  public DisplayName getDescription() {
    return description;
  }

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
        return true;
      default:
        return false;
    }
  }

  public boolean isNonRoot() {
    switch (this) {
      case INSTANCES:
      case CONSTANT:
      case STATIC_FIELD:
      case INSTANCE_FIELD:
      case CLASS_ARRAY_CONTENT:
      case CLASS_LOADER:
      case SUPERCLASS:
      case INTERFACES:
        return true;
      default:
        return false;
    }
  }

  public boolean isClassLevel() {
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
   * Same tags as isClassLevel plus INSTANCE_FIELD; CLASS_ARRAY_CONTENT is not included.
   */
  public boolean holdsReferences() {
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

  public boolean isStaticReference() {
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
   * Only the three stack-scoped root kinds, and each of them also passes isGcRoot.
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
   * Returns the label, so concatenation and list rendering show text like "static field" rather
   * than the constant name.
   */
  public String toString() {
    return label;
  }

  public boolean isFieldEntry() {
    switch (this) {
      case STATIC_FIELD:
      case INSTANCE_FIELD:
        return true;
      default:
        return false;
    }
  }

}
