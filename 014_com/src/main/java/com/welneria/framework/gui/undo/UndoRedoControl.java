package com.welneria.framework.gui.undo;

/**
 * Undo Redo Control
 *
 */
public interface UndoRedoControl
{
    /**
     * The undo and redo actions call this; implementations should refresh their enabled states
     * afterwards.
     */
    void undo();

    void redo();
}
