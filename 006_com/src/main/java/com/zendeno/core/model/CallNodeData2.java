/*
 * Holds the per-node record of a call tree: an optional id, a line number, a value that toString
 * labels in microseconds, a call count and a back-reference to the owning CallNode2. readFrom
 * fills all four values from the stream, while writeTo emits only the id and line number.
 * CallNode2 and its callers build on the key matching, emptiness and value ordering defined here.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.util.intsets.IntCollection;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class CallNodeData2 implements Cloneable, Comparable {
  /**
   * Null and 0 both count as no id in isEmpty and in CallNode2.pruneEmptyChildren.
   */
  private Long nodeId;
  private short lineNumber;
  private long value;
  private int count;

  /**
   * Null for the shared empty data.
   */
  private CallNode2 node;

  public CallNodeData2(CallNode2 node) {
    this.node = node;
  }

  protected CallNodeData2(CallNode2 node, Long nodeId, short lineNumber) {
    this.node = node;
    this.nodeId = nodeId;
    this.lineNumber = lineNumber;
  }

  protected CallNodeData2(CallNode2 node, long value, int count) {
    this.node = node;
    this.value = value;
    this.count = count;
  }

  public CallNode2 getNode() {
    return node;
  }

  public Long getNodeId() {
    return nodeId;
  }

  public short getLineNumber() {
    return lineNumber;
  }

  public void setLineNumber(short lineNumber) {
    this.lineNumber = lineNumber;
  }

  public long getValue() {
    return value;
  }

  public void setValue(long value) {
    this.value = value;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  @Override
  public String toString() {
    return "id: " + getNodeId() + ", " + lineNumber + ": " + getValue() + " us, " + getCount();
  }

  public String describe(Map idsToMethods) {
    MethodInfo2 mi = (MethodInfo2) idsToMethods.get(getNodeId());
    if (mi == null)
      return toString();
    else
      return mi.getDeclaringType() + "." + mi + mi.getMethodSignature() + " (" + lineNumber + "): " + getValue() + " us, " + getCount();
  }

  public boolean matchesLocation(ProbeSample feature) {
    return getNodeId() != null && getNodeId().equals(feature.getId()) && getLineNumber() == feature.getWeight();
  }

  public boolean matchesKey(CallNodeData2 d) {
    // A null id never matches, not even another null id. Value and count are ignored here, unlike
    // in isIdentical.
    return getNodeId() != null && getNodeId().equals(d.getNodeId()) && getLineNumber() == d.getLineNumber();
  }

  public boolean isIdentical(CallNodeData2 d) {
    return getNodeId() != null && getNodeId().equals(d.getNodeId()) && getLineNumber() == d.getLineNumber() &&
            getValue() == d.getValue() && getCount() == d.getCount();
  }

  public int compareByValue(CallNodeData2 val2) {
    long otherVal = val2.getValue();
    // Descending order: a larger value compares as smaller, so sorting puts it first.
    return getValue() < otherVal ? 1 : (getValue() > otherVal ? -1 : 0);
  }

  public void writeTo(DataWriter dw) throws IOException {
    // A null id is written as 0.
    dw.writeCompactLong(nodeId == null ? 0L : nodeId);
    dw.writeShort(lineNumber);
  }

  public void readFrom(DataReader dr, AbstractConnection c) throws IOException {
    nodeId = dr.readCompactLong();
    lineNumber = dr.readShort();
    value = dr.readLong();
    count = dr.readInt();
    // A negative count read from the stream is replaced by Integer.MAX_VALUE.
    if (count < 0)
      count = Integer.MAX_VALUE;
  }

  public boolean isEmpty() {
    return (getNodeId() == null || (getNodeId() != null && getNodeId().longValue() == 0)) && (getValue() == 0 && getCount() == 0);
  }

  public List getChildren() {
    return null;
  }

  public IntCollection getDetail() {
    return null;
  }

  public CallNodeData2 copy() {
    CallNodeData2 cloned = null;
    try {
      cloned = (CallNodeData2) clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return null;
    }
    CallNode2 cn = getNode();
    // The clone keeps id, line, value and count but gets a new, unattached node from the owner's
    // factory, so it never shares the original's node.
    cloned.node = cn != null ? cn.newNode() : new CallNode2();
    return cloned;
  }

  public void accumulate(CallNodeData2 bottom) {
    // Adds in place and keeps id and line: 300 us with 2 calls plus 100 us with 1 call gives 400
    // us with 3 calls.
    value += bottom.value;
    count += bottom.count;
  }

  public void setNodeId(Long nodeId) {
    this.nodeId = nodeId;
  }

  @Override
  public int compareTo(Object o2) {
    return compareByValue((CallNodeData2)o2);
  }
}
