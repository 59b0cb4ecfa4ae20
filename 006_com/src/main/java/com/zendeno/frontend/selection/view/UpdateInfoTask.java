/*
 * Runnable that ObjectSetInfoPanel.setInfo posts with invokeLater, carrying the SelectionStep to
 * updateInfo on the event dispatch thread.
 */
package com.zendeno.frontend.selection.view;

import com.zendeno.frontend.heapwalker.SelectionStep;

class UpdateInfoTask implements Runnable {
    final SelectionStep info;
    final ObjectSetInfoPanel owner;

    UpdateInfoTask(ObjectSetInfoPanel objectSetInfoPanel, SelectionStep selectionstep) {
        owner = objectSetInfoPanel;
        info = selectionstep;
    }

    @Override
    public void run() {
        owner.updateInfo(info);
    }
}
