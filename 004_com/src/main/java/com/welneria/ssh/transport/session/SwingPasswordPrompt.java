package com.welneria.ssh.transport.session;

import com.welneria.framework.gui.PersistentFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.TypedDialog;
import com.welneria.ssh.transport.TransportMessages;

/**
 * Password prompt shown as a masked dialog over the active window.
 */
public class SwingPasswordPrompt implements SshSession.PasswordPrompt
{
    @Override
    public String promptPassword(String host, String username, boolean privateKey, boolean previousAttemptFailed) {
        // The dialog is built and shown through callOnEdt, and its result is returned as the
        // password.
        return GuiUtils.callOnEdt(() -> {
            TypedDialog pd = new TypedDialog(PersistentFrame.getActiveWindow())
                    .title(TransportMessages.getString("password.dialog.title")).masked(true);
            // A key passphrase prompt names neither user nor host.
            if (privateKey) {
                pd.message(TransportMessages.getString("password.for.private.key.label"));
            }
            else {
                String userAtHost = username + "@" + host;
                pd.message(TransportMessages.getString("password.for.0", userAtHost));
            }
            // True from the second prompt for the same resource, as counted by registerAttempt.
            if (previousAttemptFailed) {
              pd.warning(TransportMessages.getString("incorrect.password.label"));
            }
            return pd.show();
        });
    }

}
