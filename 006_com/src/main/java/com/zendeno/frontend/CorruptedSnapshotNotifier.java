/*
 * Posted by AttachTask when the snapshot fails isSnapshotValid. On the event thread it hides the
 * progress dialog and reports the snapshot as corrupted, naming it by the value of
 * findFreePortRandom.
 */
package com.zendeno.frontend;

import com.zendeno.core.comm.internal.SnapshotCommunication;

class CorruptedSnapshotNotifier implements Runnable
{
    final SnapshotCommunication snapshot;
    final AttachTask owner;

    CorruptedSnapshotNotifier(AttachTask owner, SnapshotCommunication snapshot)
    {
        this.owner = owner;
        this.snapshot = snapshot;
    }

    @Override
    public void run()
    {
        owner.controller.progressDialog.hide();
        FrontendUtil.showMessage(owner.controller.mainWindow
                .getWindowHandle(), "The snapshot file "
                + snapshot.findFreePortRandom() + " is corrupted.", 0);
    }
}
