/*
 * A tree panel for the invocation tree that builds a CallTreeSelectionState model and an
 * InvocationTreeSelection for it. It hands that selection state to the view's empty and toolbar
 * views and updates their enabled state before each base refresh.
 */
package com.zendeno.frontend.invocationtree;

import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.calltree.TreeHolder;
import com.zendeno.frontend.calltree.TreePanel;

public class InvocationTreeView extends TreePanel {
  public InvocationTreeView(CallTreeView view) {
    super(view);
  }

  @Override
  public void refreshState() {
    InvocationTreeSelection selectionState = getSelectionState();
    // The selection state may not exist yet on an early refresh, so the update is skipped then.
    if (selectionState != null) {
      selectionState.updateActionStates();
    }
    super.refreshState();
  }

  @Override
  protected TreeHolder createSelectionState() {
    // Each call creates a new tree model, and the cast depends on createTreeModel returning a
    // CallTreeSelectionState.
    return new InvocationTreeSelection((CallTreeSelectionState)createTreeModel());
  }

  @Override
  protected CallTreeModel createTreeModel() {
    return new CallTreeSelectionState(getView());
  }

  @Override
  protected void syncSelectionState() {
    CallTreeView view = (CallTreeView)getView();
    InvocationTreeSelection selectionState = (InvocationTreeSelection)getSelection();
    // Both views get the same selection-state object, so they read one shared root-only flag and
    // tree.
    view.getEmptyView().setSelectionState(selectionState);
    view.getToolbarView().setSelectionState(selectionState);
  }

  private InvocationTreeSelection getSelectionState() {
    return (InvocationTreeSelection)getSelection();
  }
}
