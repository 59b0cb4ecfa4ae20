/*
 * Minimal undo and redo contract, implemented by UndoHistory.
 */
package com.welneria.framework.gui.undo;

public interface UndoControl {
	void undo();
	void redo();
}
