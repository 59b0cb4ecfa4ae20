/*
 * Wraps a Swing UndoManager to keep the heap walker's navigation history. Object set snapshots and
 * view changes are added as edits, and undo and redo are forwarded to the manager. After each
 * change two controller actions are enabled according to whether undo and redo are possible. A
 * view change recorded while the controller is loading stays pending until setPendingHandle
 * supplies the new object set handle.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.comm.messages.ObjectSetHandle;
import com.zendeno.frontend.heapview.ViewContainerPanel;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class UndoHistory {
    private HeapWalkerView controller;

    private ExposedUndoManager manager;
    /**
     * Edit recorded during loading whose after handle is still unknown. It is cleared once filled
     * or when undo, redo or clear run, after which setPendingHandle does nothing.
     */
    private ViewChangeEdit pendingEdit;

    public UndoHistory(HeapWalkerView controller) {
        this.controller = controller;
        manager = new ExposedUndoManager();
    }

    public HeapWalkerView getController() {
        return controller;
    }

    /**
     * Returns <code>true</code> if an undo should be blocked, that is if there
     * is nothing to undo or the edit to be undone is an object set edit.
     *
     * @return <code>true</code> if undo should be blocked at this point
     */
    public boolean isUndoBlocked() {
        return !manager.canUndo() || (manager.editToBeUndone() instanceof ObjectSetEdit);
    }

    /**
     * Returns the state held by the next edit to redo when it is a ViewChangeEdit, else null;
     * ViewChangeEdit.redo uses it to pick the state to restore.
     */
    public ViewState getRedoState() {
        UndoableEdit editToBeRedone = manager.editToBeRedone();
        return editToBeRedone != null && editToBeRedone instanceof ViewChangeEdit ?
               ((ViewChangeEdit) editToBeRedone).getState() : null;
    }

    public void clear() {
        manager.discardAllEdits();
        pendingEdit = null;
        updateButtons();
    }

    public void undo() {
        pendingEdit = null;

        try {
            manager.undo();
        } catch (CannotUndoException ignore) {
            // nothing to undo
        }

        updateButtons();
    }

    public void redo() {
        pendingEdit = null;

        try {
            manager.redo();
        } catch (CannotRedoException ignore) {
            // nothing to redo
        }

        updateButtons();
    }

    /**
     * Stores the current view key and state, the current object set and the tree view's captured
     * state as one edit. It then clears the tree selection and shows the classes view with no
     * saved state.
     */
    public void recordSnapshot() {
        ViewContainerPanel context = controller.getViewPanel();
        MainTreeView treeView = controller.getViewPanel().getTreeView();
        ObjectSetEdit edit = new ObjectSetEdit(this, context,
                                               context.getCurrentViewKey(),
                                               context.getCurrentViewState(),
                                               controller.getCurrentSet(),
                                               treeView.captureState());

        manager.addEdit(edit);
        treeView.clearSelection();
        controller.showClasses(null);
        updateButtons();
    }

    public boolean canUndo() {
        return manager.canUndo();
    }

    public boolean canRedo() {
        return manager.canRedo();
    }

    /**
     * Adding a plain AbstractUndoableEdit makes UndoManager drop all redoable edits. If the
     * preceding edit is a ViewChangeEdit, its addEdit absorbs the marker, so no extra undo step
     * appears.
     */
    public void discardRedo() {
        if (manager.canRedo()) {
            manager.addEdit(new AbstractUndoableEdit());
            updateButtons();
        }
    }

    /**
     * While the controller is loading, the edit's before handle is the previous set and its after
     * handle stays unset until setPendingHandle. Otherwise both handles are the current set, so
     * undo and redo do not switch sets.
     */
    public void recordViewChange(String viewId, ViewState state, String redoViewId) {
        boolean loading = controller.isLoading();
        ViewChangeEdit edit = new ViewChangeEdit(
                this, controller.getViewPanel(), viewId, state, redoViewId,
                loading ? controller.getPreviousSet() : controller.getCurrentSet(), loading);
        if (loading) {
            pendingEdit = edit;
        }
        manager.addEdit(edit);
        updateButtons();
    }

    public void setPendingHandle(ObjectSetHandle newHandle) {
        if (pendingEdit != null) {
            pendingEdit.setAfterHandle(newHandle);
            pendingEdit = null;
        }
    }

    /**
     * The export action follows canUndo and the clear action follows canRedo.
     */
    public void updateButtons() {
        controller.getExportAction().setEnabled(manager.canUndo());
        controller.getClearAction().setEnabled(manager.canRedo());
    }

    /**
     * Overrides the two protected UndoManager lookups so that UndoHistory can call them, as
     * isUndoBlocked and getRedoState need.
     */
    private static class ExposedUndoManager extends UndoManager {
        @Override
        protected UndoableEdit editToBeUndone() {
            return super.editToBeUndone();
        }

        @Override
        protected UndoableEdit editToBeRedone() {
            return super.editToBeRedone();
        }
    }
}
