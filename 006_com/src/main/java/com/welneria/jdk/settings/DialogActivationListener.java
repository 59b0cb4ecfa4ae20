package com.welneria.jdk.settings;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Prompts for a pending JDK when the dialog is activated.
 */
class DialogActivationListener
    extends WindowAdapter
{
    final JdkConfigDialog dialog;

    /**
     * Constructor.
     *
     * @param dialog
     *        the JDK configuration dialog
     */
    DialogActivationListener(JdkConfigDialog dialog)
    {
        this.dialog = dialog;
    }

    /**
     * Handle a window activation.
     * 
     * @param e
     *        the activation event
     */
    public void windowActivated(WindowEvent e)
    {
        dialog.promptPendingJdk();
    }
}
