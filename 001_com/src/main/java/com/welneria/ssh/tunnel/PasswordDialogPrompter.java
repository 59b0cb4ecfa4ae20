/*
 * Asks for a password through an input dialog set to password mode and returns whatever the dialog
 * returns. For a host prompt, the message is either the private-key label or a label built from
 * "user@host". The incorrect-password warning is added only when the caller flags a repeated
 * attempt. The plain prompt shows the given message with no warning.
 */
package com.welneria.ssh.tunnel;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.ssh.messages.SshTransportMessages;

public class PasswordDialogPrompter implements RemoteTransport.PasswordPrompt {
    @Override
    public String prompt(String host, String user, boolean key, boolean incorrect) {
        String message;
        if (key) {
            message = SshTransportMessages.getString("password.for.private.key.label");
        } else {
            message = user + "@" + host;
            message = SshTransportMessages.getString("password.for.0", message);
        }
        final String warning;
        if (incorrect) {
            warning = SshTransportMessages.getString("incorrect.password.label");
        } else {
            warning = null;
        }
        return showDialog(message, warning);
    }

    @Override
    public String prompt(String message) {
        return showDialog(message, null);
    }

    private static String showDialog(String message, String warning) {
        // The dialog is built and shown inside the callback passed to SwingUtils.callOnEdt, and
        // the callback's result is returned to the caller. Every dialog gets the same title and a
        // fixed width of 800.
        return SwingUtils.callOnEdt(() -> {
            final InputDialogBuilder dialog = new InputDialogBuilder(BaseFrame.findActiveFrame())
                    .setTitle(SshTransportMessages.getString("password.dialog.title"))
                    .setPassword(true)
                    .setMessage(message)
                    .setWidth(800);
            if (warning != null) {
                dialog.setWarning(warning);
            }
            return dialog.show();
        });
    }
}
