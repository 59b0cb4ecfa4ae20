/*
 * Reports a failed agent attach on the Swing event thread. It hides the owning controller's
 * progress dialog and shows a message over the main window. AttachTask posts it with
 * SwingUtils.runOnEdt when attachAgentWithOptions throws.
 */
package com.zendeno.frontend;

class AttachErrorNotifier implements Runnable
{
    final Exception error;
    final AttachTask owner;

    AttachErrorNotifier(AttachTask owner, Exception error)
    {
        this.owner = owner;
        this.error = error;
    }

    @Override
    public void run()
    {
        owner.controller.progressDialog.hide();
        // If the exception message contains either the German or the English access-denied phrase,
        // the user is told to restart the GUI as administrator. Any other message is shown after a
        // generic attach-error prefix.
        FrontendUtil
                .showMessageLater(
                        owner.controller.mainWindow.getWindowHandle(),
                        !error
                                .getMessage().contains(
                                        "Zugriff verweigert")
                                && !error
                                        .getMessage()
                                        .contains(
                                                "Access is denied") ? (new StringBuilder())
                                .append(
                                        "There was an error while attaching to the selected JVM: ")
                                .append(error.getMessage()).toString()
                                : "<html>It is not possible to attach to an elevated process, if the ZendeNo GUI is not elevated itself.<br><br>Please restart the ZendeNo GUI as an administrator.",
                        0);
    }
}
