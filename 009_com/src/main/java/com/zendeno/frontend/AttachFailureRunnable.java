/*
 * Reports a failed attach to the user: run stops the owner's progress indicator, builds a message
 * and shows it in an error dialog over the owner's window. buildMessage checks three cases in
 * order. First, the selected JVM belongs to another user. Second, a general attach error. Third,
 * an access-denied failure, which gets advice to restart the GUI with administrator rights.
 */
package com.zendeno.frontend;

import com.zendeno.agent.util.AgentUtils;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.platform.AttachAccessDeniedException;
import com.zendeno.cli.AttachApplication;

import java.util.Collection;

import javax.swing.JOptionPane;

class AttachFailureRunnable implements Runnable {
    final Exception exception;
    final SessionController owner;

    AttachFailureRunnable(SessionController owner, Exception exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override
    public void run() {
        this.owner.progressIndicator.stop();
        String message = buildMessage();
        Resources.showMessageDialog(this.owner.environment.getWindow(), FrontendMessages.getMessage("attach.failed.alert"), message, JOptionPane.ERROR_MESSAGE);
    }

    private String buildMessage() {
        // With no JVM selected the owner lookup is skipped, so the other-user case cannot apply; a
        // non-null user name means the target process belongs to someone else.
        String otherUser = owner.connectableJvm == null ? null : AttachApplication.findOwnerUser(owner.connectableJvm.getPid());
        if (otherUser != null) {
            // On Windows only the different-user text is shown; on other systems a sudo hint
            // formatted with that user name follows after a blank line.
            return FrontendMessages.getMessage("attach.different.user.message") + "\n\n" + (AgentUtils.isWindows() ? "" : FrontendMessages.getMessage("run.with.sudo.u.0", otherUser));
        } else if (!(exception instanceof AttachAccessDeniedException) &&
                (exception.getMessage() == null ||
                !exception.getMessage().contains("Zugriff verweigert") &&
                !exception.getMessage().contains("Access is denied"))) {
            // Reached when the exception is not an AttachAccessDeniedException and its message
            // contains neither of the two access-denied texts; a null message always lands here.
            String errorMessage = exception.getMessage();
            if (errorMessage == null) {
                // Falls back to toString, which carries the exception class name, so the dialog
                // still has text when the message is null.
                errorMessage = exception.toString();
            }

            // For an AgentBootstrap target, each VM option it reports for removal is appended on
            // its own line, after a blank line and a heading.
            if (owner.connectableJvm instanceof AgentBootstrap) {
                Collection<String> removeOptions = ((AgentBootstrap)owner.connectableJvm).getVmOptionsToRemove();
                if (!removeOptions.isEmpty()) {
                    errorMessage += "\n\n" + FrontendMessages.getMessage("remove.vm.options");
                    for (String option : removeOptions) {
                        errorMessage += "\n" + option;
                    }
                }
            }

            // The attach-error prefix goes on last, so it stands before both the error text and
            // any option list.
            errorMessage = FrontendMessages.getMessage("error.while.attaching") + " " + errorMessage;
            return errorMessage;
        } else {
            // Access-denied case: the English text is the fallback used with the message key.
            String errorMessage = FrontendMessages.getText("attach.restart.elevated",
                    "It is not possible to attach to an elevated process if " +
                    "the ZendeNo GUI is not elevated itself."
                    + "\n\n" +
                    "Please restart the ZendeNo GUI as an administrator.");
            return errorMessage;
        }
    }

}
