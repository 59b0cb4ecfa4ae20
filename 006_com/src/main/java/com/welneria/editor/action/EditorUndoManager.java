package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Undo manager for the current editor.
 */
public class EditorUndoManager extends UndoManager {

    private KeyMapEditor editor;

    /**
     * Creates new instance for the specified editor.
     * @param editor The Editor.
     */
    public EditorUndoManager(KeyMapEditor editor) {
        this.editor = editor;
        // Past 300 edits, UndoManager drops the oldest ones.
        setLimit(300);
    }

    /**
     * Undoes to an undoable edit .
     * @param edit The edit to be undone .
     */
    @Override
    protected void undoTo(UndoableEdit edit) throws CannotUndoException {
        super.undoTo(edit);
        // The editor's undo and redo state is refreshed after every change to the edit list.
        syncEditor();
    }

    /**
     * Redoes to an undoable edit.
     * @param edit The edit to redo.
     */
    @Override
    protected void redoTo(UndoableEdit edit) throws CannotRedoException {
        super.redoTo(edit);
        syncEditor();
    }

    /**
     * Discards all undoable edits.
     */
    @Override
    public synchronized void discardAllEdits() {
        super.discardAllEdits();
        // After discarding, the editor's undo and redo controls must be updated to show that
        // nothing is left to undo.
        syncEditor();
    }

    /**
     * Adds an udoable edit.
     * @param edit The edit to be added.
     */
    @Override
    public synchronized boolean addEdit(UndoableEdit edit) {
        try {
            return super.addEdit(edit);
        } finally {
            // The finally block syncs the editor whether the edit was absorbed, rejected, or threw
            // an exception.
            syncEditor();
        }
    }

    /**
     * Synchronizes the undo/redo state of the editor
     * after the edits changed.
     */
    private void syncEditor() {
        editor.updateUndoState();
    }

}
