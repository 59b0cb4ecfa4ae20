/*
 * Undo manager for the heap walker that records HeapWalkerEdit objects. recordScreenChange records
 * a screen change at once. With a pending refresh it also keeps the edit in currentEdit, so that
 * completeScreenChange can later fill in the resulting set and snapshot. Any undo state change,
 * discarded edit or clear drops currentEdit, so a completion that arrives after one of these is
 * ignored.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.frontend.framework.swing.undo.UndoManagerBase;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.undo.UndoableEdit;

public class SelectionActions extends UndoManagerBase<HeapWalkerEdit> {

  private HeapWalkerView heapState;
  private ScreenChangeEdit currentEdit;

  public SelectionActions(HeapWalkerView heapState) {
    this.heapState = heapState;
  }

  @Override
  protected Class<HeapWalkerEdit> getEditClass() {
    return HeapWalkerEdit.class;
  }

  @Override
  public String getName() {
    return "heap walker";
  }

  public HeapWalkerView getHeapState() {
    return heapState;
  }

  public boolean canMerge() {
    return !isEmpty() || getLastEdit() instanceof HeapOverviewAction;
  }

  public SelectionContext getCurrentState() {
    UndoableEdit edit = peekEdit();
    // Only a ScreenChangeEdit supplies a state. Any other edit, or none, gives null, and
    // ScreenChangeEdit.redo then falls back to its own saved state.
    if (edit != null && edit instanceof ScreenChangeEdit) {
      return ((ScreenChangeEdit) edit).getInitialState();
    }
    return null;
  }

  @Override
  public void onUndoStateChanged() {
    currentEdit = null;
    super.onUndoStateChanged();
  }

  @Override
  public void onEditDiscarded() {
    currentEdit = null;
    super.onEditDiscarded();
  }

  @Override
  public void clearEdits() {
    currentEdit = null;
    super.clearEdits();
  }

  public void recordViewEdit() {
    ProfileViewPanel panel = heapState.getResultsPanel();
    SelectionStepsPanel tree = heapState.getResultsPanel().getProfileTree();
    // The edit captures the current view, view state, set and step tree before anything changes.
    // After it is recorded, the tree is cut back to its first step and the classes view is shown
    // with no saved state.
    HeapOverviewAction edit = new HeapOverviewAction(this, panel, panel.getViewName(), panel.getSelectedViewState(), heapState.getCurrentSet(), tree.saveState());
    record(edit);
    tree.keepFirstStep();
    heapState.showClassesView(null);
  }

  public void recordScreenChange(String oldName, SelectionContext oldState, String shortViewName) {
    boolean pendingRefresh = heapState.isPendingRefresh();
    // With a pending refresh, the previous set and inspection are recorded as the before state;
    // the after state is supplied later through completeScreenChange.
    ScreenChangeEdit edit = new ScreenChangeEdit(this, heapState.getResultsPanel(), oldName, oldState, shortViewName,
        pendingRefresh ? heapState.getPreviousSet() : heapState.getCurrentSet(),
        pendingRefresh ? heapState.getPreviousInspection() : heapState.getCurrentInspection(),
        pendingRefresh);
    if (pendingRefresh) {
      currentEdit = edit;
    }
    record(edit);
  }

  public void completeScreenChange(HeapDumpSetData currentSelection, InspectionResult snapshot) {
    if (currentEdit != null) {
      currentEdit.finishEdit(currentSelection);
      currentEdit.setAfterSnapshot(snapshot);
      currentEdit = null;
    }
  }

}
