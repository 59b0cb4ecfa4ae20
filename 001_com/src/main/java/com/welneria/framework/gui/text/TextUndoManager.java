package com.welneria.framework.gui.text;

import javax.swing.event.UndoableEditListener;

/**
 * The undo history of a text component: it records the document's edits (as an undoable edit
 * listener) and undoes and redoes them.
 */
public interface TextUndoManager extends UndoableEditListener {
	boolean canUndo();

	boolean canRedo();

	void undo();

	void redo();
}
