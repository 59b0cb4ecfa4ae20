/*
 * Runnable that disables both of the owner's undo and redo actions.
 */
package com.zendeno.frontend.undo;

class UndoButtonsDisabler implements Runnable {

    final UndoSupport owner;

    UndoButtonsDisabler(UndoSupport owner) { 
    	this.owner=owner;
    }

    public void run() {
        owner.undoAction.setEnabled(false);
        owner.redoAction.setEnabled(false);
    }

}
