/*
 * Undo history for an editor view that keeps at most 300 edits and calls the editor's
 * updateUndoRedo after every undo, redo, discard or added edit, so the editor can refresh its undo
 * and redo state.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class EditorUndoManager extends UndoManager {

	private EditorView editor;

	public EditorUndoManager(EditorView editor) {
		this.editor = editor;
		setLimit(300);
	}

	@Override
	protected void undoTo(UndoableEdit edit) throws CannotUndoException {
		super.undoTo(edit);
		refreshEditor();
	}

	@Override
	protected void redoTo(UndoableEdit edit) throws CannotRedoException {
		super.redoTo(edit);
		refreshEditor();
	}

	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		refreshEditor();
	}

	@Override
	public synchronized boolean addEdit(UndoableEdit edit) {
		try {
			return super.addEdit(edit);
		} finally {
			refreshEditor();
		}
	}

	private void refreshEditor() {
		editor.updateUndoRedo();
	}
}
