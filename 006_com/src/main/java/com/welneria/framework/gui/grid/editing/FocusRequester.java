/*
 * Runs later on the event thread. It clears the validator's reportedError flag so later failures
 * are reported again, and returns focus to the editor component when one was found.
 */
package com.welneria.framework.gui.grid.editing;

import java.awt.Component;

class FocusRequester implements Runnable {
    final CellValidator validator;
    final Component target;

    FocusRequester(CellValidator validator, Component target) {
        this.validator = validator;
        this.target = target;
    }

    @Override
    public void run() {
        validator.reportedError = false;
        if (target != null) {
            target.requestFocus();
        }
    }
}
