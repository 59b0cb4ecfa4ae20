/*
 * Reports a failed attach on the UI: it closes the attach progress dialog and queues an error
 * alert whose text is picked by buildAttachErrorMessage. That method checks three cases in order:
 * the target process belongs to another user, the attach needs elevation or was denied, and
 * otherwise the exception text plus any conflicting VM options of an attached JVM. Type 0 is
 * passed to Dialogs.showMessageLater, which in console mode prints to stderr and exits with status
 * 1.
 */
package com.zendeno.frontend;

import com.zendeno.agent.util.AgentUtils;
import com.zendeno.attach.AttachedJvm;
import com.zendeno.attach.errors.ElevationRequiredException;
import com.zendeno.cli.AttachConsole;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

class AttachController$1 implements Runnable {
    final Exception exception;

    final AttachController attachController;

    AttachController$1(final AttachController attachController, final Exception exception) {
        this.exception = exception;
        Objects.requireNonNull(attachController);
        this.attachController = attachController;
    }

    @Override
    public void run() {
        attachController.progressDialog.close();
        String message = this.buildAttachErrorMessage();
        Dialogs.showMessageLater(attachController.owner.getParentComponent(), FrontendMessages.getMessage("attach.failed.alert"), message, 0);
    }

    private String buildAttachErrorMessage() {
        Exception failure = this.exception;
        // A non-null result is treated as the other user's name and put into the sudo hint; with
        // no attachable the check is skipped.
        String otherUser = this.attachController.attachable == null ? null : AttachConsole.warnIfDifferentUser(this.attachController.attachable.getProcessId());
        if (otherUser != null) {
            String message = FrontendMessages.getMessage("attach.different.user.message") + "\n\n";
            // The sudo hint is left out on Windows, so there the message is only the
            // different-user text and a blank line.
            if (!AgentUtils.isWindows()) {
                message = message + FrontendMessages.getMessage("run.with.sudo.u.0", new Object[]{otherUser});
            }
            return message;
        }
        // Access denial is matched against the exception text in both German and English, besides
        // the dedicated ElevationRequiredException type.
        if (failure instanceof ElevationRequiredException || failure.getMessage() != null && (failure.getMessage().contains("Zugriff verweigert") || failure.getMessage().contains("Access is denied"))) {
            String message = FrontendMessages.getText("attach.restart.elevated", "It is not possible to attach to an elevated process if the ZendeNo GUI is not elevated itself.\n\nPlease restart the ZendeNo GUI as an administrator.");
            return message;
        }
        // Exceptions without a message fall back to toString, so the class name still shows.
        String message = failure.getMessage();
        if (message == null) {
            message = failure.toString();
        }
        if (this.attachController.attachable instanceof AttachedJvm) {
            AttachedJvm attachedJvm = (AttachedJvm)this.attachController.attachable;
            Collection<String> collection = attachedJvm.getConflictingVmOptions();
            // Each conflicting option goes on its own line under the remove hint, e.g. two options
            // give the hint followed by two lines.
            if (!collection.isEmpty()) {
                message = message + "\n\n" + FrontendMessages.getMessage("remove.vm.options");
                Iterator<String> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    String option = iterator.next();
                    message = message + "\n" + option;
                }
            }
        }
        return FrontendMessages.getMessage("error.while.attaching") + " " + message;
    }
}
