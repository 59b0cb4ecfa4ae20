/*
 * Runs a Callable behind a "Please Wait" progress dialog for a parent window, returning its result
 * or rethrowing its exception. In a headless environment the callable is called directly. If the
 * window already has a dialog, that dialog gets the new message and the callable runs on the
 * current thread. Otherwise a WaitDialogTask runs through SwingUtils.runOnEdt and reports back
 * through one-element arrays.
 */
package com.welneria.framework.gui;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class WaitDialogs {
    /**
     * Keyed by parent window; WaitDialogTask adds an entry while its dialog is shown and removes
     * it afterwards.
     */
    static Map dialogsByWindow = new HashMap();

    public static Object runWithWaitDialog(Callable who, String message, Window parent) throws Exception {
        return executeWithDialog(who, message, parent);
    }

    public static Object runWithWaitDialogQuietly(Callable who, String message, Window parent) {
        try {
            return executeWithDialog(who, message, parent);
        } catch (Exception e) {
            // The exception is printed and null is returned, so null can mean either a failure or
            // a null result.
            e.printStackTrace();
            return null;
        }
    }

    private static Object executeWithDialog(final Callable callable, final String message, final Window parent)
            throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            return callable.call();
        }
        ProgressDialog dialog = (ProgressDialog) dialogsByWindow.get(parent);
        if (dialog != null) {
            dialog.setMessage(message);
            return callable.call();
        }

        final Object[] result = {null};
        final Exception[] exception = {null};
        SwingUtils.runOnEdt(new WaitDialogTask(parent, message, result, callable, exception));
        // Both arrays are read once runOnEdt returns; an exception takes precedence over any
        // result.
        if (exception[0] != null) {
            throw exception[0];
        }
        return result[0];
    }

}
