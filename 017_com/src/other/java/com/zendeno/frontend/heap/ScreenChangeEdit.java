/*
 * Undoable step for one screen change in the heap view, which may also switch the snapshot key.
 * Key changes are tracked from a start key to an end key, with the end key null until a pending
 * change completes. Undo rolls back the history state and reselects the start key, and redo
 * reselects the end key and pushes the descriptor again. After the key step, each restores the
 * screen that matches its direction.
 */
package com.zendeno.frontend.heap;

import com.zendeno.core.comm.payload.HeapInfoReply;
import com.zendeno.frontend.selection.panels.ScreenController;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;

public class ScreenChangeEdit extends ViewEdit {
    private String screenId;
    private ScreenState screenState;
    /**
     * The screen state captured just before the first undo, while no redo is available. It is used
     * again when redo finds no state on a later edit.
     */
    private ScreenState savedState;
    private String screenName;
    private HeapInfoReply startKey;
    private HeapInfoReply endKey;
    private ViewDescriptor description;

    public ScreenChangeEdit(final HeapUndoManager aUndoManager, final ScreenController screenController, final String screenId, final ScreenState screenState,
        final String screenName, final HeapInfoReply startKey, final boolean pending) {
        super(aUndoManager, screenController);
        this.screenId = screenId;
        this.screenState = screenState;
        this.screenName = screenName;
        this.startKey = startKey;
        if (!pending)
            endKey = startKey;
    }

    @Override
    public HeapInfoReply getStartKey() {
        return startKey;
    }

    public boolean hasChanged() {
        // Compares references; two separate key objects count as a change even if they hold the
        // same data.
        return startKey != endKey;
    }

    public void complete(HeapInfoReply endProfileKey) {
        endKey = endProfileKey;
        // Also captures the descriptor shown at that moment; getDisplayName needs it once
        // hasChanged is true.
        description = getScreenController().getDumpContext().getCurrentDescriptor();
    }

    public ScreenState getScreenState() {
        return screenState;
    }

    public void recordSavedState() {
        if (!getUndoManager().hasRedo()) {
            savedState = getScreenController().getScreenState();
        }
    }

    // Absorbs the plain marker edit that HeapUndoManager.discardRedo() adds
    @Override
    public boolean addEdit(UndoableEdit editobject) {
        return editobject.getClass() == AbstractUndoableEdit.class;
    }

    @Override
    public void undo() {
        final ScreenController screenController = getScreenController();

        recordSavedState();

        HeapUndoManager undoManager = getUndoManager();
        // Read before super.undo, because the flag applies to the whole undoTo batch.
        boolean undoing = undoManager.isUndoing();
        super.undo();

        DumpContext heapView = screenController.getDumpContext();
        if (this.startKey != this.endKey) {
            // History is rolled back only when a second key was actually reached; a change that
            // never completed has no history entry to undo.
            if (this.endKey != null) {
                HistoryState historyState = screenController.getHistoryState();
                historyState.rollback();
                if (!undoing)
                    historyState.refresh();
            }
            if (!undoing)
                heapView.selectProfileKey(this.startKey);
        }

        if (!undoing) {
            // The "home" id goes to the view's home screen with the saved state; any other id goes
            // through the screen controller and enables the home action.
            if (screenId.equals("home")) {
                heapView.showHomeScreen(screenState);
            } else {
                screenController.showScreen(screenId, true, false, screenState);
                heapView.getHomeAction().setEnabled(true);
            }
        }
    }

    @Override
    public void redo() {
        super.redo();

        final ScreenController screenController = getScreenController();
        DumpContext heapView = screenController.getDumpContext();
        // Redo reselects the end key, which may be null for a change that never completed; a
        // descriptor is pushed only when the end key is set.
        if (this.startKey != this.endKey) {
            heapView.selectProfileKey(this.endKey);
            if (this.endKey != null) {
                ViewDescriptor descriptor = heapView.getCallTreeModel().getDescriptor();
                HistoryState historyState = screenController.getHistoryState();
                historyState.push(descriptor);
            }
        }

        ScreenState s = getUndoManager().getRedoState();
        // Uses the state the undo manager reports for the edit to be redone, and falls back to the
        // state captured before the first undo.
        if (s == null)
            s = savedState;
        screenController.showScreen(screenName, true, false, s);
        heapView.getHomeAction().setEnabled(true);
    }

    @Override
    public String getDisplayName() {
        // Changed edits are named after the descriptor captured in complete, for example "Title
        // (details)"; others read "Screen change to" plus the screen name.
        if (hasChanged()) {
            return description.getTitle() + " (" + description.getDetails() + ")";
        }
        return "Screen change to " + screenName;
    }

}
