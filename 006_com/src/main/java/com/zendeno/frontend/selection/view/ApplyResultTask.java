/*
 * Runnable that carries one progress event from AbstractSelectionPanel.handleResult, which
 * schedules it through FrontendUtil.invokeSafely, to applyResult.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.core.comm.event.ProgressAvailableEvent;

class ApplyResultTask implements Runnable {
    ApplyResultTask(AbstractSelectionPanel abstractSelectionPanel, ProgressAvailableEvent progressAvailableEvent) {
        panel = abstractSelectionPanel;
        result = progressAvailableEvent;
    }

    @Override
    public void run() {
        panel.applyResult(result);
    }

    final ProgressAvailableEvent result;
    final AbstractSelectionPanel panel;
}
