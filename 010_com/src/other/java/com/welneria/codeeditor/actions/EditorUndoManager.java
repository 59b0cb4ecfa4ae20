/*
 * Undo history for one TextEditor, capped at 300 edits. It reports each undo, redo, discard and
 * cache commit to the editor through undoStateChanged, and each added edit through
 * undoableEditAdded. Undo and redo run their text changes inside the editor's
 * changeTextProgrammatically wrapper, and notification follows after the wrapper returns.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.editor.TextEditor;
import com.jidesoft.swing.DelayUndoManager;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class EditorUndoManager extends DelayUndoManager {
    private TextEditor editor;
    /**
     * True while undoStateChanged runs. commitCache checks it, so a commit triggered from inside
     * that callback does not notify a second time.
     */
    private boolean notifying;
    
    public EditorUndoManager(TextEditor editor) {
        this.editor = editor;
        setLimit(300);
    }
    
    @Override
    protected void undoTo(UndoableEdit edit) throws CannotUndoException {
        super.undoTo(edit);
        notifyEditorChanged();
    }
    
    @Override
    protected void redoTo(UndoableEdit edit) throws CannotRedoException {
        super.redoTo(edit);
        notifyEditorChanged();
    }
    
    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        notifyEditorChanged();
    }
    
    @Override
    public synchronized void commitCache() {
        super.commitCache();
        if (!notifying) {
            notifyEditorChanged();
        }
    }
    
    @Override
    public synchronized boolean addEdit(UndoableEdit edit) {
        try {
            return super.addEdit(edit);
        } finally {
            editor.undoableEditAdded();
        }
    }
    
    private void notifyEditorChanged() {
        notifying = true;
        try {
            // The flag is reset in finally, so an exception thrown by the callback cannot leave
            // commitCache notifications switched off.
            editor.undoStateChanged();
        } finally {
            notifying = false;
        }
    }
    
    @Override
    public void redo() throws CannotRedoException {
        // Only the superclass redo runs inside the wrapper; the notification below comes after it
        // returns.
        editor.changeTextProgrammatically(() -> {
            super.redo();
        });
        
        notifyEditorChanged();
    }
    
    @Override
    public void undo() throws CannotUndoException {
        // Only the superclass undo runs inside the wrapper; the notification below comes after it
        // returns.
        editor.changeTextProgrammatically(() -> {
            super.undo();
        });
        
        notifyEditorChanged();
    }
}
