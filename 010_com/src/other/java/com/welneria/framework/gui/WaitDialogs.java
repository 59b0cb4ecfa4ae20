/*
 * Runs a Callable while a wait dialog is shown over a parent window, and routes status, detail and
 * percent updates to whichever dialog is open for that window. A static map holds at most one
 * dialog per parent; a call for a parent that already has one only relabels it and runs the task
 * inline on the caller's thread. In a headless environment tasks run directly and the update
 * methods find no dialog. WindowProgress adapts install4j's progress interface onto these static
 * methods.
 */
package com.welneria.framework.gui;

import com.install4j.runtime.installer.frontend.GUIProgressInterface;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class WaitDialogs {

    /**
     * Filled only while a dialog is visible, with put and remove done on the event dispatch
     * thread; never filled when headless.
     */
    private static Map<Window, WaitDialog> dialogsByWindow = new HashMap<>();

    public static <T> T runWaiting(Callable<T> fn, String label, Window parent) throws Exception {
        // Exceptions from fn propagate unchanged; the dialog offers no cancel.
        return runWaitingInternal(fn, label, parent, false);
    }

    public static <T> T runWaitingQuiet(String label, Window parent, Callable<T> fn) {
        return runWaitingOrNull(fn, label, parent);
    }

    /** Run a callable, show spinner while it's running (if there's no other spinner),
     * and return the callable's result or null if it throws an exception. */
    public static <T> T runWaitingOrNull(Callable<T> fn, String label, Window parent) {
        try {
            return runWaitingInternal(fn, label, parent, false);
        } catch (Exception ex) {
            // A null return can mean either a null result or a failure; the failure is only
            // printed.
            ex.printStackTrace();
            return null;
        }
    }

    public static <T> T runCancellable(Callable<T> fn, String label, Window parent) throws Exception {
        // Throws CancelledException if the user cancelled, discarding any result or error.
        return runWaitingInternal(fn, label, parent, true);
    }

    public static <T> T runCancellable(String label, Window parent, Callable<T> fn) throws Exception {
        return runCancellable(fn, label, parent);
    }

    public static <T> T runCancellableChecked(String label, Window parent, Callable<T> fn) throws CancelledException {
        return runCancellableOrNull(fn, label, parent);
    }

    public static <T> T runCancellableOrNull(Callable<T> fn, String label, Window parent) throws CancelledException {
        try {
            return runWaitingInternal(fn, label, parent, true);
        } catch (CancelledException ex) {
            // Cancellation still reaches the caller; every other exception becomes null.
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Update the currently running spinner with a new label, if there is one. */
    public static void setStatus(String errorMessage, Window parent) {
        if (GraphicsEnvironment.isHeadless())
            return;
        WaitDialog dialog = dialogsByWindow.get(parent);
        if (dialog != null) {
            dialog.setStatusText(errorMessage);
        }
    }

    public static void setDetail(String detail, Window parent) {
        if (GraphicsEnvironment.isHeadless())
            return;
        WaitDialog dialog = dialogsByWindow.get(parent);
        if (dialog != null) {
            dialog.setDetailText(detail);
        }
    }

    public static void updateProgress(String status, String detail, String progress, Window parent) {
        WaitDialog dialog = dialogsByWindow.get(parent);
        if (dialog != null) {
            // No headless check is needed here: the map stays empty when headless, so no dialog is
            // found.
            dialog.setMessages(status, detail, progress);
        }
    }

    public static WaitDialog getDialog(Window parent) {
        return (parent != null && !GraphicsEnvironment.isHeadless()) ? dialogsByWindow.get(parent) : null;
    }

    /** Updates the percent completed for a progress spinner or sets it to indeterminate if
     * percent is < 0. */
    public static void setPercent(int percent, Window parent) {
        if (GraphicsEnvironment.isHeadless())
            return;
        WaitDialog dialog = dialogsByWindow.get(parent);
        if (dialog != null) {
            // For example -1 switches the bar to indeterminate, while 40 makes it determinate at
            // 40 percent.
            if (percent < 0) {
                dialog.setIndeterminate(true);
            } else {
                dialog.setIndeterminate(false);
                dialog.setPercentCompleted(percent);
            }
        }
    }

    /**
     * Checked, so callers of the cancellable runners must handle a user cancel.
     */
    public static class CancelledException extends Exception {
    }

    private static <T> T runWaitingInternal(Callable<T> fn, String label, Window parent, boolean cancellable) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            // Headless: runs on the calling thread with no dialog.
            return fn.call();
        }
        WaitDialog auto = dialogsByWindow.get(parent);
        if (auto != null) {
            // Nested call for the same parent: reuses the open dialog and runs fn here, so no
            // second dialog is stacked.
            auto.setStatusText(label);
            return fn.call();
        } else {
            // One-element arrays carry the result, error and cancel state out of the lambdas,
            // whose captured locals must be effectively final.
            Object[] result = new Object[1];
            Exception[] exception = new Exception[1];
            boolean[] cancelled = new boolean[1];
            GuiUtils.runOnEdtAndWait(() -> {
                WaitDialog waitDialog = new WaitDialog(parent, Messages.getString("please.wait.title"), false, label, null, cancellable, null, () -> {
                    // Any exception from fn is stored and rethrown after the dialog closes instead
                    // of escaping inside the dialog.
                    try {
                        result[0] = fn.call();
                    } catch (Exception e) {
                        exception[0] = e;
                    }
                });
                waitDialog.setAutoClose(true);
                // Registered before showing so nested calls and status updates made from fn find
                // this dialog.
                dialogsByWindow.put(parent, waitDialog);
                try {
                    waitDialog.setVisible(true);
                } finally {
                    // Removed even if showing fails, so the next call for this parent opens a
                    // fresh dialog.
                    dialogsByWindow.remove(parent);
                }
                cancelled[0] = waitDialog.isCancelled();
            });
            // Cancellation wins over a stored error or result.
            if (cancellable && cancelled[0]) {
                throw new CancelledException();
            }
            if (exception[0] != null) {
                throw exception[0];
            }
            // Unchecked cast; the stored value came from fn, so it has type T.
            return (T) result[0];
        }
    }

    public static void addCloseAction(Window parent, Runnable action) {
        if (parent == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        WaitDialog dialog = dialogsByWindow.get(parent);
        // Without an open dialog for the parent the action is dropped, not run.
        if (dialog != null) {
            dialog.addCloseAction(action);
        }
    }

    public static void addOpenAction(Window parent, Runnable action) {
        if (parent == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        WaitDialog dialog = dialogsByWindow.get(parent);
        if (dialog != null) {
            dialog.addOpenAction(action);
        }
    }

    public static class WindowProgress extends GUIProgressInterface {
        private Window window;

        public WindowProgress(Window window) {
            this.window = window;
        }

        protected Window getWindow() {
            return window;
        }

        @Override
        public void setStatusMessage(String message) {
            WaitDialogs.setStatus(message, window);
        }

        @Override
        public void setDetailMessage(String detail) {
            WaitDialogs.setDetail(detail, window);
        }

        @Override
        public void setPercentCompleted(int percent) {
            WaitDialogs.setPercent(percent, window);
        }

        @Override
        public void setIndeterminateProgress(boolean indeterminate) {
            // false is ignored; the next setPercentCompleted switches back to determinate.
            if (indeterminate) {
                WaitDialogs.setPercent(-1, window);
            }
        }

    }

}
