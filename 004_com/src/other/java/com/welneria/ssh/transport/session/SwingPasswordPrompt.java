/*
 * Asks the user for a password through a Swing dialog built inside SwingLafUtils.callOnEdt,
 * returning what the dialog's show() yields. The message is a generic private-key prompt for key
 * passphrases and names user@host otherwise, and a warning is added when the previous attempt
 * failed.
 */
package com.welneria.ssh.transport.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.TypedDialog;
import com.welneria.ssh.transport.TransportMessages;

public class SwingPasswordPrompt implements SshSession.PasswordPrompt
{
    @Override
    public String promptPassword(String host, String username, boolean privateKey, boolean previousAttemptFailed) {
        return SwingLafUtils.callOnEdt(() -> {
            InputDialogBuilder pd = new TypedDialog(BaseFrame.getActiveWindow())
                    .title(TransportMessages.getString("password.dialog.title")).setPassword(true);
            // Key passphrases get a fixed label, since the prompt is for the key rather than an
            // account.
            if (privateKey) {
                pd.setMessage(TransportMessages.getString("password.for.private.key.label"));
            }
            else {
                // e.g. user admin on host bastion gives "admin@bastion", passed as the message
                // argument.
                String userAtHost = username + "@" + host;
                pd.setMessage(TransportMessages.getString("password.for.0", userAtHost));
            }
            // Set when SshSession has already prompted for the same resource.
            if (previousAttemptFailed) {
              pd.setWarning(TransportMessages.getString("incorrect.password.label"));
            }
            return pd.show();
        });
    }

}
