/*
 * Undoable screen change in the heap walker, optionally combined with a change of the selected
 * object set. newKey holds the set from before the change and oldKey the set after it; they differ
 * only when the change also switched sets. In that case undo removes the last selection step and
 * reselects newKey, while redo reselects oldKey and adds its step back. With a pending refresh,
 * oldKey stays null until finishEdit supplies it, and the after snapshot arrives through
 * setAfterSnapshot.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends HeapWalkerEdit {

  private String screenName;
  private SelectionContext newState;
  private SelectionContext previousState;
  private String targetTitle;

  private HeapDumpSetData newKey;
  private HeapDumpSetData oldKey;

  private SelectionStep presentation;
  private InspectionResult beforeSnapshot;
  private InspectionResult afterSnapshot;

  public ScreenChangeEdit(SelectionActions manager, ProfileViewPanel context, String oldName, SelectionContext oldState, String shortViewName,
      HeapDumpSetData key, InspectionResult snapshot, boolean pendingRefresh) {
    super(manager, context);
    this.screenName = oldName;
    this.newState = oldState;
    this.targetTitle = shortViewName;
    this.newKey = key;
    this.beforeSnapshot = snapshot;
    if (!pendingRefresh) { // with a pending refresh, the key is set later by finishEdit
      // Without a pending refresh the keys match, so isChanged is false and undo and redo only
      // switch screens.
      this.oldKey = this.newKey;
    }
  }

  @Override
  public HeapDumpSetData getState() {
    return newKey;
  }

  public boolean isChanged() {
    // This is a reference comparison, so two distinct but equal key objects still count as a
    // change.
    return newKey != oldKey;
  }

  public void setAfterSnapshot(InspectionResult snapshot) {
    afterSnapshot = snapshot;
  }

  public void finishEdit(HeapDumpSetData key) {
    oldKey = key;
    presentation = getContext().getWalkerContext().getObjectSetModel();
  }

  @Override
  public boolean addEdit(UndoableEdit edit) {
    // Absorbs only edits whose class is exactly AbstractUndoableEdit, not its subclasses, so other
    // heap walker edits stay separate entries.
    return edit.getClass() == AbstractUndoableEdit.class;
  }

  public SelectionContext getInitialState() {
    return newState;
  }

  @Override
  public void undo() {
    ProfileViewPanel panel = getContext();
    // The view state is saved before super.undo so that redo can fall back to it; nothing is saved
    // while the manager is recording.
    saveViewState();
    // While replaying, only the selection step is removed; key refresh, panel refresh, snapshot
    // restore, reselection and showing the view are all skipped.
    boolean quick = getManager().isReplaying();
    super.undo();

    HeapWalkerView model = panel.getWalkerContext();
    if (newKey != oldKey) {
      if (oldKey != null) {
        SelectionStepsPanel tree = panel.getProfileTree();
        tree.removeLastStep();
        if (!quick) {
          // oldKey is re-read from the view before newKey is selected, so a later redo returns to
          // the set that was current at undo time.
          oldKey = model.getCurrentSet();
          tree.refreshPanels();
        }
      }
      if (!quick) {
        restoreSnapshot(beforeSnapshot);
        model.selectObjectSet(newKey);
      }
    }
    if (!quick) {
      // The name "home" goes to the classes view; any other name is shown through the panel, and
      // the action bar is enabled again.
      if (screenName.equals("home")) {
        model.showClassesView(newState);
      } else {
        panel.showView(screenName, true, false, newState);
        model.getActionBar().setEnabled(true);
      }
    }
  }

  private void restoreSnapshot(InspectionResult snapshot) {
    getContext().getWalkerContext().setInspection(snapshot);
  }

  public void saveViewState() {
    if (!getManager().isRecording()) {
      previousState = getContext().getSelectedViewState();
    }
  }

  @Override
  public void redo() {
    super.redo();
    ProfileViewPanel panel = getContext();
    HeapWalkerView model = panel.getWalkerContext();

    if (newKey != oldKey) {
      // afterSnapshot is set only through setAfterSnapshot, which
      // SelectionActions.completeScreenChange calls.
      restoreSnapshot(afterSnapshot);
      model.selectObjectSet(oldKey);
      if (oldKey != null) {
        SelectionStep step = model.getCurrentModel().getSnapshot();
        panel.getProfileTree().addStep(step);
      }
    }
    // Prefers the initial state that the manager reports for its peeked edit; without one, it uses
    // previousState saved during undo.
    SelectionContext s = getManager().getCurrentState();
    if (s == null) {
      s = previousState;
    }

    panel.showView(targetTitle, true, false, s);
    model.getActionBar().setEnabled(true);
  }

  @Override
  public String getEditName() {
    // A changed edit takes its label from the model captured in finishEdit: description "X" and
    // comment "Y" give "X (Y)".
    if (isChanged()) {
      return presentation.getDescription() + " (" + presentation.getComment() + ")";
    } else {
      return "Screen change to " + targetTitle;
    }
  }

}
