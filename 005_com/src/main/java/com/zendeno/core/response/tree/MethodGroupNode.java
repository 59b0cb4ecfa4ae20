/*
 * Tree leaf that collects, in insertion order, every class descriptor added under one name; it can
 * rebuild a dotted qualified name from its parent package node.
 */
package com.zendeno.core.response.tree;

import com.zendeno.core.model.ClassInfo;

/**
 * Leaf node holding all class descriptors with the same name.
 */
public class MethodGroupNode extends SortableTreeNode {
  private ClassInfo[] nodes;

  public MethodGroupNode(String methodName, ClassInfo nodeDesc) {
    super(methodName);
    this.nodes = new ClassInfo[] { nodeDesc };
  }

  @Override
  public String getLabel() {
    return (String)getUserObject();
  }

  public ClassInfo[] getNodes() {
    return nodes;
  }

  public String getQualifiedName() {
    // Requires the parent to be a ClassRootNode; otherwise the cast throws.
    return ((ClassRootNode)getParent()).getPackageName() + "." + getLabel();
  }

  public void addNode(ClassInfo nodeDesc) {
    // Copies into an array one slot larger on each call.
    int n = nodes.length;
    ClassInfo[] newNodes = new ClassInfo[n + 1];
    System.arraycopy(nodes, 0, newNodes, 0, n);
    newNodes[n] = nodeDesc;
    nodes = newNodes;
  }
}
