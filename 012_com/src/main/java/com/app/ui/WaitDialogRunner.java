package com.app.ui;

import java.awt.Window;

/**
 * Runs a task behind a single "Please Wait" dialog and returns its result; a call made while the
 * dialog is already open just updates the message and runs the task directly.
 */
public class WaitDialogRunner {
    private static ProgressDialog2 waitDialog;

    public interface ResultTask<T> {
        T compute();
    }

    public static <T> T runWithWaitDialog(final ResultTask<T> task, final String message, final Window parent) {

        if (waitDialog != null) {
            waitDialog.setMessage(message);
            return task.compute();
        }

        // One-slot array lets the anonymous runnable hand its result back; it stays null if the
        // task throws, since the exception is only printed.
        final Object[] result = new Object[1];
        waitDialog = ProgressDialog2.create(parent, "Please Wait", false, message, null, false, null, new Runnable() {
            public void run() {
                try {
                    result[0] = task.compute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            waitDialog.setVisible(true);
        } finally {
            // Cleared in finally so a later call creates a new dialog even if showing this one
            // failed.
            waitDialog = null;
        }
        return (T) result[0];
    }
}
