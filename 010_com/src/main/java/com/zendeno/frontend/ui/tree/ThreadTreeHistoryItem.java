/*
 * Undoable call tree change that stores the view states from before and after it. Undo reapplies
 * the first and redo reapplies the second.
 */
package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.undo.ChangeEdit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ThreadTreeHistoryItem extends ChangeEdit {

    private ViewState before;
    private ViewState after;

    public ThreadTreeHistoryItem(ViewState before, ViewState after) {
        this.before = before;
        this.after = after;
    }

    public ViewState getBefore() {
        return before;
    }

    public ViewState getAfter() {
        return after;
    }

    @Override
    public void undo() throws CannotUndoException {
        // If the superclass refuses the undo by throwing, the before state is never applied.
        super.undo();
        before.applyState();
    }

    @Override
    public void redo() throws CannotRedoException {
        // Likewise, a refused redo leaves the after state unapplied.
        super.redo();
        after.applyState();
    }

    @Override
    public String toString() {
        return "ThreadTreeHistoryItem{before: " + before + " / after: " + after + "}";
    }

}
