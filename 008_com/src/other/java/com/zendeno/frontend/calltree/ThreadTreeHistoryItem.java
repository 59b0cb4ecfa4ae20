/*
 * Undo entry holding two call-tree snapshots: undo re-applies the earlier one through
 * pushToHistory and redo re-applies the later one. Each runs after the base class's undo or redo,
 * so an exception there stops the snapshot from being applied.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.frontend.window.common.history.AbstractHistoryItem;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ThreadTreeHistoryItem extends AbstractHistoryItem {
    private ThreadTreeMemento before, after;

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
    public void undo() throws CannotUndoException {
        super.undo();
        before.pushToHistory();
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        after.pushToHistory();
    }

    @Override
    public String toString() {
        return "ThreadTreeHistoryItem{" +
                "before: " + before +
                " / after: " + after +
                '}';
    }
}
