/*
 * Contract for anything that can step an edit history backward and forward.
 */
package com.welneria.framework.gui.undo;

public interface UndoRedoActions {
    void undo();
    void redo();
}
