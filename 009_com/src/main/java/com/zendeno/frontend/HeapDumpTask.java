/*
 * Takes a heap dump of an attached JVM as a Callable and returns true on success or false on a
 * handled failure. When a LocalInstaller owns the agent's JVM, the dump goes through the
 * installer, with a progress reporter over the frame's window; otherwise the agent dumps directly.
 * Errors go through showError, which queues the dialog on the event dispatch thread, so call can
 * run on another thread.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.EdtRunner;
import com.zendeno.attach.AgentBootstrap;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.JvmInstance;
import com.zendeno.frontend.container.AttachErrors;
import com.zendeno.frontend.container.LocalInstaller;
import com.zendeno.frontend.container.RemoteSetupException;
import com.zendeno.frontend.container.WindowProgressReporter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

class HeapDumpTask implements Callable {
    final FrontendFrame frame;
    final AgentBootstrap agent;
    final File dumpFile;
    final boolean liveOnly;

    HeapDumpTask(FrontendFrame frame, AgentBootstrap agent, File dumpFile, boolean liveOnly) {
        this.frame = frame;
        this.agent = agent;
        this.dumpFile = dumpFile;
        this.liveOnly = liveOnly;
    }

    public Boolean dumpHeap() throws Exception {
        try {
            // Casts the agent to JvmInstance for the installer lookup; null means no installer
            // owns it and the agent dumps by itself.
            LocalInstaller installer = LocalInstaller.ownerOf((JvmInstance) this.agent);
            if (installer == null) {
                // The flag passed is the inverse of liveOnly: liveOnly=true passes false.
                this.agent.dumpHeap(dumpFile.getPath(), !this.liveOnly);
            } else {
                installer.dumpHeap(this.agent, this.dumpFile, !liveOnly, new WindowProgressReporter(this.frame.getWindow()));
            }

            // A dump call that returns without an exception but leaves no file is still reported
            // as a failure.
            if (!dumpFile.exists()) {
                showError(FrontendMessages.getMessage("error.heap.dump.file.not.created"));
                return false;
            }
        } catch (RemoteSetupException remoteSetupEx) {
            // Remote setup errors are handed to AttachErrors, and execution then continues to the
            // final return true.
            AttachErrors.handle(remoteSetupEx);
        } catch (AgentNotSupportedException e) {
            showError(FrontendMessages.getMessage("error.attaching.not.supported") + " " + e.getMessage());
            return false;
        } catch (IOException e) {
            String errorMessage;
            // An IOException whose message contains either access-denied text gets the
            // restart-as-administrator advice; a null message takes the general branch.
            if (e.getMessage() != null && (e.getMessage().contains("Zugriff verweigert") || e.getMessage().contains("Access is denied"))) {
                errorMessage = FrontendMessages.getText("error.heap.dump.elevated.process",
                        "It is not possible to attach to an elevated process if the ZendeNo GUI is not elevated itself."
                        + "\n\n" +
                        "Please restart the ZendeNo GUI as an administrator.");
            } else {
                errorMessage = FrontendMessages.getMessage("error.0", e.getMessage());
            }
            showError(errorMessage);
            return false;
        } catch (Exception e) {
            // Any other exception is shown through toString, so its class name appears in the
            // dialog.
            showError(FrontendMessages.getMessage("error.0", e.toString()));
            return false;
        }


        return true;
    }

    private void showError(String message) {
        // runLater puts the dialog on the event dispatch thread whatever thread ran the dump; the
        // active frame is looked up only when the task runs.
        EdtRunner.runLater(() -> {
            Resources.showMessage(AppFrame.getActiveFrame(), FrontendMessages.getMessage("heap.dump.error.alert"), message, JOptionPane.ERROR_MESSAGE);
        });
    }

    @Override
    public Object call() throws Exception {
        return dumpHeap();
    }
}
