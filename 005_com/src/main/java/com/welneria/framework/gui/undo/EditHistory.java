/*
 * The undo limit is fixed at construction. The shared edits list is exposed as typed lists of
 * edits on either side of the current undo point. undoToEdit and redoToEdit raise the applying
 * flag while they move through history, so code reacting to the resulting changes can tell replays
 * from new edits. notifyEdits feeds every edit and both boundary edits to the notifyEdit hook.
 */
package com.welneria.framework.gui.undo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * An UndoManager that supports generically typed edits.
 */
public abstract class EditHistory<E extends AbstractUndoableEdit> extends UndoManager implements Undoable {
    private boolean applying = false;

    public EditHistory(int limit) {
        setLimit(limit);
    }

    protected abstract Class<E> getEditClass();

    /**
     * These two overrides only widen the protected UndoManager methods to public.
     */
    @Override
    public UndoableEdit editToBeUndone() {
        return super.editToBeUndone();
    }

    @Override
    public UndoableEdit editToBeRedone() {
        return super.editToBeRedone();
    }

    public List<E> getUndoEdits() {
        // Covers index 0 through the next undo edit inclusive, oldest first. With nothing to undo,
        // indexOf(null) is -1 and the list is empty.
        return editsBetween(0, edits.indexOf(editToBeUndone()));
    }

    public List<E> getRedoEdits() {
        // Covers the next redo edit through the last edit. With nothing to redo the start is -1
        // and the list is empty.
        return editsBetween(edits.indexOf(editToBeRedone()), edits.size()-1);
    }

    public List<E> editsBetween(int startIndex, int endIndex) {
        List<E> undoEdits = new ArrayList<>();
        // Both bounds are inclusive, and a negative bound gives an empty list.
        if (startIndex >= 0 && endIndex >= 0) {
            for (int edit = startIndex; edit <= endIndex; ++edit) {
                UndoableEdit ed = edits.get(edit);
                // only edits of the managed type are returned
                if (getEditClass().isAssignableFrom(ed.getClass())) {
                    undoEdits.add(getEditClass().cast(ed));
                }
            }
        }
        return undoEdits;
    }


    public void undoToEdit(E historyEdit) {
        // The finally block clears the flag even when undoTo throws CannotUndoException.
        applying = true;
        try {
            super.undoTo(historyEdit);
        } finally {
            applying = false;
        }
    }

    public void redoToEdit(E historyEdit) {
        applying = true;
        try {
            super.redoTo(historyEdit);
        } finally {
            applying = false;
        }
    }

    public boolean isApplying() {
        return applying;
    }


    /**
     * Notifies the subclass of every edit, then of the first redo edit and the first undo edit.
     */
    public void notifyEdits() {
        for (UndoableEdit edit : edits) {
            // Unlike editsBetween, no filtering is done here, so an edit of another type throws
            // ClassCastException.
            E e = getEditClass().cast(edit);
            notifyEdit(e, EditScope.ANY);
        }

        // Class.cast passes null through, so an empty redo side is simply skipped. The redo
        // boundary is reported before the undo boundary.
        AbstractUndoableEdit firstRedo = getEditClass().cast(editToBeRedone());
        if (firstRedo != null) {
            notifyEdit((E) firstRedo, EditScope.FIRST_REDO);
        }

        AbstractUndoableEdit firstUndo = getEditClass().cast(editToBeUndone());
        if (firstUndo != null) {
            notifyEdit((E) firstUndo, EditScope.FIRST_UNDO);
        }
    }


    /**
     * Hook for subclasses, called by notifyEdits for an edit and its scope.
     */
    protected void notifyEdit(E edit, EditScope scope) {
    }
}
