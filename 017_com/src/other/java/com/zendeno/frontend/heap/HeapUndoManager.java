/*
 * Undo and redo history for navigating the heap view, built on Swing's UndoManager.
 * recordScreenChange and recordLayout add edits; undo, redo and undoTo replay them; every change
 * that goes through updateButtons also updates the enabled state of the view's undo and redo
 * actions. A screen change made while a new snapshot key is still pending is kept in pendingChange
 * until completeChange gives it its end key. The undoing flag is true only while undoTo runs, and
 * edits read it to skip their screen refreshes.
 */
package com.zendeno.frontend.heap;

import com.zendeno.core.comm.payload.HeapInfoReply;
import com.zendeno.frontend.selection.panels.ScreenController;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class HeapUndoManager {
    private DumpContext view;
    private EditHistory history;
    /**
     * The last screen change recorded while a key was pending. Undo, redo and reset drop it, so a
     * later completeChange then does nothing.
     */
    private ScreenChangeEdit pendingChange;
    private boolean undoing = false;

    public HeapUndoManager(DumpContext heapView) {
        view = heapView;
        history = new EditHistory();
    }

    public DumpContext getView() {
        return view;
    }

    public boolean isUndoBlocked() {
        // Blocked when there is nothing to undo or when the next edit to undo is a layout edit.
        return !history.canUndo() || (history.editToBeUndone() instanceof LayoutEdit);
    }

    public ScreenState getRedoState() {
        UndoableEdit edit = history.editToBeRedone();
        if (edit != null && edit instanceof ScreenChangeEdit) {
            return ((ScreenChangeEdit)edit).getScreenState();
        } else {
            return null;
        }
    }

    public boolean isUndoing() {
        return undoing;
    }

    public List<ViewEdit> getUndoEdits() {
        return history.getUndoableEdits();
    }

    public List<ViewEdit> getRedoEdits() {
        return history.getRedoableEdits();
    }

    public void reset() {
        history.discardAllEdits();
        pendingChange = null;
        updateButtons();
    }

    public void undo() {
        pendingChange = null;
        try {
            history.undo();
        } catch (CannotUndoException mue) {}
        updateButtons();
    }

    public void undoTo(final ViewEdit edit) {
        // This path does not update the buttons itself.
        history.undoToEdit(edit);
    }

    public void redo() {
        pendingChange = null;
        try {
            history.redo();
        } catch (CannotRedoException mue) {}
        updateButtons();
    }

    /**
     * Records the current screen, its state, the current key and the history entries as one layout
     * edit. It then clears the history and goes back to the home screen.
     */
    public void recordLayout() {
        final ScreenController screenController = view.getScreenController();
        HistoryState historyState = view.getScreenController().getHistoryState();
        LayoutEdit edit = new LayoutEdit(this, screenController, screenController.getScreenId(), screenController.getScreenState(), view.getCurrentKey(), historyState.getEntries());
        history.addEdit(edit);
        historyState.clear();
        view.showHomeScreen(null);
        updateButtons();
    }

    public boolean hasUndo() {
        return history.canUndo();
    }

    public boolean hasRedo() {
        return history.canRedo();
    }

    public void discardRedo() {
        if (history.canRedo()) {
            // UndoManager.addEdit first drops all redoable edits; the plain marker is then
            // absorbed when the last edit is a ScreenChangeEdit, and appended otherwise.
            history.addEdit(new AbstractUndoableEdit());
            updateButtons();
        }
    }

    public void recordScreenChange(String screenId, ScreenState screenState, String screenName) {
        // For a pending change the edit starts from the pending key and stays open until
        // completeChange gives it its end key; otherwise it starts and ends on the current key.
        boolean pending = view.isKeyPending();
        ScreenChangeEdit edit =
            new ScreenChangeEdit(this, view.getScreenController(), screenId, screenState, screenName, pending ? view.getPendingKey() : view.getCurrentKey(), pending);
        if (pending)
            pendingChange = edit;
        history.addEdit(edit);
        updateButtons();
    }

    public void completeChange(HeapInfoReply endProfileKey) {
        if (pendingChange != null) {
            pendingChange.complete(endProfileKey);
            pendingChange = null;
        }
    }

    public void updateButtons() {
        view.getUndoAction().setEnabled(history.canUndo());
        view.getRedoAction().setEnabled(history.canRedo());
    }

    /**
     * Makes the protected next-edit queries and the edits vector of UndoManager available to the
     * outer class.
     */
    private class EditHistory extends UndoManager {

        @Override
        protected UndoableEdit editToBeUndone() {
            return super.editToBeUndone();
        }

        @Override
        protected UndoableEdit editToBeRedone() {
            return super.editToBeRedone();
        }

        public List<ViewEdit> getUndoableEdits() {
            // Everything from the first edit up to the next edit to undo; with nothing to undo
            // indexOf(null) gives -1 and the list is empty.
            int index = edits.indexOf(editToBeUndone());
            return collectEdits(0, index);
        }

        public List<ViewEdit> getRedoableEdits() {
            int index = edits.indexOf(editToBeRedone());
            // From the next edit to redo through the last edit; with nothing to redo the start is
            // -1 and the list is empty.
            return collectEdits(index, edits.size() - 1);
        }

        private List<ViewEdit> collectEdits(int start, int end) {
            List<ViewEdit> list = new ArrayList<>();
            if (start >= 0 && end >= 0) {
                for (int i = start; i <= end; i++) {
                    UndoableEdit edit = edits.get(i);
                    // Only view edits are returned, so plain markers added by discardRedo are left
                    // out.
                    if (edit instanceof ViewEdit) {
                        list.add((ViewEdit)edit);
                    }
                }
            }
            return list;
        }

        public void undoToEdit(ViewEdit edit) {
            // Set while the edits are being undone so each one skips its own screen refresh; the
            // finally block clears it even when undoTo throws.
            undoing = true;
            try {
                super.undoTo(edit);
            } finally {
                undoing = false;
            }
        }

    }

}
