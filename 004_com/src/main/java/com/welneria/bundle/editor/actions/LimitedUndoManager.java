/*
 * UndoManager capped at 300 edits that calls updateUndoState on its CodeEditorPane after each
 * undo, redo, discard of all edits, and added edit.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.editor.CodeEditorPane;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class LimitedUndoManager extends UndoManager {

	private static final int LIMIT = 300;
	
	private CodeEditorPane editor;
	
	public LimitedUndoManager(CodeEditorPane editor) {
		this.editor = editor;
		// Once more than LIMIT edits are held, UndoManager drops the oldest ones.
		setLimit(LIMIT);
	}
	
	@Override
	protected void undoTo(UndoableEdit ue) throws CannotUndoException {
		// If super.undoTo throws CannotUndoException, refreshEditor is not reached; the same holds
		// for redoTo below.
		super.undoTo(ue);
		refreshEditor();
	}
	
	@Override
	protected void redoTo(UndoableEdit ue) throws CannotRedoException {
		super.redoTo(ue);
		refreshEditor();
	}
	
	@Override
	public synchronized void discardAllEdits() {
		super.discardAllEdits();
		refreshEditor();
	}
	
	@Override
	public synchronized boolean addEdit(UndoableEdit edit) {
		// The finally block refreshes even when super.addEdit throws. On a normal return it runs
		// before the result reaches the caller.
		try {
			return super.addEdit(edit);
		} finally {
			refreshEditor();
		}
	}
	
	private void refreshEditor() {
		this.editor.updateUndoState();
	}
}
