/*
 * Contract that UndoHistory implements by running undo or redo only when its manager reports one
 * is possible.
 */
package com.welneria.framework.gui.undo2;

public interface UndoRedoControls {
	
	void undoIfPossible();

	void redoIfPossible();
}
