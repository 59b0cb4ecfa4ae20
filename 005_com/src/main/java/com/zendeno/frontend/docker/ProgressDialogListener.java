/*
 * Shows agent deployment progress in the wait dialog of the given window, with the phase name as
 * status text and progress as a percentage.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.WaitDialogs;

import java.awt.Window;

public class ProgressDialogListener implements AgentDeployer.ProgressListener {
    private Window window;

    public ProgressDialogListener(Window window) {
        this.window = window;
    }

    @Override
    public void onProgress(AgentDeployer.AttachPhase phase, long current, long total) {
        WaitDialogs.updateStatus(phase.toString() + " ...", window);
        // Example: current 250 with total 1000 gives 25. A negative total is passed on as -1.
        WaitDialogs.updateProgress(total < 0 ? -1 : (int) (current * 100 / total), window);
    }
}
