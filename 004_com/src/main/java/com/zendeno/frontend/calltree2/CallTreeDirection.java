/*
 * An undoable edit that holds two ThreadTreeMemento snapshots of a call tree: undo passes control
 * to the before snapshot and redo to the after snapshot, each only after the ManagedEdit
 * superclass has run its own undo or redo step.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.undo.ManagedEdit;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class CallTreeDirection extends ManagedEdit
{
    private ThreadTreeMemento before;
    private ThreadTreeMemento after;


    public CallTreeDirection(ThreadTreeMemento before, ThreadTreeMemento after)
    {
        this.before = before;
        this.after = after;
    }


    public ThreadTreeMemento getBefore()
    {
        return before;
    }


    public ThreadTreeMemento getAfter()
    {
        return after;
    }


    @Override
    public void undo() throws CannotUndoException
    {
        // If the superclass throws, recordState is never reached, so the memento is not applied
        // for an edit that was refused.
        super.undo();
        before.recordState();
    }


    @Override
    public void redo() throws CannotRedoException
    {
        super.redo();
        after.recordState();
    }


    @Override
    public String toString()
    {
        return "ThreadTreeHistoryItem{" +
                "before: " + before +
                " / after: " + after +
                '}';
    }
}
