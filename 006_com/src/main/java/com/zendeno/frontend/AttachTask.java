/*
 * Prepares a profiling session controller's connection and then starts it. When a snapshot is
 * being loaded, it first checks the snapshot. For a local attach, it loads the agent into the JVM
 * chosen in the attach dialog, passing the connection port and the trimmed library debug
 * parameters. A failed check or attach posts a notifier to the event thread and returns before
 * start2, so the connection starts only after these steps succeed.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.a.option.SessionType;
import com.zendeno.core.comm.internal.SnapshotCommunication;
import com.zendeno.frontend.attach.JvmAttachTarget;

class AttachTask implements Runnable
{
    final SessionType attachMode;
    final ProfilingSessionController controller;

    AttachTask(ProfilingSessionController controller, SessionType attachMode)
    {
        this.controller = controller;
        this.attachMode = attachMode;
    }

    @Override
    public void run()
    {
        if (controller.snapshotLoading) {
            // In snapshot mode the connection is expected to be a SnapshotCommunication; the cast
            // fails otherwise.
            SnapshotCommunication snapshotCommunication = (SnapshotCommunication) controller.connection;
            if (!snapshotCommunication.isSnapshotValid()) {
                SwingUtils.runOnEdt(new CorruptedSnapshotNotifier(this, snapshotCommunication));
                return;
            }
        } else if (attachMode == SessionType.LOCAL_ATTACH) {
            JvmAttachTarget jvmAttachTarget = controller.attachDialog
                    .getDialogTitle();
            // The agent is attached only when the target does not report isLoaded; an already
            // loaded target goes straight to start2.
            if (!jvmAttachTarget.isLoaded()) {
                try {
                    jvmAttachTarget.attachAgentWithOptions(
                            controller.connection.getPort(),
                            controller.mainWindow.getSession2().getLibraryDebugParameters()
                                    .trim());
                } catch (Exception exception) {
                    exception.printStackTrace();
                    SwingUtils
                            .runOnEdt(new AttachErrorNotifier(this, exception));
                    return;
                }
            }
        }
        // Reached for valid snapshots, for successful or already loaded local attaches, and for
        // every other session type.
        controller.connection.start2();
    }
}
