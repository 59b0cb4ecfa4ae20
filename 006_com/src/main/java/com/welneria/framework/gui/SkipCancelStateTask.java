/*
 * Switches the progress dialog between skip and cancel mode, storing the flag and labelling its
 * cancel button "Skip" or "Cancel" to match.
 */
package com.welneria.framework.gui;

class SkipCancelStateTask implements Runnable {
    final boolean value;
    final ProgressDialog parent;

    SkipCancelStateTask(final ProgressDialog parent, final boolean value) {
        this.parent = parent;
        this.value = value;
    }

    public void run() {
        parent.skipping = value;
        parent.cancelButton.setText(value ? "Skip" : "Cancel");
    }
}
