/*
 * Builds a merged call tree from a CommandReader stream, where each node is keyed by a location id
 * and a line number. readTree recurses through the stream and reuses an existing child whenever
 * the same location and line pair comes up again. After each node's children it hands the int ids
 * that follow to a TreeLoader, mapped to that node. visit walks the tree depth first under a
 * NodeVisitor, and toString uses that walk to print an indented outline.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.model.base.lookup.TreeLoader;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class CallTreeNode {
  private CallTreeNode parent;
  private List<CallTreeNode> children = new ArrayList<CallTreeNode>();

  private Long locationId;
  private int lineNumber;

  public CallTreeNode() {
  }

  private CallTreeNode(CallTreeNode parent, Long locationId, int lineNumber) {
    this.parent = parent;
    this.locationId = locationId;
    this.lineNumber = lineNumber;
  }

  public Long getLocationId() {
    return locationId;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public CallTreeNode getParent() {
    return parent;
  }

  public List<CallTreeNode> getChildren() {
    return children;
  }

  /**
   * Stream format per node: for each child, a true flag, a long location id and a short line
   * number, then that child's own subtree; after that a false flag, an int count and that many int
   * ids, each put into the loader against this node. Negative line numbers are stored as 0.
   */
  public void readTree(CommandReader reader, TreeLoader<CallTreeNode> loader) throws IOException {
    while (reader.readBoolean()) {
      long locationId = reader.readLongId();
      short lineNumber = reader.readShort();
      if (lineNumber < 0) {
        lineNumber = 0;
      }
      findOrAddChild(locationId, lineNumber).readTree(reader, loader);
    }

    int childCount = reader.readInt();
    for (int i = 0; i < childCount; i++) {
      loader.put(reader.readInt(), this);
    }
  }

  public void visit(NodeVisitor<CallTreeNode> visitor) {
    if (visitor.isDone()) {
      return;
    }
    // When preVisit returns false, the children and postVisit are both skipped.
    if (visitor.preVisit(this)) {
      for (CallTreeNode child : children) {
        child.visit(visitor);
      }

      visitor.postVisit(this);
    }
  }

  public String toString() {
    final StringBuffer buffer = new StringBuffer();

    visit(new TreeVisitor() {
      private int depth = 0;

      public boolean appendNode(CallTreeNode node) {
        for (int i = 0; i < depth; i++) {
          buffer.append(" ");  // indent
        }
        buffer.append(node.getLocationId()).append(" (ln: ").append(node.getLineNumber()).append(")");
        buffer.append("\n");
        // Each level indents three more spaces than its parent. The root prints at depth 0, and a
        // root made by the public constructor prints its location as null (ln: 0).
        depth += 3;
        return true;
      }

      public void unindent(CallTreeNode unused) {  // unindent
        depth -= 3;
      }

      public void postVisit(Object o) {
        unindent((CallTreeNode) o);  // unindent
      }

      public boolean preVisit(Object o) {
        return appendNode((CallTreeNode) o);  // append node
      }

    });
    return buffer.toString();
  }

  /**
   * The linear search keeps at most one child per location and line pair, so repeated entries in
   * the stream merge into one subtree.
   */
  private CallTreeNode findOrAddChild(long locationId, int lineNumber) {
    for (CallTreeNode child : children) {
      if (child.getLocationId().longValue() == locationId && child.getLineNumber() == lineNumber) {
        return child;
      }
    }
    CallTreeNode child = new CallTreeNode(this, _Long.valueOf(locationId), lineNumber);
    children.add(child);
    return child;
  }
}
