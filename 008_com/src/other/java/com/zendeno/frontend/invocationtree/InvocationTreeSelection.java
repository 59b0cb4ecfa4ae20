/*
 * Holds selection state for the invocation tree, including whether a user-chosen node is shown as
 * the root. It enables or disables the call tree view's empty view and toolbar view to match the
 * current selection and that flag.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.calltree.TreeHolder;

import javax.swing.tree.TreePath;

public class InvocationTreeSelection extends TreeHolder {
  /**
   * True while a chosen node is shown as the root instead of the full tree.
   */
  private boolean rootOnly = false;

  public InvocationTreeSelection(CallTreeSelectionState treeModel) {
    super(treeModel);
  }

  public CallTreeSelectionState getInvocationTree() {
    return (CallTreeSelectionState)getModel();
  }

  public void setRootOnly(boolean rootOnly, boolean updateMemento) {
    this.rootOnly = rootOnly;
    // Only when asked does the change discard cached nodes and rebuild the tree. The action states
    // are updated either way.
    if (updateMemento) {
      invalidateNodes();
      reloadTree();
    }
    updateActionStates();
  }

  public boolean isRootOnly() {
    return rootOnly;
  }

  public void updateActionStates() {
    TreePath selectionPath = getTree().getSelectionPath();
    boolean actionsOn = false;
    if (selectionPath != null && selectionPath.getLastPathComponent() instanceof ProfileTreeNode) {
      ProfileTreeNode node = (ProfileTreeNode)selectionPath.getLastPathComponent();
      // Actions turn on only for a selected node that has children and whose parent is not the
      // model root; a leaf, a direct child of the root, or no selection turns them off.
      actionsOn = !node.isLeaf() && node.getParent() != getModel().getRoot();
    }
    CallTreeView callTreeView = (CallTreeView)getInvocationTree().getView();
    callTreeView.getEmptyView().setEnabled(actionsOn);
    // The toolbar view is enabled exactly while the root-only mode is on, whatever the selection
    // is.
    callTreeView.getToolbarView().setEnabled(rootOnly);
  }
}
