/*
 * Renders a call tree as text, writing one CallNodeData2 line per node and indenting three spaces
 * per depth level.
 */
package com.zendeno.core.model;

import com.zendeno.core.util.DefaultVisitor;

class TreeDumpVisitor extends DefaultVisitor {
  private int indent = 0;

  final StringBuffer buffer;

  final CallNode2 root;

  TreeDumpVisitor(CallNode2 root, StringBuffer buffer) {
    this.root = root;
    this.buffer = buffer;
  }

  /**
   * Always returns true so every child is visited. The indent added here is undone in postVisit.
   */
  public boolean appendNode(CallNodeData2 data) {
    for (int i = 0; i < indent; ++i) {
      buffer.append(" ");
    }
    buffer.append(data);
    buffer.append("\n");
    indent += 3;
    return true;
  }

  public void dedent(CallNodeData2 data) {
    indent -= 3;
  }

  @Override
  public void postVisit(Object o) {
    dedent((CallNodeData2) o);
  }

  @Override
  public boolean preVisit(Object o) {
    return appendNode((CallNodeData2) o);
  }
}
