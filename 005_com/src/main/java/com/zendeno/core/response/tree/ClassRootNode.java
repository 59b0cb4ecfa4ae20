package com.zendeno.core.response.tree;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Package level of the class tree; the no-argument form is the unnamed root. Leaf children are
 * also indexed by label, so frames with the same simple name find their leaf quickly.
 */
public class ClassRootNode extends SortableTreeNode {
  private final Map<String, MethodGroupNode> leavesByLabel = new HashMap<>();

  public ClassRootNode() {
    super("");
  }

  public ClassRootNode(String name) {
    super(name);
  }

  @Override
  public String getLabel() {
    return (String)getUserObject();
  }

  public MethodGroupNode findLeaf(String name) {
    return leavesByLabel.get(name);
  }

  /**
   * add goes through insert, so both keep the leaf index.
   */
  @Override
  public void insert(MutableTreeNode newChild, int childIndex) {
    super.insert(newChild, childIndex);
    if (newChild instanceof MethodGroupNode) {
      MethodGroupNode leaf = (MethodGroupNode)newChild;
      leavesByLabel.put(leaf.getLabel(), leaf);
    }
  }

  /**
   * Joins the labels along the root path; the unnamed root adds no separator, so root > java >
   * util gives "java.util".
   */
  public String getPackageName() {
    StringBuilder builder = new StringBuilder();
    TreeNode[] path = getPath();
    for (TreeNode node : path) {
      String label = ((ClassRootNode)node).getLabel();
      if (builder.length() > 0) {
        builder.append('.');
      }
      builder.append(label);
    }
    return builder.toString();
  }
}
