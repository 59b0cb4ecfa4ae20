/*
 * The two operations the undo and redo actions call on their target.
 */
package com.welneria.framework.gui.undo;

public interface Undoable {
    void undo();
    void redo();
}
