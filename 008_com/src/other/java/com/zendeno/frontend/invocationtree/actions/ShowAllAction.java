/*
 * Action that undoes a chosen root and shows the whole invocation call tree again. It clears the
 * memento's root path, restores the model root, turns off root-only mode with a tree reload and
 * refreshes the call tree view.
 */
package com.zendeno.frontend.invocationtree.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.invocationtree.CallTreeSelectionState;
import com.zendeno.frontend.invocationtree.CallTreeView;
import com.zendeno.frontend.invocationtree.InvocationTreeMemento;
import com.zendeno.frontend.invocationtree.InvocationTreeSelection;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

public class ShowAllAction extends BaseAction {
  /**
   * Assigned through setSelectionState; actionPerformed uses it without a null check.
   */
  private InvocationTreeSelection selectionState;

  public ShowAllAction() {
    putValue(NAME, "Show All");
    putValue(SMALL_ICON, GuiHelper.emptyIcon);
    putValue(SHORT_DESCRIPTION, "Show all nodes");
    setEnabled(false);
  }

  public void setSelectionState(InvocationTreeSelection selectionState) {
    this.selectionState = selectionState;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    CallTreeSelectionState invocationTree = selectionState.getInvocationTree();
    InvocationTreeMemento memento = (InvocationTreeMemento)invocationTree.getView().getViewState();
    // A null root path is the memento's marker for showing the full tree, and it is set through
    // the undoable setter.
    memento.setRootPath(null);
    invocationTree.restoreRoot();
    // The model root is restored first, then root-only mode is cleared with a node reload so the
    // full tree is rebuilt.
    selectionState.setRootOnly(false, true);
    ((CallTreeView)invocationTree.getView()).refreshTree(false, false);
  }
}
