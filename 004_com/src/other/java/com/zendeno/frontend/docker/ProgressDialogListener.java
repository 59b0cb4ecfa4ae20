/*
 * Shows each progress report in ProgressDialog2 for the owner window: the phase name followed by "
 * ...", and a percentage.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.ProgressDialog2;

import java.awt.Window;

public class ProgressDialogListener implements RemoteAttach.ProgressListener {
    private Window owner;

    public ProgressDialogListener(Window owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(RemoteAttach.AttachPhase attachPhase, long bytes, long size) {
        ProgressDialog2.setMessage(attachPhase.toString() + " ...", owner);
        // A negative size sends -1 instead of a percentage; otherwise bytes=50 and size=200 give
        // 25, computed in long before narrowing to int.
        ProgressDialog2.setProgress(size < 0 ? -1 : (int) (bytes * 100 / size), owner);
    }
}
