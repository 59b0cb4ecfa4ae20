/*
 * Undo manager for a script editor that keeps at most 300 edits. After every undo, redo, discard
 * or added edit, it asks the editor to refresh its undo and redo state.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class EditorUndoManager extends UndoManager {
	private ScriptEditorPane editor;
	public EditorUndoManager(ScriptEditorPane editor) {
		this.editor = editor;
		setLimit(300);
	}

	protected void undoTo(UndoableEdit edit) throws CannotUndoException {
		super.undoTo(edit);
		updateState();
	}

	protected void redoTo(UndoableEdit edit) throws CannotRedoException {
		super.redoTo(edit);
		updateState();
	}

	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		updateState();
	}
	
	public synchronized boolean addEdit(UndoableEdit edit) {
		try {
			return super.addEdit(edit);
		}
		finally {
			// Placed in finally so the editor refreshes even when the edit is rejected or the call
			// throws.
			updateState();
		}
	}

	private void updateState() {
		editor.updateUndoRedoState();
	}
}
