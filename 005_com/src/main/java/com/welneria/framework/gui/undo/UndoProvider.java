package com.welneria.framework.gui.undo;

/**
 * Implemented by text components that provide their own undo support.
 */
public interface UndoProvider {
    /**
     * May return null when the component has no undo support.
     */
    public UndoSupport getUndoSupport();
}
