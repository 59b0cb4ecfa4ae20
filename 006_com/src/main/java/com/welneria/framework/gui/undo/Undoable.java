package com.welneria.framework.gui.undo;

/**
 * Interface for objects which handle undo/redo operations
 */
public interface Undoable
{
    /**
     * Reverts the latest recorded change.
     */
    public void undo();
    
    /**
     * Reapplies the latest undone change.
     */
    public void redo();
}
