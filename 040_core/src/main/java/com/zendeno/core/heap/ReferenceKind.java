/*
 * Defines three fixed constants, WEAK, SOFT and PHANTOM, with ordinals 0, 1 and 2, built on the
 * Enum_ base class from the retrotranslator runtime. Each constant carries a readable label, which
 * toString returns. Each also carries the fully qualified name of the matching java.lang.ref
 * class, for example java.lang.ref.WeakReference for WEAK.
 */
package com.zendeno.core.heap;

import java.lang.ref.PhantomReference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public final class ReferenceKind extends net.sf.retrotranslator.runtime.java.lang.Enum_<ReferenceKind> {

  public static final ReferenceKind WEAK;
  public static final ReferenceKind SOFT;
  public static final ReferenceKind PHANTOM;
  private String label;

  private String className;

  private static final ReferenceKind[] VALUES;

  /**
   * Lazily cached Class objects, each filled on first need from the component type of an empty
   * array of that class.
   */
  static Class weakReferenceClass;
  static Class referenceKindClass;
  static Class phantomReferenceClass;
  static Class softReferenceClass;
  static {
    Class class_;
    class_ = weakReferenceClass;
    if (class_ == null) {
      class_ = new WeakReference[0].getClass().getComponentType();
      weakReferenceClass = class_;
    }
    WEAK = new ReferenceKind("WEAK", 0, "Weak reference", class_.getName());
    class_ = softReferenceClass;
    if (class_ == null) {
      class_ = new SoftReference[0].getClass().getComponentType();
      softReferenceClass = class_;
    }
    SOFT = new ReferenceKind("SOFT", 1, "Soft reference", class_.getName());
    class_ = phantomReferenceClass;
    if (class_ == null) {
      class_ = new PhantomReference[0].getClass().getComponentType();
      phantomReferenceClass = class_;
    }
    PHANTOM = new ReferenceKind("PHANTOM", 2, "Phantom reference", class_.getName());
    VALUES = new ReferenceKind[]{WEAK, SOFT, PHANTOM};
    class_ = referenceKindClass;
    if (class_ == null) {
      class_ = new ReferenceKind[0].getClass().getComponentType();
      referenceKindClass = class_;
    }
    // Runs only after VALUES is filled, because values() clones that array.
    setEnumConstants(class_, values());
  }

  /**
   * Returns a copy so callers cannot change the order or contents of VALUES.
   */
  public static ReferenceKind[] values() {
    return (ReferenceKind[]) VALUES.clone();
  }

  /**
   * Matches the constant name, such as "SOFT", not the label that toString returns.
   */
  public static ReferenceKind valueOf(String name) {
    Class class_ = referenceKindClass;
    if (class_ == null) {
      class_ = new ReferenceKind[0].getClass().getComponentType();
      referenceKindClass = class_;
    }
    return (ReferenceKind) net.sf.retrotranslator.runtime.java.lang.Enum_.valueOf(class_, name);
  }

  private ReferenceKind(String name, int ordinal, String label, String className) {
    super(name, ordinal);
    this.label = label;
    this.className = className;
  }


  public String toString() {
    return label;
  }

  public String getClassName() {
    return className;
  }
}
