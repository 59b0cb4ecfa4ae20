/*
 * Builds and walks a call tree in which each node pairs a CallNodeData2 record with a growable
 * array of child nodes. readFrom rebuilds a subtree recursively from tagged records and reads the
 * children before the node's own data. newNode and newData are the factories that readFrom and
 * CallNodeData2.copy use, so a subclass can supply its own node and data types. accept drives a
 * depth-first visitor, and toString uses it with TreeDumpVisitor to produce an indented dump.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.comm.descriptors.AgentConnection;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.util.Visitor;

import java.io.IOException;
import java.util.Iterator;

public class CallNode2 implements Tree {
  /**
   * A shared sentinel whose data has no owning node. readFrom adds this same instance for marker
   * records, and hasEmptyMarker detects it by identity.
   */
  public static final CallNodeData2 emptyData = new CallNodeData2(null);
  public static final CallNode2 emptyNode = new CallNode2(emptyData);

  public static final long formatVersion = 1;

  private CallNodeData2 data;
  /**
   * Starts with room for 10. Only the first childCount slots are live, and clearChildren leaves
   * old references in place until they are overwritten.
   */
  CallNode2[] children = new CallNode2[10];
  int childCount;

  protected static final Iterator emptyIterator = new EmptyPayloadIterator();
  
  public CallNode2(CallNodeData2 data) {
    this.data = data;
  }

  public CallNode2(Long value, short lineNumber) {
    this.data = newData();
    data.setNodeId(value);
    data.setLineNumber(lineNumber);
  }

  public CallNode2() {
  }

  public void addChild(CallNode2 node) {
    ensureCapacity(childCount + 1);
    children[childCount++] = node;
  }

  public void clearChildren() {
    childCount = 0;
  }

  public boolean hasEmptyMarker() {
    return childCount > 0 && children[0] == emptyNode;
  }

  // Child records: 1 = nested node, 2 = empty marker; terminated by a non-positive byte
  public void readFrom(DataReader dr, AbstractConnection c) throws IOException {
    // Any positive tag other than 1 or 2 is consumed and skipped; zero or a negative byte ends the
    // child list.
    for (byte i = dr.readByte(); i > 0; i=dr.readByte()) {
      switch (i) {
        case 1: {
          CallNode2 cn = newNode();
          cn.readFrom(dr, c);
          addChild(cn);

          break;
        }
        case 2: {
          addChild(emptyNode);
          break;
        }
      }
    }
    // The node's own data follows all child records in the stream and gets this node as its owner.
    data = newData();
    data.readFrom(dr, c);
  }

  protected CallNodeData2 newData() {
    return new CallNodeData2(this);
  }

  protected CallNode2 newNode() {
    return new CallNode2();
  }

  /**
   * Emits tag 1, then each child's own encoding in order, then a 0 terminator, then this node's
   * data.
   */
  public void writeTo(DataWriter dw) throws IOException {
    dw.writeByte(1);
    for (int i = 0; i < childCount; i++) {
      CallNode2 n = children[i];
      n.writeTo(dw);
    }
    dw.writeByte(0);
    data.writeTo(dw);
  }

  @Override
  public int getChildCount() {
    return childCount;
  }

  public CallNodeData2 getData() {
    return data;
  }

  public void setData(CallNodeData2 data) {
    this.data = data;
  }

  public CallNode2 getChild(int index) {
    if (index >= childCount)
      throw new IndexOutOfBoundsException("size: " + childCount + ", used: " + index);
    return children[index];
  }

  /**
   * Returns the first child whose line number equals the sample's weight and whose id equals the
   * sample's id, or null when none matches.
   */
  public CallNode2 findChild(ProbeSample feature) {
    for (int i = 0; i < childCount; ++i) {
      CallNode2 node = children[i];
      if (node.getLineNumber() == feature.getWeight() && feature.getId().equals(node.getData().getNodeId()))
        return node;
    }
    return null;
  }

  public Iterator childIterator() {
    return new ChildNodeIterator(this);
  }

  @Override
  public Iterator getPayloadIterator() {
    return emptyIterator;
  }

  @Override
  public int getPayloadCount() {
    return 0;
  }

  public void accept(Visitor visitor) {
    if (visitor.isDone())
      return;
    // A false preVisit skips both the children and postVisit for this node. isDone is checked
    // again at each child.
    if (visitor.preVisit(getData())) {
      for (Iterator iter = childIterator(); iter.hasNext();) {
        ((CallNode2) iter.next()).accept(visitor);
      }
      visitor.postVisit(getData());
    }
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    accept(new TreeDumpVisitor(this, buffer));
    return buffer.toString();
  }

  public boolean isEmpty() {
    return getChildCount() == 0 && (data == null || data.isEmpty());
  }

  @Override
  public Descriptor getDescriptor(Connection connection) {
    // Requires an AgentConnection; any other Connection type fails the cast.
    return ((AgentConnection)connection).descriptorForId(data.getNodeId());
  }

  @Override
  public short getLineNumber() {
    return data.getLineNumber();
  }

  @Override
  public long getValue() {
    return data.getValue();
  }

  @Override
  public int getCount() {
    return data.getCount();
  }

  @Override
  public Iterator children() {
    return new ChildrenIterator(this);
  }

  @Override
  public Iterator iterator() {
    return children();
  }

  /**
   * Sorts larger values first: 500 against 200 gives -1.
   */
  public int compareValue(ProfilingValue p1) {
    long val2 = p1.getValue();
    return getValue() < val2 ? 1 : (getValue() > val2 ? -1 : 0);
  }

  void ensureCapacity(int minCapacity) {
    int oldCapacity = children.length;
    if (minCapacity > oldCapacity) {
      CallNode2 oldData[] = children;
      // Grows by half plus one, so 10 becomes 16 and then 25, or goes straight to minCapacity when
      // that is larger.
      int newCapacity = (oldCapacity * 3) / 2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      children = new CallNode2[newCapacity];
      System.arraycopy(oldData, 0, children, 0, childCount);
    }
  }

  public void pruneEmptyChildren() {
    // The index advances only when a child is kept, because removal shifts the next child into
    // slot i. Children with null data or a nonzero id stay, so [id 0, id 5] becomes [id 5].
    for (int i = 0; i < childCount; ) {
      CallNode2 child = children[i];
      if (child != null && child.getData() != null &&
          child.getData() != null && (child.getData().getNodeId() == null || child.getData().getNodeId().longValue() == 0)) {
        int elementsToRemove = childCount - i - 1;
        if (elementsToRemove > 0) {
          System.arraycopy(children, i + 1, children, i, childCount - i - 1);
          children[childCount - 1] = null;
        }
        childCount--;
      } else
        i++;
    }
  }

  @Override
  public int compareTo(Object o2) {
    return compareValue((ProfilingValue)o2);
  }
}
