package com.welneria.framework.gui.nodes;

import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.history.EditHistory;

/**
 * Undo history for keeping track of navigation in the tree
 */
public class NavigationHistory extends EditHistory<NavigationEdit> {

  public NavigationHistory(TreeBase tree) {
    this.tree = tree;
  }

  @Override
  protected Class<NavigationEdit> getEditClass() {
    return NavigationEdit.class;
  }

  @Override
  public String getBackwardDescription() {
    return Messages2.getString("view.backward.description");
  }

  @Override
  public String getForwardDescription() {
    return Messages2.getString("view.forward.description");
  }

  /**
   * Navigate to this node.
   * 
   * @param node the node
   */
  public void select(Node2 node) {
    // While set, recordSelection ignores changes, so undo or redo moving the selection adds no new
    // edit.
    navigating = true;
    try {
      tree.selectNode(node);
    } finally {
      // Cleared in finally so an exception from selectNode cannot leave recording switched off.
      navigating = false;
    }
  }

  /**
   * Record selection from node to node.
   * 
   * @param from the from node
   * @param to the to node
   */
  public void recordSelection(Node2 from, Node2 to) {
    if (navigating) {
      return;
    }
    // Missing endpoints or reselecting the same node are not steps worth recording.
    if (to == null || from == null || to == from) {
      return;
    }
    // Only moves that start on a leaf are recorded; moves away from branch nodes leave no history.
    if (isLeafNode(from)) {
      addEdit(new NavigationEdit(this, from, to));
    }
  }

  /**
   * Check if leaf node.
   * 
   * @param from the from node
   * @return "true" if leaf node
   */
  private boolean isLeafNode(Node2 from) {
    TreeNodeInfo tn = tree.getTreeNode(from);
    if (tn != null) {
      return tn.isLeaf();
    }
    // A node the tree does not know counts as a non-leaf, so nothing is recorded for it.
    return false;
  }

  private TreeBase tree;
  private boolean navigating;

}
