/*
 * Swing undo manager that tells its TextEditor to refresh its undo state after every change to the
 * edit list: adding, undoing to, redoing to and discarding edits.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class EditorUndoManager extends UndoManager
{
    private TextEditor editor;

    public EditorUndoManager(TextEditor editor)
    {
        this.editor = editor;
        // Keeps at most 300 edits; UndoManager trims the oldest ones once this limit is passed.
        this.setLimit(300);
    }

    @Override
    protected void undoTo(UndoableEdit edit) throws CannotUndoException
    {
        // The base class calls undoTo and redoTo from undo, redo and undoOrRedo, so a single
        // notification here covers all of those paths.
        super.undoTo(edit);
        notifyEditor();
    }

    @Override
    protected void redoTo(UndoableEdit edit) throws CannotRedoException
    {
        super.redoTo(edit);
        notifyEditor();
    }

    @Override
    public synchronized void discardAllEdits()
    {
        super.discardAllEdits();
        notifyEditor();
    }

    @Override
    public synchronized boolean addEdit(UndoableEdit anEdit)
    {
        // The finally block makes sure the editor refreshes even when the edit is rejected or
        // addEdit throws.
        try
        {
            return super.addEdit(anEdit);
        }
        finally
        {
            notifyEditor();
        }
    }

    private void notifyEditor()
    {
        editor.updateUndoState();
    }
}
