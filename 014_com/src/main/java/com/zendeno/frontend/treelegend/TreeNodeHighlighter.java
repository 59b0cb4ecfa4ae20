/*
 * Single callback that marks nodes under a root by a set of values.
 */
package com.zendeno.frontend.treelegend;

import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public interface TreeNodeHighlighter {
  void highlightNodes(DefaultMutableTreeNode root, Set<Object> values);
}
