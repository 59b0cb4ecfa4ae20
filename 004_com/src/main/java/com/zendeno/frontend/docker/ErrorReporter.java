/*
 * Static helpers that show errors to the user in dialogs, plus rethrowUnchecked, which
 * DockerManager.installAgent uses to throw the deepest cause of a failure. showIoError,
 * showDockerError and showConnectionError format their input and pass it to showError. showError
 * picks the dialog type.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.util.ArgumentSplitter;
import com.install4j.runtime.alert.Alert;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ErrorReporter {
    private static final String netPackagePrefix = "java.net.";
    private static final String ioPackagePrefix = "java.io.";

    public static void showError(String title, String details) {
        // Details that look like a stack trace, meaning they contain "at " or more than ten line
        // breaks, open an ErrorDialog with the trace; anything else opens a simple message box.
        if (details.contains("at ") || ArgumentSplitter.countChar('\n', details) > 10) {
            ErrorDialog errorDialog = ErrorDialog.createFor(BaseFrame.getActiveWindow());
            errorDialog.setTitle(title);
            errorDialog.setMessage(FrontendMessages.getMessage("error.occurred.with.message.label"));
            errorDialog.setStackTrace(details);
            errorDialog.setVisible(true);
        } else {
            DialogUtil.showMessage(BaseFrame.getActiveWindow(), title, Alert.conserveSingleLineBreaks(details), 0);
        }
    }

    public static void showIoError(IOException ex) {
        ex.printStackTrace();
        String details;
        if (ex.getClass().equals(IOException.class)) {
            details = ex.getMessage();
            if (details == null) {
                details = "<none>";
            }
        } else {
            String className = ex.getClass().getName();
            if (className.startsWith(netPackagePrefix)) {
                className = className.substring(netPackagePrefix.length());
            } else if (className.startsWith(ioPackagePrefix)) {
                className = className.substring(ioPackagePrefix.length());
            }
            String message = ex.getMessage();
            if (message != null) {
                details = className + ": " + message;
            } else {
                details = className;
            }
        }
        showError(FrontendMessages.getMessage("ssh.error.io"), FrontendMessages.getMessage("ssh.error.content.io", new Object[] {details}));
    }

    public static void showDockerError(SshException ex) {
        showError(ex.getTitle(), ex.getDetail());
    }

    public static void showConnectionError(Exception ex) {
        ex.printStackTrace();
        showError(FrontendMessages.getMessage("ssh.error.connection.failed"),
                FrontendMessages.getMessage("ssh.error.content.connection.failed", FrontendMessages.getMessage("error.message.was"), ex.toString()));
    }

    public static void rethrowUnchecked(Throwable t) throws Exception {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        // Walks to the deepest cause; the identity set stops the walk if the cause chain loops
        // back on itself.
        while (t.getCause() != null && seen.add(t)) {
            t = t.getCause();
        }

        // Always throws. For a RuntimeException wrapping an IOException, the IOException is
        // thrown; a Throwable that is neither Error nor Exception gets wrapped in a
        // RuntimeException.
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof Exception) {
            throw (Exception) t;
        }
        throw new RuntimeException(t);
    }
}
