/*
 * Records one heap walker selection step as an undoable edit. Undo returns the view to the object
 * set and view state from before the step and restores the step list saved at that time. Redo
 * switches back to the full snapshot set, keeps only the oldest step, and shows the classes using
 * the state captured during undo.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.frontend.heapview.ViewContainerPanel;

import javax.swing.undo.AbstractUndoableEdit;

public class ObjectSetEdit extends AbstractUndoableEdit {
  private UndoHistory state;
  private ViewContainerPanel context;
  private String stepName;
  private ViewState before;
  private ViewState after;
  private ObjectSetHandle snapshot;
  private PanelListHolder history;

  public ObjectSetEdit(UndoHistory state, ViewContainerPanel context, String stepName,
                       ViewState before, ObjectSetHandle snapshot, PanelListHolder history) {
    this.state = state;
    this.context = context;
    this.stepName = stepName;
    this.before = before;
    this.snapshot = snapshot;
    this.history = history;
  }

  public void undo() {
    super.undo();

    //
    // remember current state
    //

    if (after == null || !state.canRedo())
      after = context.getCurrentViewState();

    HeapWalkerView view = context.getHeapWalkerView();

    //
    // switch sets
    //

    view.setCurrentSet(snapshot);

    //
    // show ViewController
    //

    context.showView(stepName, true, false, before);
    // The dump action is enabled again once the previous set is shown.
    view.getDumpAction().setEnabled(true);

    //
    // restore MainTreeView
    //
    context.getTreeView().restoreHistory(history);
  }

  public void redo() {
    super.redo();

    HeapWalkerView view = context.getHeapWalkerView();
    view.setCurrentSet(view.getSnapshotSet());

    context.getTreeView().resetToFirstStep();

    view.showClasses(after);
  }
}
