/*
 * Runnable that enables the owner's undo and redo actions exactly when its manager can undo or
 * redo.
 */
package com.zendeno.frontend.undo;

class UndoButtonUpdater implements Runnable {

    final UndoSupport owner;

    UndoButtonUpdater(UndoSupport owner) {
        this.owner=owner;
    }

    public void run() {
        owner.undoAction.setEnabled(owner.manager.canUndo());
        owner.redoAction.setEnabled(owner.manager.canRedo());
    }

}
