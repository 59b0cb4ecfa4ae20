/*
 * A mutable frame location: a reference type, two long positions and an int line, reused through
 * set and copyFrom instead of being reallocated. The reference type builds the display name, which
 * is cached once a ClassLookup is supplied. equals and hashCode cover all four fields, and the
 * reference type is compared by identity.
 */
package com.zendeno.core.heap2;

import com.zendeno.core.profile.ThreadSource;
import com.zendeno.core.data.DescLookup;
import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.model.frame.StackFrame;

public class FrameLocation2 implements StackFrame {
  private ReferenceType method;

  protected long position;
  private long endPosition;
  private int lineNumber;
  private ElementName cachedName;

  /**
   * Returns this for chaining; cachedName is left unchanged.
   */
  public FrameLocation2 set(ReferenceType method, long startHi, long endHi, int lineNumber) {
    this.method = method;
    this.position = startHi;
    this.lineNumber = lineNumber;
    this.endPosition = endHi;
    return this;
  }

  public FrameLocation2 copyFrom(FrameLocation2 rr) {
    // The getters map to method, position, lineNumber and endPosition in that order, so the fields
    // copy across one to one.
    return set(rr.getStyleSource(), rr.getStartTime(), rr.getEndTime(), rr.getDepth());
  }

  @Override
  public ReferenceType getStyleSource() {
    return method;
  }

  @Override
  public long getStartTime() {
    return position;
  }

  @Override
  public int getDepth() {
    return lineNumber;
  }

  @Override
  public long getEndTime() {
    return endPosition;
  }

  public boolean isLeaf() {
    return getStyleSource().isClassHeld();
  }

  public boolean isJavaMethod() {
    return getStyleSource().isGcRoot();
  }

  @Override
  public ElementName getNameWithStyle(ClassLookup ps, DescLookup lookup0, ThreadSource lookup1) {
    // The name is cached only when ps is non-null. toString passes nulls, so it rebuilds the name
    // on each call until a lookup has cached one.
    if (cachedName==null) {
      ElementName name = method.describeReferenceAt(position, endPosition, lineNumber, ps, lookup0, lookup1);
      // without a style context the result is not cached
      if (ps==null)
        return name;
      cachedName = name;
    }
    return cachedName;
  }

  @Override
  public String toString() {
    return getNameWithStyle(null, null, null).getText();
  }

  /**
   * Unlike equals, this ignores endPosition and returns false whenever isStrongClassRef is false,
   * even when compared with itself.
   */
  public boolean matches(FrameLocation2 loc) {
    return (method.isStrongClassRef() &&
            method==loc.method &&
            position==loc.position &&
            lineNumber==loc.lineNumber);
  }

  @Override
  public boolean equals(Object o) {
    if (this==o)
      return true;
    if (o==null || getClass()!=o.getClass())
      return false;
    FrameLocation2 loc = (FrameLocation2) o;
    if (position!=loc.position) return false;
    if (endPosition!=loc.endPosition) return false;
    if (lineNumber!=loc.lineNumber) return false;
    return method==loc.method;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares; method must be non-null or this throws
    // NullPointerException.
    int result = method.hashCode();
    result = 31*result+Long.hashCode(position);
    result = 31*result+Long.hashCode(endPosition);
    result = 31*result+lineNumber;
    return result;
  }
}
