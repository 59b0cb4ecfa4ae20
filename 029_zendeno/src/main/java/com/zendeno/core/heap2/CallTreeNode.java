/*
 * Builds and serializes a tree of call frames, where each node holds a method id and a line number
 * and repeated frames under the same parent merge into one child. readFrom parses a depth-first,
 * boolean-delimited stream into this node. After each node's children, the stream lists int keys
 * that readFrom maps to that node in the result map. writeTree does the reverse: it attaches the
 * keys of addedNodes to their nodes as transient offsets, writes the same format, then clears
 * those offsets in a post-order visit.
 */
package com.zendeno.core.heap2;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallTreeNode implements StackFrameNode {

  private CallTreeNode parent;

  // preserve order of children!!!
  private List<CallTreeNode> children = new ArrayList<>();

  private long methodId;
  private short lineNumber;

  /**
   * Indices written after this node's children; writeTree sets them for a single write and resets
   * them to null afterwards.
   */
  private transient IntList offsets;

  public CallTreeNode() {
  }

  private CallTreeNode(CallTreeNode parent, long methodId, short lineNumber) {
    this.parent = parent;
    this.methodId = methodId;
    this.lineNumber = lineNumber;
  }

  @Override
  public long getMethodId() {
    return methodId;
  }

  @Override
  public short getLineNumber() {
    return lineNumber;
  }

  public CallTreeNode getParent() {
    return parent;
  }

  public List<CallTreeNode> getChildren() {
    return children;
  }

  /**
   * A leading false marks an empty tree: nothing more is read and this node keeps its current
   * children.
   */
  public void readFrom(DataReader in, int version, Int2ObjectOpenHashMap<StackFrameNode> result, Long2LongMap remapper) throws IOException {
    if (in.readBoolean()) {
      // the root's method id and line number are skipped
      in.readId();
      in.readShort();
      readChildren(in, version, result, remapper);
    }
  }

  /**
   * Each true flag introduces one child whose whole subtree follows at once, so the recursion
   * consumes the stream depth-first. A false flag ends the list. Then comes a count and that many
   * int keys, each mapped to this node in result, replacing any earlier mapping for that key.
   */
  private void readChildren(DataReader in, int version, Int2ObjectOpenHashMap<StackFrameNode> result, Long2LongMap remapper) throws IOException {
    while (in.readBoolean()) {
      long childMethodId = in.readId();
      if (remapper!=null) {
        // An id absent from remapper becomes the map's default return value.
        childMethodId = remapper.get(childMethodId);
      }
      short childLineNumber = in.readShort();
      if (childLineNumber < 0)
        childLineNumber = 0;
      CallTreeNode childNode = findOrAddChild(childMethodId, childLineNumber);
      childNode.readChildren(in, version, result, remapper);
    }
    int offsetCount = in.readInt();
    for (int i = 0 ; i < offsetCount ; i++) {
      result.put(in.readInt(), this);
    }
  }

  /**
   * Every value in addedNodes must be a CallTreeNode or the cast throws. With null addedNodes
   * every node is written with an offset count of 0.
   */
  public void writeTree(AgentDataOutput out, Int2ObjectOpenHashMap<StackFrameNode> addedNodes) throws IOException {
    if (addedNodes!=null) {
      // attach each entry's index to its node before writing
      for (Int2ObjectMap.Entry<StackFrameNode> entry : addedNodes.int2ObjectEntrySet()) {
        ((CallTreeNode) entry.getValue()).addOffset(entry.getIntKey());
      }
    }
    writeNode(out);
    // Clearing after the write keeps these indices from being written again on a later call.
    visit(new TreeVisitor() {
      public void clearOffsets(CallTreeNode node) {
        node.offsets = null;
      }

      @Override
      public void postVisit(Object o) {
        clearOffsets((CallTreeNode) o);
      }
    });
  }

  /**
   * Emits exactly what readChildren parses: a true flag, the id, the line, each child in list
   * order, a false terminator, then the offset count and values. The root's own id and line are
   * written as well, and readFrom reads and drops them.
   */
  private void writeNode(AgentDataOutput out) throws IOException {
    out.writeBoolean(true);
    out.writeId(methodId);
    out.writeShort(lineNumber);
    for (CallTreeNode child : children) {
      child.writeNode(out);
    }
    out.writeBoolean(false);
    if (offsets==null) {
      out.writeInt(0);
    }
    else {
      out.writeInt(offsets.size());
      for (int i = 0 ; i < offsets.size() ; i++) {
        out.writeInt(offsets.getInt(i));
      }
    }
  }

  /**
   * The list is created lazily, so nodes without keys keep offsets null and are written with a
   * count of 0.
   */
  private void addOffset(int offset) {
    if (offsets==null) {
      offsets = new IntArrayList();
    }
    offsets.add(offset);
  }

  /**
   * isDone is checked on entry to each node, so stopping takes effect before the next node. A
   * false preVisit skips both the subtree and that node's postVisit.
   */
  public void visit(NodeVisitor<CallTreeNode> visitor) {
    if (visitor.isDone()) return;
    if (visitor.preVisit(this)) {
      for (CallTreeNode child : children) {
        child.visit(visitor);
      }
      visitor.postVisit(this);
    }
  }

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    // Indent grows by three spaces per depth: the root prints at column 0 and a child of it prints
    // as "   7 (ln: 12)".
    visit(new TreeVisitor() {
      private int indent = 0;

      public boolean appendNode(CallTreeNode node) {
        sb.append(" ".repeat(indent));
        sb.append(node.getMethodId()).append(" (ln: ").append(node.getLineNumber()).append(")");
        sb.append("\n");
        indent += 3;
        return true;
      }

      public void unindent(CallTreeNode node) {
        indent -= 3;
      }

      @Override
      public void postVisit(Object o) {
        unindent((CallTreeNode) o);
      }

      @Override
      public boolean preVisit(Object o) {
        return appendNode((CallTreeNode) o);
      }
    });
    return sb.toString();
  }

  /**
   * Linear search; a new child goes at the end, keeping first-read order, which writeNode
   * reproduces.
   */
  private CallTreeNode findOrAddChild(long methodId, short lineNumber) {
    for (CallTreeNode child : children) {
      if (child.getMethodId() == methodId && child.getLineNumber() == lineNumber) {
        return child;
      }
    }
    CallTreeNode newNode = new CallTreeNode(this, methodId, lineNumber);
    children.add(newNode);
    return newNode;
  }

  @Override
  public StackFrameNode getParentNode() {
    return getParent();
  }

}
