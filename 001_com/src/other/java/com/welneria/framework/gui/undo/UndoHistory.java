/*
 * Undo/redo history for edits of one Undoable subclass, backed by an EditManager and driving an
 * undo and a redo toolbar action. New edits enter through addEdit, and undo, redo and the jump-to
 * methods move through editSupport. Each change ends in updateState, which re-enables the two
 * actions to match canUndo and canRedo. The applying flag is shared with editSupport's overrides
 * and makes addEdit ignore edits reported while a step is being applied.
 */
package com.welneria.framework.gui.undo;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.edit.Edit;
import com.welneria.framework.gui.edit.EditManager;
import com.welneria.framework.gui.undo.menu.RedoAction;
import com.welneria.framework.gui.undo.menu.UndoAction;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public abstract class UndoHistory<I extends Undoable> implements UndoRedoActions {
    /**
     * This is built during field initialization, so getMaxEdits runs before any subclass
     * constructor body. Edits are applied by calling applyEdit on the edit with the cancelling
     * edit.
     */
    private EditManager<I> editSupport = new EditManager<I>(getMaxEdits()) {
        @Override
        protected Class<I> getEditClass() {
            return UndoHistory.this.getEditClass();
        }
        @Override
        protected void applyEdit(I edit, Edit cancellingEdit) {
            edit.applyEdit(cancellingEdit);
        }

        // Each jump override sets applying and calls the superclass method of the opposite name.
        // redoTo delegates to super.undoTo and undoTo delegates to super.redoTo. The finally block
        // resets applying even if that call throws.
        @Override
        public void redoTo(I edit) {
            applying = true;
            try {
                super.undoTo(edit);
            } finally {
                applying = false;
            }
        }
        @Override
        public void undoTo(I edit) {
            applying = true;
            try {
                super.redoTo(edit);
            } finally {
                applying = false;
            }
        }

        // The untyped overloads cast and forward to the typed override of the opposite name, so
        // the flag handling above applies to them too.
        @SuppressWarnings("unchecked")
        @Override
        public void redoTo(AbstractUndoableEdit edit) {
            undoTo((I) edit);
        }
        @SuppressWarnings("unchecked")
        @Override
        public void undoTo(AbstractUndoableEdit edit) {
            redoTo((I) edit);
        }
    };
    /**
     * Both actions are created with this history, and their constructors already query it for the
     * step terms and descriptions.
     */
    private UndoAction<I> undoAction = new UndoAction<I>(this);
    private RedoAction<I> redoAction = new RedoAction<I>(this);

    /**
     * While true, addEdit drops incoming edits, so edits raised as side effects of applying a step
     * are not recorded.
     */
    private boolean applying;

    protected UndoHistory() {
    }

    /**
     * The default cap of 25 is handed to EditManager. An override must not depend on subclass
     * fields, which are still unset when it runs.
     */
    protected int getMaxEdits() {
        return 25;
    }

    protected abstract Class<I> getEditClass();

    /**
     * @return Short description shown for the undo action.
     */
    public abstract String getUndoName();
    /**
     * @return Short description shown for the redo action.
     */
    public abstract String getRedoName();

    public UndoAction<I> getUndoAction() {
        return undoAction;
    }
    public RedoAction<I> getRedoAction() {
        return redoAction;
    }

    public boolean hasEdits() {
        return editSupport.hasEdits();
    }
    public List<I> getUndoEdits() {
        return editSupport.getUndoEdits();
    }
    public List<I> getRedoEdits() {
        return editSupport.getRedoEdits();
    }
    public boolean usesUndoTerms() {
        return false;
    }

    /**
     * Discards all edits.
     */
    public void clear() {
        editSupport.discardAllEdits();
        updateState();
    }

    public void undoTo(I edit) {
        editSupport.undoTo(edit);
        updateState();
    }
    public void redoTo(I edit) {
        editSupport.redoTo(edit);
        updateState();
    }

    @Override
    public void undo() {
        if (canUndo()) {
            performUndo();
        }
    }

    @Override
    public void redo() {
        if (canRedo()) {
            performRedo();
        }
    }

    /**
     * The beforeChange hook runs first. A CannotUndoException with nothing to undo is swallowed,
     * applying is cleared in finally, and updateState runs whatever the outcome.
     */
    public void performUndo() {
        beforeChange();
        try {
            applying = true;
            editSupport.undo();
        } catch (CannotUndoException e) {
            // nothing to undo
        } finally {
            applying = false;
        }
        updateState();
    }

    public void performRedo() {
        beforeChange();
        try {
            applying = true;
            editSupport.redo();
        } catch (CannotRedoException e) {
            // nothing to redo
        } finally {
            applying = false;
        }
        updateState();
    }

    /**
     * Called before an undo or redo is performed. By default, this method does nothing.
     */
    protected void beforeChange() {
    }

    public void addEdit(I edit) {
        if (!applying) {
            I last = peekUndo();
            // If the top undoable edit cancels with the new one, the history steps back rather
            // than storing the new edit. The new edit is then discarded, and the stored one is
            // undone. peekUndo returning null, as with a placeholder from clearRedo, always leads
            // to storing the edit.
            if (last != null && last.cancelsWith(edit)) {
                // The new edit cancels the last one
                performUndo();
            } else {
                editSupport.addEdit(edit);
                updateState();
            }
        }
    }

    public boolean canUndo() {
        return editSupport.canUndo();
    }
    public boolean canRedo() {
        return editSupport.canRedo();
    }

    public void clearRedo() {
        if (editSupport.canRedo()) {
            // A plain AbstractUndoableEdit goes in only when something is redoable. It is not an
            // Undoable, so peekUndo returns null while it is on top.
            editSupport.addEdit(new AbstractUndoableEdit());
            updateState();
        }
    }

    public void updateState() {
        CommonIcons.runOnEdt(() -> {
            // Enable changes also refresh each action's tooltip through HistoryAction.setEnabled.
            undoAction.setEnabled(editSupport.canUndo());
            redoAction.setEnabled(editSupport.canRedo());
        });
        
    }

    public void disableButtons() {
        CommonIcons.runOnEdt(() -> {
            undoAction.setEnabled(false);
            redoAction.setEnabled(false);
        });
        
    }

    public I peekUndo() {
        if (canUndo()) {
            UndoableEdit edit = getEditToBeUndone();
            // Returns null when the next edit is not of the history's edit class, such as the
            // placeholder added by clearRedo.
            if (getEditClass().isAssignableFrom(edit.getClass())) {
                return getEditClass().cast(edit);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public I peekRedo() {
        if (canRedo()) {
            UndoableEdit edit = getEditToBeRedone();
            if (getEditClass().isAssignableFrom(edit.getClass())) {
                return getEditClass().cast(edit);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    protected UndoableEdit getEditToBeUndone() {
        return editSupport.editToBeUndone();
    }

    protected UndoableEdit getEditToBeRedone() {
        return editSupport.editToBeRedone();
    }

    public void endCompoundEdit() {
        editSupport.end();
    }
}
