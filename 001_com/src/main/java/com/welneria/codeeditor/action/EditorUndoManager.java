/*
 * Keeps the undo history for a ScriptModel, capped at 300 edits. The editor is told to refresh its
 * undo state after each undo, redo or discard, and after a cache commit unless a refresh is
 * already running. Each added edit is also reported to the editor through editAdded.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.text.TextUndoManager;
import com.jidesoft.swing.DelayUndoManager;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class EditorUndoManager extends DelayUndoManager implements TextUndoManager {
    private ScriptModel editor;
    /**
     * True while updateUndoState runs, so a commitCache reached from inside that call does not
     * notify the editor again and recurse.
     */
    private boolean updating;

    public EditorUndoManager(final ScriptModel editor) {
        this.editor = editor;
        setLimit(300);
    }

    @Override
    protected void undoTo(UndoableEdit edit) throws CannotUndoException {
        super.undoTo(edit);
        notifyEditor();
    }

    @Override
    protected void redoTo(UndoableEdit edit) throws CannotRedoException {
        super.redoTo(edit);
        notifyEditor();
    }

    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        notifyEditor();
    }

    @Override
    public synchronized void commitCache() {
        super.commitCache();
        if (!updating)
            notifyEditor();
    }

    @Override
    public synchronized boolean addEdit(UndoableEdit anEdit) {
        try {
            return super.addEdit(anEdit);
        }
        finally {
            // Placed in finally, so the editor hears of the attempt even when the superclass
            // rejects the edit or throws.
            editor.editAdded();
        }
    }

    private void notifyEditor() {
        updating = true;
        try {
            editor.updateUndoState();
        }
        finally {
            updating = false;
        }
    }

    @Override
    public void redo() throws CannotRedoException {
        super.redo();
        notifyEditor();
    }

    @Override
    public void undo() throws CannotUndoException {
        super.undo();
        notifyEditor();
    }
}
