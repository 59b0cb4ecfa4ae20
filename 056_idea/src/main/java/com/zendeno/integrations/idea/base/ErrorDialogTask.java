/*
 * Shows a modal error dialog with the given text and a title from the message bundle;
 * ErrorReporter posts it through invokeLater so it runs on the UI thread.
 */
package com.zendeno.integrations.idea.base;

import com.intellij.openapi.ui.Messages;
import com.zendeno.integrations.idea.util.MessageBundle;

class ErrorDialogTask implements Runnable
{
    final String message;
    final ErrorReporter owner;

    ErrorDialogTask(ErrorReporter owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        Messages.showErrorDialog(message, MessageBundle.message(strings));
    }

    private static final String strings = "".intern();
}
