/*
 * Maps each strength to a ReferenceType2 constant; STRONG maps to null, so fromJavaRef(null)
 * returns STRONG.
 */
package com.zendeno.core.heap2;

public enum ReferenceStrength {
  STRONG(null),
  SOFT(ReferenceType2.SOFT),
  WEAK(ReferenceType2.WEAK),
  PHANTOM(ReferenceType2.PHANTOM),
  FINALIZER(ReferenceType2.FINALIZER);

  private final ReferenceType2 javaRef;

  private ReferenceStrength(ReferenceType2 javaRef) {
    this.javaRef = javaRef;
  }

  public ReferenceType2 getJavaRef() {
    return javaRef;
  }

  /**
   * Linear search by identity; a value matched by no constant throws IllegalArgumentException.
   */
  public static ReferenceStrength fromJavaRef(ReferenceType2 javaRef) {
    for (ReferenceStrength rt : values()) {
      if (rt.getJavaRef()==javaRef) {
        return rt;
      }
    }
    throw new IllegalArgumentException("unknown weak reference type: " + javaRef);
  }
}
