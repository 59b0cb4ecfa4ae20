/*
 * An undo-history entry holding two snapshots of thread-tree state: undo restores the before
 * snapshot and redo restores the after snapshot, each only after the superclass undo or redo has
 * run, so if that call throws, the tree state is left untouched.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.undo.UndoableChange;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ThreadTreeHistoryItem extends UndoableChange {
    private ThreadTreeMemento before;
    private ThreadTreeMemento after;

    public ThreadTreeHistoryItem(ThreadTreeMemento before, ThreadTreeMemento after) {
        this.before = before;
        this.after = after;
    }

    public ThreadTreeMemento getBefore() {
        return before;
    }

    public ThreadTreeMemento getAfter() {
        return after;
    }

    @Override
    public void undo () throws CannotUndoException {
        super.undo();
        before.restore();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        after.restore();
    }

    @Override
    public String toString() {
        return "ThreadTreeHistoryItem{" +
                "before: " + before +
                " / after: " + after +
                '}';
    }
}
