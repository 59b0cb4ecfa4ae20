/*
 * Pairs a FrameLocation2 with the HeapItem it belongs to and exposes the location's values through
 * the StackFrame getters. The location object is owned by this reference and overwritten in place
 * by assign and assignLocation, so one instance can be reused. clone is Object's shallow copy, so
 * a clone shares the same location and later assigns on either object affect both. Binary read and
 * write are not supported.
 */
package com.zendeno.core.heap2;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.model.frame.StackFrame;

import java.io.IOException;
import java.util.Objects;

public class FrameRef2 implements ProfileSerializable, StackFrame, Copyable {
  private HeapItem parentRef;
  /**
   * Never reassigned, only overwritten in place.
   */
  private FrameLocation2 location = new FrameLocation2();

  public FrameRef2() {
  }

  /**
   * The start position becomes the parent's class id, or 0 when there is no parent or no class
   * description, and the end position is 0. For example, a parent whose class id is 5 with value 3
   * gives start 5, end 0, depth 3.
   */
  public FrameRef2(HeapItem parentRef, ReferenceType referenceChain, int value) {
    this.parentRef = parentRef;
    long parentMethodId = 0L;
    if (parentRef!=null && parentRef.getClassDesc()!=null) {
      parentMethodId = parentRef.getClassDesc().getClassId();
    }
    location.set(referenceChain, parentMethodId, 0L, value);
  }

  public FrameRef2(ReferenceType referenceChain, long startHi, long endHi, int value, HeapItem parentRef) {
    location.set(referenceChain, startHi, endHi, value);
    this.parentRef = parentRef;
  }

  public FrameRef2 assign(ReferenceType referenceChain, long startHi, long endHi, int value, HeapItem parentRef) {
    location.set(referenceChain, startHi, endHi, value);
    this.parentRef = parentRef;
    return this;
  }

  public FrameRef2 assignLocation(FrameLocation2 location, HeapItem parentRef) {
    // Copies the fields rather than keeping the argument, so later changes to the argument do not
    // reach this reference.
    this.location.copyFrom(location);
    this.parentRef = parentRef;
    return this;
  }

  public HeapItem getParentRef() {
    return parentRef;
  }

  public FrameLocation2 getLocation() {
    return location;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override
  public boolean equals(Object o) {
    if (this==o)
      return true;
    if (o==null || getClass()!=o.getClass())
      return false;

    FrameRef2 frameRef = (FrameRef2) o;

    // Parents are compared with their own equals and locations with FrameLocation2.equals, so two
    // references are equal only when they point at the identical reference type.
    if (!Objects.equals(parentRef, frameRef.parentRef))
      return false;
    if (!Objects.equals(location, frameRef.location))
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = parentRef!=null ? parentRef.hashCode() : 0;
    result = 31 * result + (location!=null ? location.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Appends ", hi: ", then the class name and ", " when a class description exists, then the
    // parent id, giving for example "text, hi: Foo, 42".
    return location.toString()+
        (parentRef==null?"": ", hi: "+(parentRef.getClassDesc()==null?"":parentRef.getClassDesc().getClassName()+", ")+parentRef.getId());
  }

  @Override
  public ReferenceType getStyleSource() {
    return location.getStyleSource();
  }

  @Override
  public long getStartTime() {
    return location.getStartTime();
  }

  @Override
  public long getEndTime() {
    return location.getEndTime();
  }

  @Override
  public int getDepth() {
    return location.getDepth();
  }

  @Override
  public void read(DataReader in, int version) throws IOException {
    // Both read and write always throw UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void write(AgentDataOutput out, int version) throws IOException {
    throw new UnsupportedOperationException();
  }

  public boolean isJavaMethod() {
    return location.isJavaMethod();
  }

  public boolean isLeaf() {
    return location.isLeaf();
  }
}
