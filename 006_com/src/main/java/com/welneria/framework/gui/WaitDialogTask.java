/*
 * Task run on the event thread that creates a "Please Wait" ProgressDialog, which runs the
 * callable through CallableRunner2, and shows it. While shown, the dialog is registered under its
 * parent window so that nested WaitDialogs calls reuse it. The result and exception arrays are
 * shared with the caller.
 */
package com.welneria.framework.gui;

import java.awt.Window;
import java.util.concurrent.Callable;

final class WaitDialogTask implements Runnable {

    final Window parent;
    final String message;
    final Object[] result;
    final Callable callable;
    final Exception[] exception;

    WaitDialogTask(Window parent, String message, Object[] result, Callable callable, Exception[] exception) {
        this.parent = parent;
        this.message = message;
        this.result = result;
        this.callable = callable;
        this.exception = exception;
    }

    public void run() {
        ProgressDialog dialog = ProgressDialog.create(
            parent,
            "Please Wait",
            false,
            message,
            null,
            false,
            null,
            new CallableRunner2(this));
        // The entry is removed in finally even if showing fails, so a stale dialog is never found
        // for this window.
        WaitDialogs.dialogsByWindow.put(parent, dialog);
        try {
            dialog.setVisible(true);
        }
        finally {
            WaitDialogs.dialogsByWindow.remove(parent);
        }

    }
}
