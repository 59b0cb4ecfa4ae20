package com.welneria.framework.gui.selector.table;

/**
 * A table whose selection can be locked by the selector that owns it.
 */
public interface SelectionLockHolder {

    /**
     * While this returns true, LockableSelectionModel ignores requests to add to the selection.
     */
    boolean isSelectionLocked();

    /**
     * Returns the selector that holds the lock on the selection.
     */
    Object getLock();
}
