package com.welneria.framework.gui;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JOptionPane;

/**
 * Runs a task on a background thread while a modal "please wait" dialog with a progress bar is
 * shown over the owner window; the call returns the task's result when it is done. Without a
 * screen the task runs directly.
 */
public final class ProgressDialog2 {

    /**
     * Thrown when the user cancelled the dialog before the task was done.
     */
    public static class CanceledException extends RuntimeException {
        public CanceledException() {
            super("Cancelled by the user");
        }
    }

    /**
     * A task that throws only the exceptions of type E (none that are checked if E is not given).
     */
    @FunctionalInterface
    public interface Task<T, E extends Exception> extends Callable<T> {
        @Override
        T call() throws E;
    }

    private static final String TITLE = "Please Wait";

    /**
     * The dialog shown over each owner window, for {@link #forFrame} and {@link #setProgress}.
     */
    private static final Map<Window, ProgressDialog2> dialogsByOwner = new ConcurrentHashMap<>();

    private static final ProgressDialog2 NONE = new ProgressDialog2(null);

    private final WaitDialog dialog;

    private ProgressDialog2(WaitDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Whether the user cancelled the dialog.
     */
    public boolean isCanceled() {
        return dialog != null && dialog.isCancelled();
    }

    /**
     * The progress dialog shown over the window, or one that is never cancelled if there is none.
     */
    public static ProgressDialog2 forFrame(Window owner) {
        ProgressDialog2 progress = owner == null ? null : dialogsByOwner.get(owner);
        return progress != null ? progress : NONE;
    }

    /**
     * Shows the progress in percent in the dialog over the window, if there is one.
     */
    public static void setProgress(int percent, Window owner) {
        ProgressDialog2 progress = forFrame(owner);
        if (progress.dialog != null) {
            progress.dialog.setProgress(percent);
        }
    }

    /**
     * Runs the task with a dialog that can be cancelled. Throws CanceledException if the user
     * cancelled it, else what the task threw.
     */
    public static <T, E extends Exception> T runWithProgress(Task<T, E> task, String message, Window owner) throws E {
        try {
            return run(task, message, owner, true);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            @SuppressWarnings("unchecked")
            E thrown = (E) e;
            throw thrown;
        }
    }

    public static <T> T runWithProgress(Callable<T> task, String message, Window owner) throws Exception {
        return run(task, message, owner, true);
    }

    /**
     * Runs the task with a dialog that cannot be cancelled; what the task throws is reported on
     * the standard error stream.
     */
    public static <T> T runBlocking(Callable<T> task, String message, Window owner) {
        try {
            return run(task, message, owner, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the task with a dialog that can be cancelled; an error of the task is shown to the user.
     */
    public static <T> T execute(Callable<T> task, String message, Window owner) {
        try {
            return run(task, message, owner, true);
        } catch (CanceledException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(owner, e.getMessage() != null ? e.getMessage() : e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private static <T> T run(Callable<T> task, String message, Window owner, boolean cancellable) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            return task.call();
        }
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        WaitDialog dialog = new WaitDialog(owner, TITLE, false, message, null, cancellable, null, () -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        dialog.setDismissible(cancellable);
        ProgressDialog2 progress = new ProgressDialog2(dialog);
        if (owner != null) {
            dialogsByOwner.put(owner, progress);
        }
        try {
            dialog.setVisible(true);
        } finally {
            if (owner != null) {
                dialogsByOwner.remove(owner, progress);
            }
            dialog.dispose();
        }
        if (dialog.isCancelled()) {
            throw new CanceledException();
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
