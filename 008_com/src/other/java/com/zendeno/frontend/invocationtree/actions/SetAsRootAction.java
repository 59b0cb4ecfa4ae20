/*
 * Tree action that makes the selected node the displayed root of the invocation call tree. It
 * records the node's path in the view's memento, selects the node, switches the selection state to
 * root-only mode and refreshes the call tree view.
 */
package com.zendeno.frontend.invocationtree.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.common.ui.treeview.actions.TreeAction;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.invocationtree.CallTreeSelectionState;
import com.zendeno.frontend.invocationtree.CallTreeView;
import com.zendeno.frontend.invocationtree.InvocationTreeMemento;
import com.zendeno.frontend.invocationtree.InvocationTreeSelection;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class SetAsRootAction extends TreeAction {
  /**
   * Must be set through setSelectionState before the action runs, because actionPerformed and
   * onPathSelected use it without a null check.
   */
  private InvocationTreeSelection selectionState;

  public SetAsRootAction() {
    putValue(NAME, "Set As Root");
    putValue(SMALL_ICON, GuiHelper.emptyIcon);
    putValue(SHORT_DESCRIPTION, "Set the selected node as the new root node of the call tree");
    // Starts disabled until the selection state enables it.
    setEnabled(false);
  }

  public void setSelectionState(InvocationTreeSelection selectionState) {
    this.selectionState = selectionState;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The tree is bound from the selection state each time, before the base action resolves the
    // selected path.
    setTree(selectionState.getTree());
    super.actionPerformed(e);
  }

  @Override
  public void onPathSelected(TreePath pathToUserRoot) {
    CallTreeSelectionState invocationTree = selectionState.getInvocationTree();
    InvocationTreeMemento memento = (InvocationTreeMemento)invocationTree.getView().getViewState();
    // The root path is stored through the memento's undo-aware setter before the node is selected.
    memento.setRootPath(pathToUserRoot);
    invocationTree.select((ProfileTreeNode)pathToUserRoot.getLastPathComponent());
    // Passing true invalidates the cached nodes and reloads the tree, then the call tree view is
    // refreshed.
    selectionState.setRootOnly(true, true);
    ((CallTreeView)invocationTree.getView()).refreshTree(false, false);
  }
}
